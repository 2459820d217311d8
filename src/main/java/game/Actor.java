package game;

/**
 * One slot of GameScreen.bullets, the 40 attacks and hit effects on the field (addEffect).
 */
final class Actor {
    int active, direction, imageIndex, kind, lifeTime, opaque, owner, ownerType;
    int power, startTick, tileX, tileY, timed, value, x, y;
}
