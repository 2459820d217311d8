package game;

/**
 * One slot of GameScreen.enemies, the map's NPCs (loadLevel allocates enemyCount of them,
 * loadEnemies fills them from the 30-int NPC records). The constructor allocates the quest
 * tables: scripts (three idle tiers of level, counter, text), questSteps and requirements (quest
 * steps and their requirements).
 */
final class Enemy {
    int action, actionArg, animating, beamTimer, category, direction, facing;
    int frame, frameMode, group, heightOffset, imageIndex, kind, lift, marker;
    int moving, pixelX, pixelY, progressSlot, questFlag, spriteId;
    int state, tileX, tileY, visible, x, y;
    int[][] scripts;
    int[][] questSteps;
    int[][] requirements;

    Enemy() {
        scripts = new int[3][3];
        questSteps = new int[3][2];
        requirements = new int[3][2];
    }
}
