package game;

/**
 * One slot of GameScreen.projectiles, the ten sprite effects on the field.
 */
final class Effect {
    int active, owner, stage, tileX, tileY, timer;
}
