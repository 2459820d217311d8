/*
 * Holds a unit's state with no behaviour of its own. Other code reads and writes the fields
 * directly, and a new Unit starts with every int at zero and its arrays sized and zero-filled by
 * the constructor.
 */
package game;

/**
 * One slot of GameScreen.units, the map's monsters and the party on the field (loadLevel allocates
 * unitCount of them, loadUnits fills them). All members are ints; the constructor
 * allocates the inner arrays.
 */
final class Unit {
    /**
     * Each int field starts at 0, Java's default, until code outside this class assigns it. A
     * freshly built slot therefore reads as all zeros.
     */
    int accessoryId, acted, active, agility, animTimer, armorId, attack;
    int attackBuff, attackBuffTurns, attackDelay, attackFrame, attackKind, attackPhase, attackTrigger;
    int ax, ay, baseDirection, blink, bossCounter, bossPhase;
    int bossSide, bossStep, dotDuration, charging, counter, counterDamage, damage;
    int dataIndex, deathHold, deathTime, defense, defenseBuff, defenseBuffTurns, destX, destY;
    int direction, dotActive, dotDamage, dotStart, dyingFrame, effectFlag, effectKind, effectTimer;
    int effectType, element, eventId, expReward, faceIndex, fireDelay, flashTimer;
    int flashing, form, frame, bodySize, frameIndex, frozen, glowing, goldReward;
    int group, halfWidth, healAmount, hitAnim, hitDirection, hitFlag, hitKind, hitStun;
    int hitType, hitsLeft, hittable, hp, hurt, interval, itemSlot, jobType;
    int killedBy, kind, kindClass, knockState, knockback, lastActionTick, level, lift;
    int magicBuff, magicBuffTurns, markHeight, markWidth, markX, markY, marked;
    int missed, motion, moveDir, moveStep, moveX, moveY;
    int nameIndex, nextState, offsetX, offsetY, overlayState, owner, pathLength, pendingDamage;
    int pierce, pixelX, pixelY, popupSide, popupTimer, pose, power, range;
    int rangedMode, rank, respawnCount, selected, shakeFrame, shaking, slowTimer, spawnTick;
    int specialBonus, specialDuration, specialEffect, specialIndex, specialUsed, speed, speedBuff, speedBuffTurns;
    int spriteSet, state, stateCounter, stateLength, stateStart, status, statusTimer;
    int statusTurns, step, stepLength, strength, stunTimer, subEffect, targetIndex, targeted;
    int team, tileX, tileY, visible, waiting, walkFrame, wantedDir, weakened;
    int sheetLayout, weaponRange, x, y;
    int effectActive, effectTime, lastAttack, type;
    /**
     * Four rows of two ints each, indexed as offsets[0..3][0..1].
     */
    int[][] offsets;
    /**
     * Five rows of four ints each, indexed as popups[0..4][0..3].
     */
    int[][] popups;
    int[] initialState;
    int[] frameRange;
    int[] frameSlot;

    /**
     * The sizes are fixed here and nothing in this class grows them. An index past offsets[3],
     * popups[4], initialState[3], frameRange[1] or frameSlot[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    Unit() {
        offsets = new int[4][2];
        popups = new int[5][4];
        initialState = new int[4];
        frameRange = new int[2];
        frameSlot = new int[2];
    }
}
