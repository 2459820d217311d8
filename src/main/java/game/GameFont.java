package game;

/**
 * One slot of GameScreen.chests, the ten ground items and chests of a map (loadChests fills the
 * chests, dropLoot the drops). label is the name drawn over the item.
 */
final class GameFont {
    int active, blinkMode, category, dropTime, flagId, iconId, itemId;
    int quantity, tileX, tileY, timer;
    String label;
}
