/*
 * Plays story scenes one call at a time. updateScene switches on the scene index `level` and the
 * step counter `fadeStep`, performs that step's action, and usually advances the counter. The
 * steps come in a few recurring kinds. Some hand off to helpers such as stepPlayer, moveEnemy,
 * stepActor and placeActor. Others pan the camera in fixed increments, step fadeLevel by 80 toward
 * 0 or 255, or set lineCount and moveState and request startLevel. All progress lives in fields,
 * so each call resumes where the last stopped. When a script sets nextStage, the common tail
 * applies eventTable rewards, increments `level` and reloads the level data.
 */
package game;

import javax.microedition.lcdui.Image;

/**
 * Scene, camera, fade and map state are all fields. A step's changes therefore last into the next
 * call of updateScene and are visible to the rest of the class, which is why scripts can spread
 * one action over many calls.
 */
final class GameScreen extends ScreenPainter implements Runnable {
    private main midlet;
    private Thread thread;
    public SoundPlayer sound;
    private int level2;
    private byte mode2;
    private int timer;
    private boolean paused;
    private byte phase2;
    private boolean dirty;
    private Image[] effectImages;
    private Image[] iconImages3;
    /**
     * Sound index queued by level 2's alternating steps, always set to 1 there together with
     * soundPending.
     */
    private int soundId;
    private int animTimer;
    /**
     * Raised to 1 by level 2's odd choice steps along with soundId. updateScene only ever sets it,
     * never clears it.
     */
    private int soundPending;
    /**
     * Set to values such as 8, 9, 10, 11 or 12 just before a dialogue or a walk, always together
     * with animTimer = 0, so whatever counts animTimer restarts from zero for the new value.
     */
    private int frameCounter;
    /**
     * Its parity picks facing2 in levels 69 and 73: even gives 2, odd gives 3. Because of this the
     * same step can produce either facing depending on the frame it runs on.
     */
    private int frameTick2;
    /**
     * Set to 9 only at the end of level 92, in the same call that stops all sound and finishes
     * that script.
     */
    private int nextScreen;
    private int ghostState;
    /**
     * Index of the running scene script. updateScene switches on it and adds one when a script
     * finishes. A value with no case matches nothing, so only the common tail after the switch
     * runs.
     */
    private int level;
    /**
     * Step counter inside the current script. Most action steps add one to it themselves. Steps
     * that request startLevel, or that call the movement helpers, leave it unchanged in this
     * method. Gaps in the case numbers, such as 3 after a dialogue at 2, are therefore steps this
     * switch does nothing on.
     */
    private int fadeStep;
    /**
     * Only element 11 is read here. When it is 2 or 3, finishing a script also applies the rewards
     * described by eventTable row 0.
     */
    private int[] baseStats;
    /**
     * Count passed to loadWineRecord. The tail adds one and passes the new value, so the first
     * reward after lastArea = 0 loads record 1.
     */
    private int lastArea;
    /**
     * Row 0 holds the reward for the finished script. Field 2 equal to 3 spawns an enemy from
     * fields 3 to 5. Field 9 equal to 13 adds field 10 times field 11 to stats2[1]. Field 12 equal
     * to 14 adds field 13 times field 14 to stats2[11].
     */
    private int[][] eventTable;
    /**
     * 1 for the duration of a scripted camera pan. Each pan script sets it at the start and clears
     * it on the last snap back to targetX/targetY; level 18 clears it only when the script ends.
     */
    private int cameraLocked;
    /**
     * Receives cameraX2 at the end of every pan call, so cameraX and cameraY only ever show
     * positions the pan arithmetic has already reached.
     */
    private int cameraX;
    private int cameraY;
    private int animFrame;
    private int scrollOffset;
    private int active2;
    /**
     * Value chosen just before a step requests startLevel. Dialogue steps set it per level and per
     * step, for example 26 for level 19 and 12 for level 26. The generic levels' step 0 leaves it
     * at whatever the previous scene set.
     */
    private int lineCount;
    private int battleFrame;
    private int battleStep;
    private int selectedRow;
    private int actionSub;
    /**
     * Element 4 is set to 1 right before findFreeSlot(mapHeader), after loadMap in levels 11 and
     * 14.
     */
    private int[] mapHeader;
    /**
     * Stepped by 80 per call during fades (30 or 20 in level 92). The tail clamps it into 0..255
     * unless fadeSpeed is 2 or 4. Fade steps test it against 0 and 255, so those clamped ends are
     * what let a fade step finish.
     */
    private int fadeLevel;
    /**
     * 1 while a scripted fade is under way. Each fade sequence sets it before stepping fadeLevel
     * and clears it once the level is back at 255 (level 75 clears it at 0).
     */
    private int fading;
    /**
     * Set to 6 or 5 by every fade step in this method. Both values keep the tail's 0..255 clamp on
     * fadeLevel active.
     */
    private int fadeSpeed;
    /**
     * Per-call camera increment for the current pan. It is computed once as (end − start) divided
     * by the pan's step count, then added or subtracted each call. Integer division truncates, so
     * every pan ends with an explicit snap to the exact end point.
     */
    private int stepDx;
    private int stepDy;
    /**
     * Counts the increments of the current camera pan. It is reset to 0 when a pan is set up, and
     * the pan snaps once it exceeds its step count minus one. Level 92 also sets it to 255 at step
     * 4.
     */
    private int fadeAlpha;
    /**
     * Working camera position that pans step from. cameraX and cameraY are copied from it after
     * each pan call, and follow steps assign all four together.
     */
    private int cameraX2;
    private int cameraY2;
    /**
     * Map layers indexed as [layer][row * mapSize[0] + column]. Layer 3 cells are raised and
     * lowered in matched pairs by the decos steps, and layer 1 cells are overwritten by levels 74
     * and 78.
     */
    private int[][] mapLayers;
    /**
     * Number of records in links. Each record spans ten ints starting at index idx * 10.
     */
    private int linkCount;
    /**
     * Flat records of ten ints each. Level 74 reads fields 0 (column), 2 (row) and 8, and copies
     * field 2 into field 3.
     */
    private int[] links;
    /**
     * Number of entries in units that the show-all and hide-all loops cover.
     */
    private int spriteCount;
    private Unit[] units;
    private Enemy[] enemies;
    /**
     * Three (column, row) pairs at indices 0/1, 4/5 and 6/7 give the layer-3 cells that are
     * incremented when decos[3] becomes 1 and decremented when it returns to 0.
     */
    private int[] decos;
    private int screenId;
    /**
     * Element 0 is the row width used to turn a (column, row) pair into a flat mapLayers index.
     */
    private int[] mapSize;
    private int nextState;
    private int moveState;
    private int animationBlock;
    private int actionFlag;
    private int ctr;
    private int cutsceneFlag;
    /**
     * Resting camera position. Pans start or end here, and level 60 moves it to (530, 120) by
     * hand. Levels 63 and 75 reset targetX to gridX * 20 after a level change.
     */
    private int targetX;
    private int targetY;
    private int gridX;
    /**
     * Index 1 receives the eventTable stat bonus, and index 11 is the value levels 28, 29 and the
     * reward tail add to or take from.
     */
    private int[] stats2;
    /**
     * Upper bound for stats2[1] in one case of the tail. When stats2[0] is 70 and the level is
     * below 77, a bonus that would reach attackBonus leaves stats2[1] at attackBonus − 1 instead.
     */
    private int attackBonus;
    /**
     * Slots 0 to 2 are set to 1 at the end of level 3, and slot 3 at the end of level 21.
     */
    private int[] itemCounts;
    /**
     * Facing chosen by script steps. The tail copies it into attackPower after every call, so the
     * last value a step sets is what attackPower holds.
     */
    private int facing2;
    private int attackPower;
    private int controlLock;
    private int actionCode2;
    private int actionResult;
    /**
     * Only row 0 is touched: level 2 alternates element 0 between 1 and 0 and always sets element
     * 1 to 1.
     */
    private int[][] choiceRecord;
    private int lastTile;

    // Runs one step of the scripted scene for the current level.
    private void updateScene() {
        // restart and nextStage are per-call requests that start at 0 every call. A step sets
        // restart so startLevel runs once after the switch, and nextStage so the end-of-script
        // tail runs. A request therefore never carries into the next call.
        int restart = 0;
        int nextStage = 0;
        int extra = 0;
        // screenId is reset to 22 and actionResult to 0 on every call. The finishing tail changes
        // screenId to 23, which lasts only until the next call resets it.
        screenId = 22;
        actionResult = 0;
        // The labelled switch lets each step leave with break block straight to the common tail.
        // Levels and steps without a case still reach the tail, where attackPower is refreshed and
        // fadeLevel clamped.
        block: switch (level) {
            case 0: 
                switch (fadeStep) {
                    case 0: 
                        // Sets up a five-step pan from targetX/targetY to enemy 0. Example:
                        // targetX 100 and enemy pixelX 223 give stepDx (223 − 100) / 5 = 24. The
                        // truncated 3 pixels are made up by the snap in step 1.
                        cameraLocked = 1;
                        cameraX2 = targetX;
                        cameraY2 = targetY;
                        stepDx = (enemies[0].pixelX - targetX) / 5;
                        stepDy = (enemies[0].pixelY - targetY) / 5;
                        fadeAlpha = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        // Calls with fadeAlpha 0 to 4 each add the increment, five in all, and the
                        // sixth call (fadeAlpha 5) snaps to the enemy. With stepDx 24 from 100,
                        // the camera reads 124, 148, 172, 196, 220, then 223.
                        if (fadeAlpha > 4) {
                            cameraX2 = enemies[0].pixelX;
                            cameraY2 = enemies[0].pixelY;
                            fadeStep += 1;
                        } else {
                            cameraX2 += stepDx;
                            cameraY2 += stepDy;
                            fadeAlpha += 1;
                        }
                        // Copying the working position every call, including the snapping call,
                        // keeps cameraX and cameraY in step with the pan on every frame.
                        cameraX = cameraX2;
                        cameraY = cameraY2;
                        break block;
                    
                    case 2: 
                        // A dialogue step: it sets lineCount and moveState, and the restart
                        // request makes the tail call startLevel. fadeStep is not advanced here,
                        // and step 3 has no case, so this script continues at step 4 only once
                        // fadeStep is changed elsewhere.
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 4: 
                        // The return pan starts at enemy 0 and recomputes the same increments.
                        // Step 5 subtracts them to travel back toward targetX/targetY.
                        cameraX2 = enemies[0].pixelX;
                        cameraY2 = enemies[0].pixelY;
                        stepDx = (enemies[0].pixelX - targetX) / 5;
                        stepDy = (enemies[0].pixelY - targetY) / 5;
                        fadeAlpha = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 5: 
                        if (fadeAlpha > 4) {
                            // Snapping back to targetX/targetY and clearing cameraLocked happen
                            // together in the same call, after five subtractions.
                            cameraLocked = 0;
                            cameraX2 = targetX;
                            cameraY2 = targetY;
                            fadeStep += 1;
                        } else {
                            cameraX2 -= stepDx;
                            cameraY2 -= stepDy;
                            fadeAlpha += 1;
                        }
                        cameraX = cameraX2;
                        cameraY = cameraY2;
                        break block;
                    
                    case 6: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 8: 
                        // Steps 8 to 11 hand the work to stepPlayer with different arguments. This
                        // switch never increments fadeStep on them, so each stays current until
                        // fadeStep is changed outside these lines.
                        stepPlayer(0, 4, 2, 1);
                        break block;
                    
                    case 9: 
                        stepPlayer(1, 11, 1, 3);
                        break block;
                    
                    case 10: 
                        stepPlayer(0, 11, 3, 0);
                        break block;
                    
                    case 11: 
                        stepPlayer(1, 10, 0, 0);
                        break block;
                    
                    case 12: 
                        lineCount = 11;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 14: 
                        // Setting nextStage is the only way a script ends. It triggers the tail
                        // below, which increments `level`.
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 2: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 10, 0, 2);
                        break block;
                    
                    case 1: 
                        stepPlayer(0, 11, 2, 0);
                        break block;
                    
                    case 2: 
                        lineCount = 20;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 4: 
                        // Enemy 0 is kept moving every call until it stands at tileY 9 on an exact
                        // row boundary. With the tile rule used in this method, pixelY 200 gives
                        // tileY 9. It is then stopped and turned to direction 1 in one call.
                        if (enemies[0].tileY == 9 && enemies[0].pixelY % 20 == 0) {
                            enemies[0].moving = 0;
                            enemies[0].direction = 1;
                            fadeStep += 1;
                            break block;
                        }
                        enemies[0].moving = 1;
                        enemies[0].direction = 1;
                        break block;
                    
                    case 5: 
                    case 7: 
                    case 9: 
                    case 13: 
                    case 15: 
                    case 17: 
                        // Steps 5 to 10 and 13 to 18 alternate choiceRecord[0][0] between 1 and 0,
                        // one call each, so the pattern runs three times before each dialogue.
                        // Only the setting to 1 also queues sound 1.
                        choiceRecord[0][0] = 1;
                        choiceRecord[0][1] = 1;
                        soundPending = 1;
                        soundId = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 6: 
                    case 8: 
                    case 10: 
                    case 14: 
                    case 16: 
                    case 18: 
                        choiceRecord[0][0] = 0;
                        choiceRecord[0][1] = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 11: 
                        lineCount = 5;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 19: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 21: 
                        if (enemies[0].tileY == 8 && enemies[0].pixelY % 20 == 0) {
                            enemies[0].moving = 0;
                            enemies[0].direction = 1;
                            fadeStep += 1;
                            break block;
                        }
                        enemies[0].moving = 1;
                        enemies[0].direction = 0;
                        break block;
                    
                    case 22: 
                        // frameCounter and animTimer are reset in the same call as the dialogue
                        // request, so the animation value is in place before startLevel runs.
                        frameCounter = 9;
                        animTimer = 0;
                        lineCount = 6;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 24: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 3: 
                switch (fadeStep) {
                    case 0: 
                        // Shows enemy 1 and moves enemy 0 40 pixels right and 20 up in one jump.
                        // Its tile is then recomputed by hand because pixel coordinates were
                        // changed directly.
                        enemies[1].visible = 1;
                        enemies[0].pixelX += 40;
                        enemies[0].pixelY -= 20;
                        // Tile rule: tileX = pixelX / 20. tileY = pixelY / 20, minus one when
                        // pixelY is an exact multiple of 20. For example, pixelY 200 gives tileY
                        // 9, while pixelY 210 gives 10.
                        enemies[0].tileX = enemies[0].pixelX / 20;
                        if (enemies[0].pixelY % 20 == 0) {
                            enemies[0].tileY = enemies[0].pixelY / 20 - 1;
                        } else {
                            enemies[0].tileY = enemies[0].pixelY / 20;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        cameraLocked = 1;
                        cameraX2 = targetX;
                        cameraY2 = targetY;
                        // Here the increment is measured from the enemy to targetX, so step 2
                        // subtracts it to move toward the enemy. Example: target 100 and enemy 300
                        // give stepDx −20, and ten subtractions carry 100 exactly to 300.
                        stepDx = (targetX - enemies[0].pixelX) / 10;
                        stepDy = (targetY - enemies[0].pixelY) / 10;
                        fadeAlpha = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 2: 
                        // Ten increments run while fadeAlpha is 0 to 9. The eleventh call snaps to
                        // enemy 0's current pixel position.
                        if (fadeAlpha > 9) {
                            cameraX2 = enemies[0].pixelX;
                            cameraY2 = enemies[0].pixelY;
                            fadeStep += 1;
                        } else {
                            cameraX2 -= stepDx;
                            cameraY2 -= stepDy;
                            fadeAlpha += 1;
                        }
                        cameraX = cameraX2;
                        cameraY = cameraY2;
                        break block;
                    
                    case 3: 
                        lineCount = 6;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 5: 
                        cameraX2 = enemies[0].pixelX;
                        cameraY2 = enemies[0].pixelY;
                        stepDx = (targetX - enemies[0].pixelX) / 10;
                        stepDy = (targetY - enemies[0].pixelY) / 10;
                        fadeAlpha = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 6: 
                        // The same increments are added back over ten calls to return toward
                        // targetX/targetY. cameraLocked is cleared only on the final snap.
                        if (fadeAlpha > 9) {
                            cameraLocked = 0;
                            cameraX2 = targetX;
                            cameraY2 = targetY;
                            fadeStep += 1;
                        } else {
                            cameraX2 += stepDx;
                            cameraY2 += stepDy;
                            fadeAlpha += 1;
                        }
                        cameraX = cameraX2;
                        cameraY = cameraY2;
                        break block;
                    
                    case 7: 
                        stepPlayer(1, 10, 0, 2);
                        break block;
                    
                    case 8: 
                        stepPlayer(0, 12, 2, 0);
                        break block;
                    
                    case 9: 
                        stepPlayer(1, 9, 0, 3);
                        break block;
                    
                    case 10: 
                        stepPlayer(0, 13, 3, 0);
                        break block;
                    
                    case 11: 
                        // Turning enemy 1 takes a call of its own, so the new direction is set
                        // before the dialogue step requests startLevel.
                        enemies[1].direction = 2;
                        fadeStep += 1;
                        break block;
                    
                    case 12: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 14: 
                        // Steps 14 to 17 walk enemy 1 along four legs. Each leg keeps moving = 1
                        // until an exact tile-and-offset match, for example tileX 15 with pixelX %
                        // 20 == 10, i.e. pixelX 310, then stops it and advances. If the movement
                        // step never lands on that exact pixel, the leg does not end.
                        if (enemies[1].tileX == 15 && enemies[1].pixelX % 20 == 10) {
                            enemies[1].direction = 1;
                            enemies[1].moving = 0;
                            fadeStep += 1;
                            break block;
                        }
                        enemies[1].direction = 3;
                        enemies[1].moving = 1;
                        // Step 14 also resets animTimer with frameCounter 11 on every call until
                        // the first leg is reached.
                        frameCounter = 11;
                        animTimer = 0;
                        break block;
                    
                    case 15: 
                        if (enemies[1].tileY == 12 && enemies[1].pixelY % 20 == 0) {
                            enemies[1].direction = 2;
                            enemies[1].moving = 0;
                            fadeStep += 1;
                            break block;
                        }
                        enemies[1].direction = 1;
                        enemies[1].moving = 1;
                        break block;
                    
                    case 16: 
                        if (enemies[1].tileX == 14 && enemies[1].pixelX % 20 == 10) {
                            enemies[1].direction = 1;
                            enemies[1].moving = 0;
                            fadeStep += 1;
                            break block;
                        }
                        enemies[1].direction = 2;
                        enemies[1].moving = 1;
                        break block;
                    
                    case 17: 
                        if (enemies[1].tileY == 14 && enemies[1].pixelY % 20 == 0) {
                            // At the end of the route enemy 1 is hidden as well as stopped.
                            enemies[1].visible = 0;
                            enemies[1].moving = 0;
                            fadeStep += 1;
                            break block;
                        }
                        enemies[1].direction = 1;
                        enemies[1].moving = 1;
                        break block;
                    
                    case 18: 
                        lineCount = 9;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 20: 
                        frameCounter = 9;
                        animTimer = 0;
                        lineCount = 15;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 22: 
                        // Items 0 to 2 are set to 1 in the same call that ends the script, so they
                        // are in place before the tail reloads level data.
                        itemCounts[0] = 1;
                        itemCounts[1] = 1;
                        itemCounts[2] = 1;
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 6: 
                switch (fadeStep) {
                    case 0: 
                        // Enemy 2 is shown and enemy 0 is moved, as in level 3's step 0. The pan
                        // that follows, however, measures from enemy 2.
                        enemies[2].visible = 1;
                        enemies[0].pixelX += 40;
                        enemies[0].pixelY -= 20;
                        enemies[0].tileX = enemies[0].pixelX / 20;
                        if (enemies[0].pixelY % 20 == 0) {
                            enemies[0].tileY = enemies[0].pixelY / 20 - 1;
                        } else {
                            enemies[0].tileY = enemies[0].pixelY / 20;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        cameraLocked = 1;
                        cameraX2 = targetX;
                        cameraY2 = targetY;
                        stepDx = (targetX - enemies[2].pixelX) / 10;
                        stepDy = (targetY - enemies[2].pixelY) / 10;
                        fadeAlpha = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 2: 
                        if (fadeAlpha > 9) {
                            cameraX2 = enemies[2].pixelX;
                            cameraY2 = enemies[2].pixelY;
                            fadeStep += 1;
                        } else {
                            cameraX2 -= stepDx;
                            cameraY2 -= stepDy;
                            fadeAlpha += 1;
                        }
                        cameraX = cameraX2;
                        cameraY = cameraY2;
                        break block;
                    
                    case 3: 
                        lineCount = 9;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 5: 
                        // During steps 5 to 8 the camera is pinned to enemy 2's pixel position on
                        // every call instead of panning. cameraLocked is still 1 from step 1.
                        moveEnemy(2, 0, 15, 3, 1);
                        cameraX = cameraX2 = enemies[2].pixelX;
                        cameraY = cameraY2 = enemies[2].pixelY;
                        break block;
                    
                    case 6: 
                        moveEnemy(2, 1, 12, 1, 2);
                        cameraX = cameraX2 = enemies[2].pixelX;
                        cameraY = cameraY2 = enemies[2].pixelY;
                        break block;
                    
                    case 7: 
                        moveEnemy(2, 0, 14, 2, 1);
                        cameraX = cameraX2 = enemies[2].pixelX;
                        cameraY = cameraY2 = enemies[2].pixelY;
                        break block;
                    
                    case 8: 
                        moveEnemy(2, 1, 14, 1, 1);
                        cameraX = cameraX2 = enemies[2].pixelX;
                        cameraY = cameraY2 = enemies[2].pixelY;
                        break block;
                    
                    case 9: 
                        // Enemy 2 is hidden and stopped just before the camera pans back.
                        enemies[2].visible = 0;
                        enemies[2].moving = 0;
                        // Three-step pan from enemy 2 back to the target, with mixed signs: X is
                        // subtracted and Y added, and both move toward the target. Example: enemy
                        // (400, 300) and target (100, 120) give stepDx 100 and stepDy −60, so
                        // three calls reach (100, 120).
                        stepDx = (enemies[2].pixelX - targetX) / 3;
                        stepDy = (targetY - enemies[2].pixelY) / 3;
                        fadeAlpha = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 10: 
                        if (fadeAlpha > 2) {
                            cameraLocked = 0;
                            cameraX2 = targetX;
                            cameraY2 = targetY;
                            fadeStep += 1;
                        } else {
                            cameraX2 -= stepDx;
                            cameraY2 += stepDy;
                            fadeAlpha += 1;
                        }
                        cameraX = cameraX2;
                        cameraY = cameraY2;
                        break block;
                    
                    case 11: 
                        stepPlayer(1, 10, 0, 2);
                        break block;
                    
                    case 12: 
                        stepPlayer(0, 12, 2, 0);
                        break block;
                    
                    case 13: 
                        stepPlayer(1, 9, 0, 3);
                        break block;
                    
                    case 14: 
                        stepPlayer(0, 13, 3, 0);
                        break block;
                    
                    case 15: 
                        lineCount = 6;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 17: 
                        stepPlayer(0, 12, 2, 1);
                        break block;
                    
                    case 18: 
                        moveEnemy(0, 0, 12, 2, 1);
                        break block;
                    
                    case 19: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 21: 
                        stepPlayer(1, 12, 1, 3);
                        break block;
                    
                    case 22: 
                        stepPlayer(0, 13, 3, 1);
                        break block;
                    
                    case 23: 
                        stepPlayer(1, 14, 1, 1);
                        break block;
                    
                    case 24: 
                        moveEnemy(0, 1, 11, 1, 3);
                        break block;
                    
                    case 25: 
                        moveEnemy(0, 0, 13, 3, 1);
                        break block;
                    
                    case 26: 
                        lineCount = 5;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 28: 
                        // Fade-down step. From 255 the calls read 175, 95, 15, then −65, which the
                        // tail clamps to 0. The next call finds fadeLevel not above 0 and performs
                        // the level change.
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        fading = 1;
                        fadeSpeed = 6;
                        // enterLevel runs only after fadeLevel has reached 0, and fading and
                        // fadeSpeed are set in the same call.
                        enterLevel(1, 8, 8, 3, 0, 0);
                        fadeStep += 1;
                        break block;
                    
                    case 29: 
                        // Fade-up step: 0, 80, 160, 240, then 320, clamped to 255. The following
                        // call clears fading and advances.
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        fading = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 30: 
                        lineCount = 3;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 32: 
                        stepPlayer(0, 9, 3, 3);
                        break block;
                    
                    case 33: 
                        // Enemy 1 is made visible facing direction 3, with no movement, for the
                        // dialogue at step 34.
                        enemies[1].visible = 1;
                        enemies[1].direction = 3;
                        fadeStep += 1;
                        break block;
                    
                    case 34: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 36: 
                        stepPlayer(0, 16, 3, 3);
                        break block;
                    
                    case 37: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        fading = 1;
                        fadeSpeed = 6;
                        // A second fade and level change (enterLevel 21) follows the same down,
                        // change, up order as steps 28 and 29.
                        enterLevel(21, 0, 6, 3, 0, 0);
                        fadeStep += 1;
                        break block;
                    
                    case 38: 
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        fading = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 39: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 14: 
                switch (fadeStep) {
                    case 0: 
                        // The battle fields are set and the escort units swapped: units 3 and 4
                        // are deactivated, unit 5 is activated and enemy 0 shown.
                        battleStep = 1;
                        battleFrame = 2;
                        units[3].active = 0;
                        units[4].active = 0;
                        units[5].active = 1;
                        enemies[0].visible = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 3: 
                        // Unit 5 is moved here directly rather than through a helper. It stops
                        // when tileX is 12 with pixelX % 20 == 10, which is pixelX 250. It is then
                        // deactivated and battleStep cleared.
                        if (units[5].tileX == 12 && units[5].pixelX % 20 == 10) {
                            units[5].active = 0;
                            units[5].moveDir = 0;
                            battleStep = 0;
                            fadeStep += 1;
                            break block;
                        }
                        units[5].facing = 2;
                        units[5].moveDir = units[5].facing;
                        // moveDir 0 and 1 change pixelY (minus, plus), and 2 and 3 change pixelX
                        // (minus, plus). With facing 2 the unit moves left by its speed each call
                        // before updateUnitCell recomputes its cell.
                        if (units[5].moveDir == 0) {
                            units[5].pixelY -= units[5].speed;
                        } else if (units[5].moveDir == 1) {
                            units[5].pixelY += units[5].speed;
                        } else if (units[5].moveDir == 2) {
                            units[5].pixelX -= units[5].speed;
                        } else if (units[5].moveDir == 3) {
                            units[5].pixelX += units[5].speed;
                        }
                        updateUnitCell(5);
                        // The walk frame cycles 0, 1, 2, 3, 0. Here moveDir is always 2, so the
                        // test is always true.
                        if (units[5].moveDir < 4) {
                            if (units[5].walkFrame < 3) {
                                units[5].walkFrame += 1;
                            } else {
                                units[5].walkFrame = 0;
                            }
                        }
                        break block;
                    
                    case 4: 
                        stepPlayer(1, 24, 0, 0);
                        break block;
                    
                    case 5: 
                        lineCount = 7;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 7: 
                        // Units are restored and enemy 0 hidden before loadMap(10, 17, 0).
                        // mapHeader[4] is set to 1 before findFreeSlot reads mapHeader.
                        units[3].active = 1;
                        units[4].active = 1;
                        units[5].active = 1;
                        enemies[0].visible = 0;
                        loadMap(10, 17, 0);
                        mapHeader[4] = 1;
                        findFreeSlot(mapHeader);
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 17: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 11, 0, 2);
                        break block;
                    
                    case 1: 
                        stepPlayer(0, 9, 2, 0);
                        break block;
                    
                    case 2: 
                        lineCount = 13;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 4: 
                        stepPlayer(0, 12, 3, 1);
                        break block;
                    
                    case 5: 
                        stepPlayer(1, 15, 1, 1);
                        break block;
                    
                    case 6: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 8: 
                        // The level change and the advance happen in one call, so step 9 ends the
                        // script on the next call.
                        enterLevel(3, 13, 5, 1, 0, 0);
                        fadeStep += 1;
                        break block;
                    
                    case 9: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 18: 
                switch (fadeStep) {
                    case 0: 
                        enemies[1].visible = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        // The pan aims 40 pixels below enemy 0. This step does not reset
                        // cameraX2/cameraY2, so the ten increments are applied from wherever the
                        // working camera already is, and step 2 snaps to the exact aim.
                        stepDx = (targetX - enemies[0].pixelX) / 10;
                        stepDy = (targetY - (enemies[0].pixelY + 40)) / 10;
                        cameraLocked = 1;
                        fadeAlpha = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 2: 
                        if (fadeAlpha > 9) {
                            cameraX2 = enemies[0].pixelX;
                            cameraY2 = enemies[0].pixelY + 40;
                            fadeStep += 1;
                        } else {
                            cameraX2 -= stepDx;
                            cameraY2 -= stepDy;
                            fadeAlpha += 1;
                        }
                        cameraX = cameraX2;
                        cameraY = cameraY2;
                        break block;
                    
                    case 3: 
                        lineCount = 3;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 5: 
                        // Enemy 1 walks in direction 1 until tileY 15 on a row boundary, and is
                        // hidden when it arrives.
                        if (enemies[1].tileY == 15 && enemies[1].pixelY % 20 == 0) {
                            enemies[1].direction = 1;
                            enemies[1].moving = 0;
                            enemies[1].visible = 0;
                            fadeStep += 1;
                            break block;
                        }
                        enemies[1].direction = 1;
                        enemies[1].moving = 1;
                        break block;
                    
                    case 6: 
                        stepPlayer(1, 12, 0, 0);
                        break block;
                    
                    case 7: 
                        lineCount = 12;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 9: 
                        // cameraLocked is cleared only when the script ends, so the camera stays
                        // locked during the dialogue at step 7.
                        cameraLocked = 0;
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 1: 
            case 4: 
            case 5: 
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 15: 
            case 23: 
            case 24: 
            case 27: 
            case 28: 
            case 29: 
            case 31: 
            case 32: 
            case 33: 
            case 34: 
            case 36: 
            case 38: 
            case 40: 
            case 41: 
            case 45: 
            case 47: 
            case 48: 
            case 50: 
            case 51: 
            case 55: 
            case 57: 
            case 61: 
            case 65: 
            case 66: 
            case 85: 
                // Levels in this group have no walk of their own. Step 0 requests startLevel at
                // once with whatever lineCount and moveState the previous scene left. Step 2
                // applies a few level-specific changes, then ends the script.
                switch (fadeStep) {
                    case 0: 
                        restart = 1;
                        break block;
                    
                    case 2: 
                        // Level 11 loads map (6, 6, 0) and flags mapHeader[4] before findFreeSlot.
                        // Level 28 adds 1000 to stats2[11]. Level 29 removes 1000 but never goes
                        // below 0: 1500 becomes 500, while both 1000 and 800 become 0.
                        if (level == 11) {
                            loadMap(6, 6, 0);
                            mapHeader[4] = 1;
                            findFreeSlot(mapHeader);
                        } else if (level == 28) {
                            stats2[11] += 1000;
                        } else if (level == 29) {
                            if (stats2[11] > 1000) {
                                stats2[11] -= 1000;
                            } else {
                                stats2[11] = 0;
                            }
                        }
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 19: 
            case 26: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 6, 0, 0);
                        break block;
                    
                    case 1: 
                        // Two separate ifs pick the line count, 26 for level 19 and 12 for level
                        // 26. The rest of the two scripts is shared.
                        if (level == 19) {
                            lineCount = 26;
                        }
                        if (level == 26) {
                            lineCount = 12;
                        }
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 3: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 16: 
            case 49: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 12, 0, 0);
                        break block;
                    
                    case 1: 
                        if (level == 16) {
                            lineCount = 22;
                        } else if (level == 49) {
                            lineCount = 18;
                        }
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 3: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 20: 
            case 21: 
            case 22: 
            case 25: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 12, 0, 0);
                        break block;
                    
                    case 1: 
                        if (level == 20) {
                            lineCount = 19;
                        } else if (level == 21) {
                            lineCount = 20;
                        } else if (level == 22) {
                            lineCount = 14;
                        } else if (level == 25) {
                            lineCount = 11;
                        }
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 3: 
                        // Only level 21 continues past step 3. Levels 20, 22 and 25 end right
                        // after their first dialogue.
                        if (level == 20 || level == 22 || level == 25) {
                            nextStage = 1;
                            break block;
                        }
                        stepPlayer(1, 11, 0, 0);
                        break block;
                    
                    case 4: 
                        lineCount = 2;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 6: 
                        // Facing and moveState are set in a call of their own before the
                        // three-line dialogue at step 7.
                        facing2 = 1;
                        moveState = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 7: 
                        lineCount = 3;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 9: 
                    case 10: 
                    case 11: 
                    case 12: 
                    case 15: 
                    case 16: 
                    case 17: 
                    case 18: 
                        // Steps 9 to 12 and 15 to 18 each clear lastTile and advance, taking one
                        // call apiece. This puts four quiet calls on either side of the dialogue
                        // at step 13.
                        lastTile = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 13: 
                        lineCount = 5;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 19: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 21: 
                        stepPlayer(1, 12, 1, 0);
                        break block;
                    
                    case 22: 
                        lineCount = 10;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 24: 
                        // Item slot 3 is granted only at the end of level 21, although the whole
                        // script is shared.
                        if (level == 21) {
                            itemCounts[3] = 1;
                        }
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 30: 
            case 35: 
            case 37: 
            case 44: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 6, 0, 0);
                        break block;
                    
                    case 1: 
                        if (level == 30) {
                            lineCount = 15;
                        } else if (level == 35) {
                            // Level 35 spawns an enemy in the same call that requests its
                            // dialogue.
                            spawnEnemy(10, 20, 1, 1);
                            lineCount = 14;
                        } else if (level == 37) {
                            lineCount = 8;
                        } else if (level == 44) {
                            lineCount = 24;
                        }
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 3: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 39: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 8, 1, 3);
                        break block;
                    
                    case 1: 
                        stepPlayer(0, 13, 3, 0);
                        break block;
                    
                    case 2: 
                        lineCount = 10;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 4: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 42: 
                switch (fadeStep) {
                    case 0: 
                        cameraLocked = 1;
                        cameraX2 = targetX;
                        cameraY2 = targetY;
                        // Ten-step pan from targetX/targetY to unit 0. The increments are
                        // subtracted in step 1, and the eleventh call snaps to the unit's pixel
                        // position.
                        stepDx = (targetX - units[0].pixelX) / 10;
                        stepDy = (targetY - units[0].pixelY) / 10;
                        fadeAlpha = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        if (fadeAlpha > 9) {
                            cameraX2 = units[0].pixelX;
                            cameraY2 = units[0].pixelY;
                            fadeStep += 1;
                        } else {
                            cameraX2 -= stepDx;
                            cameraY2 -= stepDy;
                            fadeAlpha += 1;
                        }
                        cameraX = cameraX2;
                        cameraY = cameraY2;
                        break block;
                    
                    case 2: 
                        lineCount = 3;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 4: 
                        // The return pan is recomputed from unit 0's current position and added
                        // over ten calls. Step 1 left cameraX2/cameraY2 exactly on the unit, so
                        // this pan starts from there.
                        stepDx = (targetX - units[0].pixelX) / 10;
                        stepDy = (targetY - units[0].pixelY) / 10;
                        fadeAlpha = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 5: 
                        if (fadeAlpha > 9) {
                            cameraLocked = 0;
                            cameraX2 = targetX;
                            cameraY2 = targetY;
                            fadeStep += 1;
                        } else {
                            cameraX2 += stepDx;
                            cameraY2 += stepDy;
                            fadeAlpha += 1;
                        }
                        cameraX = cameraX2;
                        cameraY = cameraY2;
                        break block;
                    
                    case 6: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 43: 
                switch (fadeStep) {
                    case 0: 
                        // Unit 0 is active only for this scene's dialogue and is deactivated again
                        // in the same call that ends the script.
                        units[0].active = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        lineCount = 3;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 3: 
                        units[0].active = 0;
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 46: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 11, 0, 2);
                        break block;
                    
                    case 1: 
                        stepPlayer(0, 4, 2, 0);
                        break block;
                    
                    case 2: 
                        stepPlayer(1, 5, 0, 3);
                        break block;
                    
                    case 3: 
                        // Steps 3 and 4 set facing2 to 2 and then 1, one call each, before the
                        // dialogue.
                        facing2 = 2;
                        fadeStep += 1;
                        break block;
                    
                    case 4: 
                        facing2 = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 5: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 7: 
                        stepPlayer(1, 11, 1, 3);
                        break block;
                    
                    case 8: 
                        stepPlayer(0, 12, 3, 0);
                        break block;
                    
                    case 9: 
                        stepPlayer(1, 8, 0, 3);
                        break block;
                    
                    case 10: 
                        lineCount = 6;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 12: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 52: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 5, 0, 2);
                        break block;
                    
                    case 1: 
                        stepPlayer(0, 8, 2, 0);
                        break block;
                    
                    case 2: 
                        lineCount = 25;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 4: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 53: 
            case 54: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 10, 0, 0);
                        break block;
                    
                    case 1: 
                        if (level == 53) {
                            lineCount = 9;
                        } else if (level == 54) {
                            lineCount = 7;
                        }
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 3: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 56: 
                switch (fadeStep) {
                    case 0: 
                        // All spriteCount units are deactivated for the scene, and step 7
                        // reactivates them in the same call that ends the script.
                        for (int idx = 0; idx < spriteCount; idx++) {
                            units[idx].active = 0;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        stepPlayer(0, 26, 3, 0);
                        break block;
                    
                    case 2: 
                        stepPlayer(1, 20, 0, 0);
                        break block;
                    
                    case 3: 
                        lineCount = 12;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 5: 
                        stepPlayer(1, 19, 0, 1);
                        break block;
                    
                    case 6: 
                        // Enemy 0 is hidden in a call of its own after the walk at step 5.
                        enemies[0].visible = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 7: 
                        for (int idx = 0; idx < spriteCount; idx++) {
                            units[idx].active = 1;
                        }
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 58: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 9, 0, 0);
                        break block;
                    
                    case 1: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 3: 
                        // Enemy 3 moves in direction 2 until tileX 8 with pixelX % 20 == 10, i.e.
                        // pixelX 170. It then turns to direction 0, and enemy 2 is hidden in the
                        // same call.
                        if (enemies[3].tileX == 8 && enemies[3].pixelX % 20 == 10) {
                            enemies[3].moving = 0;
                            enemies[3].direction = 0;
                            enemies[2].visible = 0;
                            fadeStep += 1;
                            break block;
                        }
                        enemies[3].moving = 1;
                        enemies[3].direction = 2;
                        break block;
                    
                    case 4: 
                        stepPlayer(1, 8, 0, 0);
                        break block;
                    
                    case 5: 
                        if (enemies[3].tileY == 3 && enemies[3].pixelY % 20 == 0) {
                            enemies[3].moving = 0;
                            enemies[3].direction = 0;
                            fadeStep += 1;
                            break block;
                        }
                        enemies[3].moving = 1;
                        enemies[3].direction = 0;
                        break block;
                    
                    case 6: 
                        stepPlayer(1, 5, 0, 0);
                        break block;
                    
                    case 7: 
                        lineCount = 2;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 9: 
                        // Marks the deco as raised and adds one to three layer-3 cells. Example:
                        // width 30 and the pair (4, 7) give index 7 * 30 + 4 = 214. Step 11
                        // subtracts the same three cells, so the counts return to their values
                        // from before step 9.
                        decos[3] = 1;
                        mapLayers[3][decos[1] * mapSize[0] + decos[0]]++;
                        mapLayers[3][decos[5] * mapSize[0] + decos[4]]++;
                        mapLayers[3][decos[7] * mapSize[0] + decos[6]]++;
                        fadeStep += 1;
                        break block;
                    
                    case 10: 
                        // Enemy 3 keeps moving in direction 0 until tileY 0 on a row boundary,
                        // which is pixelY 20 under this method's tile rule, and is hidden on
                        // arrival.
                        if (enemies[3].tileY == 0 && enemies[3].pixelY % 20 == 0) {
                            enemies[3].moving = 0;
                            enemies[3].direction = 0;
                            enemies[3].visible = 0;
                            fadeStep += 1;
                            break block;
                        }
                        enemies[3].moving = 1;
                        enemies[3].direction = 0;
                        break block;
                    
                    case 11: 
                        decos[3] = 0;
                        mapLayers[3][decos[1] * mapSize[0] + decos[0]]--;
                        mapLayers[3][decos[5] * mapSize[0] + decos[4]]--;
                        mapLayers[3][decos[7] * mapSize[0] + decos[6]]--;
                        fadeStep += 1;
                        break block;
                    
                    case 12: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 59: 
                switch (fadeStep) {
                    case 0: 
                        Unit unit;
                        // Unit 0 is placed 100 pixels left of the target with sprite kind 11, and
                        // its cell is refreshed by updateUnitCell. Both spriteKind and
                        // baseSpriteKind are set, and step 5 restores both to 0.
                        units[0].pixelX = targetX - 100;
                        units[0].pixelY = targetY;
                        updateUnitCell(0);
                        units[0].spriteKind = 11;
                        unit = units[0];
                        unit.baseSpriteKind = 11;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        stepPlayer(0, 26, 2, 2);
                        break block;
                    
                    case 2: 
                        lineCount = 3;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 4: 
                        // Unit 0 is given moveDir 1 each call until it stands at tileY 5 on a row
                        // boundary. Arriving also hides enemy 0.
                        if (units[0].tileY == 5 && units[0].pixelY % 20 == 0) {
                            units[0].moveDir = 0;
                            enemies[0].visible = 0;
                            fadeStep += 1;
                            break block;
                        }
                        units[0].facing = 1;
                        units[0].moveDir = 1;
                        break block;
                    
                    case 5: 
                        // Once unit 0 reaches tileX 16 at offset 10 (pixelX 330), it is stopped,
                        // given sprite 0 again and placed directly at (100, 440).
                        if (units[0].tileX == 16 && units[0].pixelX % 20 == 10) {
                            units[0].moveDir = 0;
                            units[0].facing = 3;
                            units[0].spriteKind = 0;
                            unit = units[0];
                            unit.baseSpriteKind = 0;
                            units[0].pixelX = 100;
                            units[0].pixelY = 440;
                            updateUnitCell(0);
                            fadeStep += 1;
                            break block;
                        }
                        units[0].facing = 2;
                        units[0].moveDir = 2;
                        break block;
                    
                    case 6: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 60: 
                switch (fadeStep) {
                    case 0: 
                    // Steps 0 and 8 start identical fades. Steps 1 and 9 share the fade-down, and
                    // the step number picks what happens once fadeLevel reaches 0.
                    case 8: 
                        fading = 1;
                        fadeSpeed = 6;
                        fadeLevel = 255;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                    case 9: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        if (fadeStep == 1) {
                            // The first fade hides and deactivates every unit, then brings back
                            // only unit 0. It is placed at (490, 120), and the resting target is
                            // set 40 pixels to its right at (530, 120).
                            for (int idx = 0; idx < spriteCount; idx++) {
                                units[idx].active = 0;
                                units[idx].visible = 0;
                            }
                            units[0].active = 1;
                            units[0].visible = 1;
                            Unit unit = units[0];
                            targetX = 490;
                            unit.pixelX = 490;
                            unit = units[0];
                            targetY = 120;
                            unit.pixelY = 120;
                            units[0].facing = 3;
                            targetX += 40;
                            facing2 = 2;
                            updateUnitCell(0);
                        } else if (fadeStep == 9) {
                            // The second fade changes the level through enterLevel(111, 10, 5, 2,
                            // 0, 0). Both branches then clear fading and advance, with no fade
                            // back up.
                            enterLevel(111, 10, 5, 2, 0, 0);
                        }
                        fading = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 2: 
                        lineCount = 6;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 4: 
                        stepPlayer(0, 25, 2, 2);
                        break block;
                    
                    case 5: 
                        // Unit 0 is hidden and deactivated after its walk so it is gone before the
                        // one-line dialogue.
                        units[0].active = 0;
                        units[0].visible = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 6: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 10: 
                        stepPlayer(0, 8, 2, 0);
                        break block;
                    
                    case 11: 
                        lineCount = 7;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 13: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 62: 
                switch (fadeStep) {
                    case 0: 
                        enemies[0].visible = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        stepPlayer(1, 19, 0, 2);
                        break block;
                    
                    case 2: 
                        stepPlayer(0, 2, 2, 0);
                        break block;
                    
                    case 3: 
                        stepPlayer(1, 11, 0, 3);
                        break block;
                    
                    case 4: 
                        stepPlayer(0, 9, 3, 0);
                        break block;
                    
                    case 5: 
                        stepPlayer(1, 7, 0, 0);
                        break block;
                    
                    case 6: 
                        lineCount = 20;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 8: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 63: 
                switch (fadeStep) {
                    case 0: 
                        // Enemy 2 is placed 160 pixels below the target and its tile derived by
                        // the same rule. Example: targetY 120 gives pixelY 280, which is a
                        // multiple of 20, so tileY is 280 / 20 − 1 = 13.
                        enemies[2].pixelX = targetX;
                        enemies[2].pixelY = targetY + 160;
                        enemies[2].tileX = enemies[2].pixelX / 20;
                        if (enemies[2].pixelY % 20 == 0) {
                            enemies[2].tileY = enemies[2].pixelY / 20 - 1;
                        } else {
                            enemies[2].tileY = enemies[2].pixelY / 20;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        stepPlayer(1, 6, 0, 0);
                        break block;
                    
                    case 2: 
                        stepPlayer(0, 7, 2, 0);
                        break block;
                    
                    case 3: 
                        lineCount = 2;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 5: 
                        // Enemy 2 moves in direction 0 until tileY 6 on a row boundary, then turns
                        // to direction 2 while facing2 is set to 3. visible is set on every call,
                        // whichever branch runs.
                        if (enemies[2].tileY == 6 && enemies[2].pixelY % 20 == 0) {
                            facing2 = 3;
                            enemies[2].direction = 2;
                            enemies[2].moving = 0;
                            fadeStep += 1;
                        } else {
                            enemies[2].direction = 0;
                            enemies[2].moving = 1;
                        }
                        enemies[2].visible = 1;
                        break block;
                    
                    case 6: 
                        lineCount = 12;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 8: 
                        enemies[2].direction = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 9: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 11: 
                        enemies[2].direction = 2;
                        fadeStep += 1;
                        break block;
                    
                    case 12: 
                        lineCount = 6;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 14: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        fading = 1;
                        fadeSpeed = 6;
                        // After the fade-down, the level change is followed by resetting targetX
                        // from gridX. Enemy 0 is shifted 60 left and 20 up with its tile
                        // recomputed, all before fadeLevel rises at step 15.
                        enterLevel(103, 3, 4, 1, 0, 0);
                        targetX = gridX * 20;
                        enemies[2].visible = 1;
                        enemies[2].direction = 2;
                        enemies[0].pixelX = enemies[0].pixelX - 60;
                        enemies[0].pixelY = enemies[0].pixelY - 20;
                        enemies[0].tileX = enemies[0].pixelX / 20;
                        if (enemies[0].pixelY % 20 == 0) {
                            enemies[0].tileY = enemies[0].pixelY / 20 - 1;
                        } else {
                            enemies[0].tileY = enemies[0].pixelY / 20;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 15: 
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        fading = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 16: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 18: 
                        stepPlayer(0, 4, 3, 3);
                        break block;
                    
                    case 19: 
                        lineCount = 21;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 21: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 64: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(0, 12, 3, 0);
                        break block;
                    
                    case 1: 
                        stepPlayer(1, 18, 0, 2);
                        break block;
                    
                    case 2: 
                        // facing2 is set to 0 and then 1 in two separate calls, just before the
                        // dialogue.
                        facing2 = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 3: 
                        facing2 = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 4: 
                        lineCount = 2;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 6: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 67: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 9, 0, 0);
                        break block;
                    
                    case 1: 
                        // stepActor handles unit 0's first move. This switch does not advance
                        // fadeStep on stepActor steps either.
                        stepActor(0, 1, 8, 1, 1);
                        break block;
                    
                    case 2: 
                        // Steps 2, 4, 6 and 8 hop unit 0 diagonally by 20 pixels: (−20, +20),
                        // (+20, −20), (+20, +20), then (−20, −20). The four add up to no net
                        // displacement, so the unit ends where step 2 found it. Its cell is
                        // refreshed after each hop.
                        units[0].pixelX -= 20;
                        units[0].pixelY += 20;
                        units[0].facing = 3;
                        updateUnitCell(0);
                        fadeStep += 1;
                        break block;
                    
                    case 3: 
                    // These steps do nothing but advance, so each hop is followed by one idle
                    // call.
                    case 5: 
                    case 7: 
                    case 9: 
                        fadeStep += 1;
                        break block;
                    
                    case 4: 
                        units[0].pixelX += 20;
                        units[0].pixelY -= 20;
                        units[0].facing = 1;
                        updateUnitCell(0);
                        fadeStep += 1;
                        break block;
                    
                    case 6: 
                        units[0].pixelX += 20;
                        units[0].pixelY += 20;
                        units[0].facing = 2;
                        updateUnitCell(0);
                        fadeStep += 1;
                        break block;
                    
                    case 8: 
                        units[0].pixelX -= 20;
                        units[0].pixelY -= 20;
                        units[0].facing = 1;
                        updateUnitCell(0);
                        fadeStep += 1;
                        break block;
                    
                    case 10: 
                        stepActor(0, 1, 7, 0, 1);
                        break block;
                    
                    case 11: 
                        lineCount = 9;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 13: 
                        // Unit 1 is given moveDir −1, outside the 0 to 3 range used for movement
                        // in level 14, while it is turned to facing 0.
                        units[1].moveDir = -1;
                        units[1].facing = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 14: 
                        lineCount = 5;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 16: 
                        stepActor(1, 0, 10, 2, 2);
                        break block;
                    
                    case 17: 
                        nextStage = 1;
                        // Both units go back to sprite kind 0, base value included, in the call
                        // that ends the script.
                        units[0].spriteKind = 0;
                        units[0].baseSpriteKind = 0;
                        units[1].spriteKind = 0;
                        units[1].baseSpriteKind = 0;
                        break block;
                    
                }
                break;
            
            case 68: 
                switch (fadeStep) {
                    case 0: 
                        fading = 1;
                        fadeSpeed = 6;
                        fadeLevel = 255;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        // The loop starts at 1, so unit 0 is kept while all others are hidden and
                        // deactivated. Actor (2, 0) is placed on unit 0's homeCell, and actor (0,
                        // 0) two rows below unit 0's current tile.
                        for (int idx = 1; idx < spriteCount; idx++) {
                            units[idx].active = 0;
                            units[idx].visible = 0;
                        }
                        placeActor(2, 0, units[0].homeCell[0], units[0].homeCell[1], 1);
                        units[0].active = 1;
                        units[0].visible = 1;
                        placeActor(0, 0, units[0].tileX, units[0].tileY + 2, 0);
                        fadeStep += 1;
                        break block;
                    
                    case 2: 
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        fading = 0;
                        // When the fade back up completes, this step requests startLevel with the
                        // current lineCount and does not advance fadeStep.
                        restart = 1;
                        break block;
                    
                    case 3: 
                        lineCount = 10;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 5: 
                        stepPlayer(1, 8, 0, 0);
                        break block;
                    
                    case 6: 
                        units[0].active = 0;
                        units[0].visible = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 7: 
                        lineCount = 2;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 9: 
                    // Steps 9 to 14 flip facing2 between 2 and 3, three times each, one call per
                    // change.
                    case 11: 
                    case 13: 
                        facing2 = 2;
                        fadeStep += 1;
                        break block;
                    
                    case 10: 
                    case 12: 
                    case 14: 
                        facing2 = 3;
                        fadeStep += 1;
                        break block;
                    
                    case 15: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 17: 
                    // Steps 17 and 21 start the same fade. The step number then picks the action:
                    // step 18 shows enemy 0 facing direction 0 and sets facing2 to 1, while step
                    // 22 hides the enemy.
                    case 21: 
                        fading = 1;
                        fadeSpeed = 6;
                        fadeLevel = 255;
                        fadeStep += 1;
                        break block;
                    
                    case 18: 
                    case 22: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        if (fadeStep == 18) {
                            facing2 = 1;
                            enemies[0].visible = 1;
                            enemies[0].direction = 0;
                        } else {
                            enemies[0].visible = 0;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 19: 
                    case 23: 
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        // After the first fade-up a 12-line dialogue is requested. After the
                        // second the script ends, with moveState set to 1 instead of 0.
                        if (fadeStep == 19) {
                            lineCount = 12;
                            moveState = 0;
                            restart = 1;
                            fading = 0;
                            break block;
                        }
                        fading = 0;
                        moveState = 1;
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 69: 
                switch (fadeStep) {
                    case 0: 
                        // Every unit is hidden and deactivated at the start of the scene. Unlike
                        // levels 70 and 72, this script does not bring them back when it ends.
                        for (int idx = 0; idx < spriteCount; idx++) {
                            units[idx].active = 0;
                            units[idx].visible = 0;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        stepPlayer(1, 3, 1, 3);
                        break block;
                    
                    case 2: 
                        stepPlayer(0, 24, 3, 3);
                        break block;
                    
                    case 3: 
                        stepPlayer(1, 4, 1, 3);
                        break block;
                    
                    case 4: 
                        stepPlayer(0, 27, 3, 3);
                        break block;
                    
                    case 5: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 7: 
                    // Three fades share these steps. The step numbers 7/8/9, 11/12/13 and 23/24/25
                    // pick what the fade-down does and how many lines the dialogue after the
                    // fade-up gets (3, 7 or 4).
                    case 11: 
                    case 23: 
                        fading = 1;
                        fadeSpeed = 6;
                        fadeLevel = 255;
                        fadeStep += 1;
                        break block;
                    
                    case 8: 
                    case 12: 
                    case 24: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        if (fadeStep == 8) {
                            facing2 = 2;
                            enemies[1].visible = 0;
                            enemies[2].visible = 1;
                            enemies[0].visible = 1;
                            enemies[0].direction = 3;
                        } else if (fadeStep == 12) {
                            enemies[0].visible = 0;
                            // This branch changes level with enterLevel(101, 4, 10, 1, 0, 0) and
                            // clears cutsceneFlag. It then places actors (1, 0) at (3, 12) and (1,
                            // 1) at (5, 12), and shows enemies 0 and 1.
                            enterLevel(101, 4, 10, 1, 0, 0);
                            cutsceneFlag = 0;
                            enemies[0].visible = 1;
                            placeActor(1, 0, 3, 12, 3);
                            enemies[1].visible = 1;
                            placeActor(1, 1, 5, 12, 2);
                        } else if (fadeStep == 24) {
                            // The last fade changes level with enterLevel(57, 27, 4, 2, 0, 0),
                            // hides enemies 1 and 2, and sets cutsceneFlag to 1 before the final
                            // dialogue.
                            enterLevel(57, 27, 4, 2, 0, 0);
                            enemies[1].visible = 0;
                            enemies[2].visible = 0;
                            cutsceneFlag = 1;
                            enemies[0].visible = 1;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 9: 
                    case 13: 
                    case 25: 
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        if (fadeStep == 9) {
                            lineCount = 3;
                        } else if (fadeStep == 13) {
                            lineCount = 7;
                        } else if (fadeStep == 25) {
                            lineCount = 4;
                        }
                        moveState = 0;
                        restart = 1;
                        fading = 0;
                        break block;
                    
                    case 10: 
                        // While scrollOffset is 2, facing2 follows the parity of frameTick2 on
                        // each call. This step never advances fadeStep itself.
                        if (scrollOffset == 2) {
                            if (frameTick2 % 2 == 0) {
                                facing2 = 2;
                            } else {
                                facing2 = 3;
                            }
                        }
                        break block;
                    
                    case 15: 
                        // An idle call that only advances, separating the step-13 dialogue from
                        // enemy 3 appearing at step 16.
                        fadeStep += 1;
                        break block;
                    
                    case 16: 
                        enemies[3].visible = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 17: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 19: 
                        // moveEnemy moves enemy 3 in two legs before the seven-line dialogue.
                        moveEnemy(3, 1, 11, 0, 2);
                        break block;
                    
                    case 20: 
                        moveEnemy(3, 0, 4, 2, 1);
                        break block;
                    
                    case 21: 
                        lineCount = 7;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 27: 
                        enemies[0].visible = 0;
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 70: 
                switch (fadeStep) {
                    case 0: 
                        // Every unit is hidden here, and all are restored only by the final
                        // fade-up at step 15, in the call that ends the script.
                        for (int idx = 0; idx < spriteCount; idx++) {
                            units[idx].active = 0;
                            units[idx].visible = 0;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        stepPlayer(0, 5, 3, 0);
                        break block;
                    
                    case 2: 
                        stepPlayer(1, 3, 0, 0);
                        break block;
                    
                    case 3: 
                    case 5: 
                        facing2 = 2;
                        fadeStep += 1;
                        break block;
                    
                    case 4: 
                    case 6: 
                        facing2 = 3;
                        fadeStep += 1;
                        break block;
                    
                    case 7: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 9: 
                    case 13: 
                        fading = 1;
                        fadeSpeed = 6;
                        fadeLevel = 255;
                        fadeStep += 1;
                        break block;
                    
                    case 10: 
                    case 14: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        if (fadeStep == 10) {
                            facing2 = 1;
                            enemies[0].visible = 1;
                            enemies[0].direction = 0;
                        } else {
                            enemies[0].visible = 0;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 11: 
                    case 15: 
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        // The fade-up after step 13 ends the script and restores all units. The
                        // one after step 9 requests a one-line dialogue instead. Both clear
                        // fading.
                        if (fadeStep != 11) {
                            nextStage = 1;
                            for (int idx = 0; idx < spriteCount; idx++) {
                                units[idx].active = 1;
                                units[idx].visible = 1;
                            }
                            fadeStep += 1;
                        } else {
                            lineCount = 1;
                            moveState = 0;
                            restart = 1;
                        }
                        fading = 0;
                        break block;
                    
                }
                break;
            
            case 71: 
                switch (fadeStep) {
                    case 0: 
                        facing2 = 0;
                        moveState = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        lineCount = 3;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 3: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 72: 
                switch (fadeStep) {
                    case 0: 
                        // Enemy 2 replaces enemy 1 and all units are hidden before the two-line
                        // dialogue.
                        enemies[1].visible = 0;
                        enemies[2].visible = 1;
                        for (int idx = 0; idx < spriteCount; idx++) {
                            units[idx].active = 0;
                            units[idx].visible = 0;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        lineCount = 2;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 3: 
                    case 7: 
                        fading = 1;
                        fadeSpeed = 6;
                        fadeLevel = 255;
                        fadeStep += 1;
                        break block;
                    
                    case 4: 
                    case 8: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        if (fadeStep == 4) {
                            facing2 = 1;
                            enemies[0].visible = 1;
                            enemies[0].direction = 0;
                        } else {
                            enemies[0].visible = 0;
                            enemies[2].visible = 0;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 5: 
                    case 9: 
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        // Only the second fade-up restores every unit and ends the script. The
                        // first requests another two-line dialogue.
                        if (fadeStep != 5) {
                            for (int idx = 0; idx < spriteCount; idx++) {
                                units[idx].active = 1;
                                units[idx].visible = 1;
                            }
                            nextStage = 1;
                        } else {
                            lineCount = 2;
                            moveState = 0;
                            restart = 1;
                        }
                        fading = 0;
                        break block;
                    
                }
                break;
            
            case 73: 
                switch (fadeStep) {
                    case 0: 
                        // The walk in steps 1 to 5 has the same five stepPlayer calls as level 62.
                        enemies[0].visible = 1;
                        enemies[1].visible = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        stepPlayer(1, 19, 0, 2);
                        break block;
                    
                    case 2: 
                        stepPlayer(0, 2, 2, 0);
                        break block;
                    
                    case 3: 
                        stepPlayer(1, 11, 0, 3);
                        break block;
                    
                    case 4: 
                        stepPlayer(0, 9, 3, 0);
                        break block;
                    
                    case 5: 
                        stepPlayer(1, 7, 0, 0);
                        break block;
                    
                    case 6: 
                        lineCount = 10;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 8: 
                    case 18: 
                        fading = 1;
                        fadeSpeed = 6;
                        fadeLevel = 255;
                        fadeStep += 1;
                        break block;
                    
                    case 9: 
                    case 19: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        // The first fade-down swaps enemy 0 for enemy 1 and places actor (0, 0) at
                        // (9, 8). The second changes level with enterLevel(64, 9, 8, 0, 0, 0).
                        if (fadeStep == 9) {
                            enemies[0].visible = 0;
                            enemies[1].visible = 1;
                            placeActor(0, 0, 9, 8, 0);
                        } else {
                            enterLevel(64, 9, 8, 0, 0, 0);
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 10: 
                    case 20: 
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        if (fadeStep == 10) {
                            lineCount = 10;
                            moveState = 0;
                            restart = 1;
                        } else {
                            nextStage = 1;
                        }
                        fading = 0;
                        break block;
                    
                    case 12: 
                    case 13: 
                    case 14: 
                    case 15: 
                        // Steps 12 to 15 each set facing2 from frameTick2's parity and advance,
                        // four calls in all, before step 16 sets facing2 to 0 with the closing
                        // dialogue.
                        if (frameTick2 % 2 == 0) {
                            facing2 = 2;
                        } else {
                            facing2 = 3;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 16: 
                        facing2 = 0;
                        lineCount = 4;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                }
                break;
            
            case 74: 
                switch (fadeStep) {
                    case 0: 
                    case 4: 
                        fading = 1;
                        fadeSpeed = 6;
                        fadeLevel = 255;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                    case 5: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        // The first fade-down changes level with enterLevel(16, 8, 7, 0, 0, 0),
                        // shows enemy 1 and places it at (10, 7). The second only swaps enemy 1
                        // for enemy 2.
                        if (fadeStep == 1) {
                            enterLevel(16, 8, 7, 0, 0, 0);
                            facing2 = 3;
                            enemies[0].visible = 0;
                            enemies[1].visible = 1;
                            placeActor(1, 1, 10, 7, 2);
                        } else {
                            enemies[1].visible = 0;
                            enemies[2].visible = 1;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 2: 
                    case 6: 
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        // Both fade-ups request the same three-line dialogue and clear fading.
                        lineCount = 3;
                        moveState = 0;
                        restart = 1;
                        fading = 0;
                        break block;
                    
                    case 8: 
                        enemies[2].visible = 0;
                        nextStage = 1;
                        // For every link record, field 2 is first copied into field 3. Records
                        // whose field 8 is at least `level` also update the map cell at column
                        // field 0, row field 2, but only when its layer-3 value is a multiple of
                        // 20. For those, layer 3 gains 5 and layer 1 is set to 8. Example: width
                        // 30, column 4, row 7 gives index 214, and a layer-3 value of 40 becomes
                        // 45.
                        for (int idx = 0; idx < linkCount; idx++) {
                            links[idx * 10 + 3] = links[idx * 10 + 2];
                            if (links[idx * 10 + 8] > level - 1 && mapLayers[3][links[idx * 10 + 2] * mapSize[0] + links[idx * 10]] % 20 == 0) {
                                mapLayers[3][links[idx * 10 + 2] * mapSize[0] + links[idx * 10]] += 5;
                                mapLayers[1][links[idx * 10 + 2] * mapSize[0] + links[idx * 10]] = 8;
                            }
                        }
                        break block;
                    
                }
                break;
            
            case 75: 
                switch (fadeStep) {
                    case 0: 
                        // The scene opens with unit 0 deactivated and cutsceneFlag cleared, and
                        // requests a six-line dialogue on its first call.
                        units[0].active = 0;
                        cutsceneFlag = 0;
                        lineCount = 6;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 2: 
                        moveEnemy(6, 0, 12, 3, 2);
                        break block;
                    
                    case 3: 
                        moveEnemy(5, 0, 11, 3, 2);
                        break block;
                    
                    case 4: 
                        stepPlayer(1, 9, 1, 0);
                        break block;
                    
                    case 5: 
                        fading = 1;
                        // fadeSpeed 5 still keeps the tail's clamp active, so the fade-down ends
                        // at 0 exactly as the speed-6 fades do.
                        fadeSpeed = 5;
                        fadeLevel = 255;
                        fadeStep += 1;
                        break block;
                    
                    case 6: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        fading = 0;
                        // When fadeLevel reaches 0, enemies 0 to 3 are shown and unit 0
                        // reactivated. fading is cleared here, before the fade back up.
                        enemies[0].visible = 1;
                        enemies[1].visible = 1;
                        enemies[2].visible = 1;
                        enemies[3].visible = 1;
                        units[0].active = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 7: 
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        fadeStep += 1;
                        break block;
                    
                    case 8: 
                        lineCount = 3;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 10: 
                        moveEnemy(5, 0, 8, 2, 1);
                        break block;
                    
                    case 11: 
                        moveEnemy(5, 1, 9, 1, 2);
                        break block;
                    
                    case 12: 
                        lineCount = 16;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 14: 
                        moveEnemy(6, 0, 9, 2, 1);
                        break block;
                    
                    case 15: 
                        moveEnemy(6, 1, 10, 1, 2);
                        break block;
                    
                    case 16: 
                        moveEnemy(6, 0, 8, 2, 2);
                        break block;
                    
                    case 17: 
                        lineCount = 27;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 19: 
                        fading = 1;
                        fadeSpeed = 6;
                        fadeLevel = 255;
                        fadeStep += 1;
                        break block;
                    
                    case 20: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        fading = 0;
                        // The level change is followed by resetting targetX from gridX and setting
                        // cutsceneFlag to 1.
                        enterLevel(115, 16, 8, 1, 0, 0);
                        targetX = gridX * 20;
                        cutsceneFlag = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 21: 
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        // Once fadeLevel is back at 255, this same step goes on to stepPlayer. The
                        // walk therefore begins on the call after the fade completes.
                        stepPlayer(0, 14, 2, 1);
                        break block;
                    
                    case 22: 
                        stepPlayer(1, 10, 1, 2);
                        break block;
                    
                    case 23: 
                        stepPlayer(0, 13, 2, 0);
                        break block;
                    
                    case 24: 
                        lineCount = 17;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 26: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 76: 
            case 77: 
            case 82: 
            case 86: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 18, 0, 3);
                        break block;
                    
                    case 1: 
                        stepPlayer(0, 13, 3, 0);
                        break block;
                    
                    case 2: 
                        stepPlayer(1, 10, 0, 0);
                        break block;
                    
                    case 3: 
                        // Levels 76, 77, 82 and 86 share the same three-leg walk and differ only
                        // in dialogue length: 13, 10, 25 and 28 lines.
                        if (level == 76) {
                            lineCount = 13;
                        } else if (level == 77) {
                            lineCount = 10;
                        } else if (level == 82) {
                            lineCount = 25;
                        } else if (level == 86) {
                            lineCount = 28;
                        }
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 5: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 78: 
                switch (fadeStep) {
                    case 0: 
                    case 2: 
                    case 4: 
                    case 6: 
                        cameraLocked = 1;
                        // Camera tour in four ten-step legs: target to enemy 0, enemy 0 to enemy
                        // 1, enemy 1 to enemy 2, enemy 2 back to target. Each leg starts from the
                        // exact point where the previous one snapped.
                        if (fadeStep == 0) {
                            cameraX2 = targetX;
                            cameraY2 = targetY;
                            stepDx = (enemies[0].pixelX - targetX) / 10;
                            stepDy = (targetY - enemies[0].pixelY) / 10;
                        } else if (fadeStep == 2) {
                            cameraX2 = enemies[0].pixelX;
                            cameraY2 = enemies[0].pixelY;
                            stepDx = (enemies[1].pixelX - enemies[0].pixelX) / 10;
                            stepDy = (enemies[1].pixelY - enemies[0].pixelY) / 10;
                        } else if (fadeStep == 4) {
                            cameraX2 = enemies[1].pixelX;
                            cameraY2 = enemies[1].pixelY;
                            stepDx = (enemies[1].pixelX - enemies[2].pixelX) / 10;
                            stepDy = (enemies[2].pixelY - enemies[1].pixelY) / 10;
                        } else if (fadeStep == 6) {
                            cameraX2 = enemies[2].pixelX;
                            cameraY2 = enemies[2].pixelY;
                            stepDx = (enemies[2].pixelX - targetX) / 10;
                            stepDy = (enemies[2].pixelY - targetY) / 10;
                        }
                        fadeAlpha = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                    case 3: 
                    case 5: 
                    case 7: 
                        // After ten increments each leg snaps to its end point. Only the last leg
                        // (step 7) releases cameraLocked.
                        if (fadeAlpha > 9) {
                            if (fadeStep == 1) {
                                cameraX2 = enemies[0].pixelX;
                                cameraY2 = enemies[0].pixelY;
                            } else if (fadeStep == 3) {
                                cameraX2 = enemies[1].pixelX;
                                cameraY2 = enemies[1].pixelY;
                            } else if (fadeStep == 5) {
                                cameraX2 = enemies[2].pixelX;
                                cameraY2 = enemies[2].pixelY;
                            } else if (fadeStep == 7) {
                                cameraX2 = targetX;
                                cameraY2 = targetY;
                                cameraLocked = 0;
                            }
                            fadeStep += 1;
                        } else {
                            // The signs differ per leg because the increments were computed in
                            // different orders. For example, step 0 computes stepDy as targetY
                            // minus enemy 0's Y, so step 1 subtracts it. Each leg still moves
                            // toward its end point.
                            if (fadeStep == 1) {
                                cameraX2 += stepDx;
                                cameraY2 -= stepDy;
                            } else if (fadeStep == 3) {
                                cameraX2 += stepDx;
                                cameraY2 += stepDy;
                            } else if (fadeStep == 5) {
                                cameraX2 -= stepDx;
                                cameraY2 += stepDy;
                            } else if (fadeStep == 7) {
                                cameraX2 -= stepDx;
                                cameraY2 -= stepDy;
                            }
                            fadeAlpha += 1;
                        }
                        cameraX = cameraX2;
                        cameraY = cameraY2;
                        break block;
                    
                    case 8: 
                        stepPlayer(0, 5, 3, 1);
                        break block;
                    
                    case 9: 
                        stepPlayer(1, 6, 0, 3);
                        break block;
                    
                    case 10: 
                        stepPlayer(0, 7, 3, 0);
                        break block;
                    
                    case 11: 
                        lineCount = 2;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 13: 
                        // actionCode2 moves through 1, 2 and 3 on successive calls, becomes 4 once
                        // the fade-down reaches 0, and is reset to 0 with the step-17 dialogue.
                        actionCode2 = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 14: 
                        actionCode2 = 2;
                        fadeStep += 1;
                        break block;
                    
                    case 15: 
                        actionCode2 = 3;
                        fading = 1;
                        fadeSpeed = 5;
                        fadeLevel = 255;
                        fadeStep += 1;
                        break block;
                    
                    case 16: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        fading = 0;
                        // The four layer-1 cells around column 7, row 4 are set to 0: the cell
                        // above, the two beside it and the one below. This happens while the
                        // screen is at fadeLevel 0 and before actionCode2 becomes 4.
                        mapLayers[1][3 * mapSize[0] + 7] = 0;
                        mapLayers[1][4 * mapSize[0] + 6] = 0;
                        mapLayers[1][4 * mapSize[0] + 8] = 0;
                        mapLayers[1][5 * mapSize[0] + 7] = 0;
                        actionCode2 = 4;
                        fadeStep += 1;
                        break block;
                    
                    case 17: 
                        actionCode2 = 0;
                        lineCount = 10;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 19: 
                        stepPlayer(1, 5, 0, 1);
                        break block;
                    
                    case 20: 
                        enemies[0].visible = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 21: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 79: 
                switch (fadeStep) {
                    case 0: 
                        // Actors (0, 0) and (1, 0) are placed and enemy 1 shown in one call,
                        // before the 30-line dialogue.
                        placeActor(0, 0, 14, 11, 0);
                        placeActor(1, 0, 13, 10, 3);
                        enemies[1].visible = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        lineCount = 30;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 3: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 80: 
            case 83: 
                switch (fadeStep) {
                    case 0: 
                        // Level 80 walks with stepPlayer(1, 14, 0, 2) and level 83 with
                        // stepPlayer(1, 9, 0, 0). Level 80 then gets 10 lines of dialogue and
                        // level 83 27.
                        if (level == 80) {
                            stepPlayer(1, 14, 0, 2);
                            break block;
                        }
                        if (level == 81) {
                            stepPlayer(1, 6, 0, 0);
                            break block;
                        }
                        if (level == 83) {
                            stepPlayer(1, 9, 0, 0);
                        }
                        break block;
                    
                    case 1: 
                        if (level == 80) {
                            lineCount = 10;
                        } else if (level == 83) {
                            lineCount = 27;
                        }
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 3: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 81: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 4, 0, 0);
                        break block;
                    
                    case 1: 
                        lineCount = 8;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 3: 
                        stepPlayer(1, 19, 1, 1);
                        break block;
                    
                    case 4: 
                        // The level change and the advance happen in one call, and the script ends
                        // on the next.
                        enterLevel(18, 13, 1, 1, 0, 0);
                        fadeStep += 1;
                        break block;
                    
                    case 5: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 84: 
                switch (fadeStep) {
                    case 0: 
                    case 4: 
                        fading = 1;
                        fadeSpeed = 6;
                        fadeLevel = 255;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                    case 5: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        if (fadeStep == 1) {
                            // All units are hidden and deactivated, then only unit 0 is restored
                            // and actors (0, 0) and (2, 0) are placed, while fadeLevel is at 0.
                            for (int idx = 0; idx < spriteCount; idx++) {
                                units[idx].active = 0;
                                units[idx].visible = 0;
                            }
                            units[0].active = 1;
                            units[0].visible = 1;
                            placeActor(0, 0, 10, 8, 2);
                            placeActor(2, 0, 8, 8, 3);
                        } else if (fadeStep == 5) {
                            units[0].active = 0;
                            units[0].visible = 0;
                        }
                        fading = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 2: 
                    case 6: 
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        // The first fade-up requests an eleven-line dialogue. The second ends the
                        // script, after step 5 has already hidden unit 0.
                        if (fadeStep == 2) {
                            lineCount = 11;
                            moveState = 0;
                            restart = 1;
                            break block;
                        }
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 87: 
                switch (fadeStep) {
                    case 0: 
                        stepPlayer(1, 14, 0, 3);
                        break block;
                    
                    case 1: 
                        stepPlayer(0, 9, 3, 2);
                        break block;
                    
                    case 2: 
                        // The deco cells are raised here and lowered again at step 20 of this same
                        // script, so the layer-3 counts end as they started.
                        decos[3] = 1;
                        mapLayers[3][decos[1] * mapSize[0] + decos[0]]++;
                        mapLayers[3][decos[5] * mapSize[0] + decos[4]]++;
                        mapLayers[3][decos[7] * mapSize[0] + decos[6]]++;
                        fadeStep += 1;
                        break block;
                    
                    case 3: 
                        stepPlayer(0, 8, 2, 0);
                        break block;
                    
                    case 4: 
                        stepPlayer(1, 4, 0, 2);
                        break block;
                    
                    case 5: 
                        enemies[0].direction = 3;
                        fadeStep += 1;
                        break block;
                    
                    case 6: 
                        lineCount = 12;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 8: 
                        // Enemy 1 is shown and facing2 set to 1 before moveEnemy moves it at step
                        // 9.
                        enemies[1].visible = 1;
                        facing2 = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 9: 
                        moveEnemy(1, 1, 6, 0, 0);
                        break block;
                    
                    case 10: 
                        facing2 = 2;
                        fadeStep += 1;
                        break block;
                    
                    case 11: 
                        lineCount = 2;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 13: 
                        facing2 = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 14: 
                        lineCount = 25;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 16: 
                    case 24: 
                        cameraLocked = 1;
                        // Two ten-step pans: step 16 goes from the target to enemy 1, and step 24
                        // from enemy 1 back to the target. Both compute the increment in the same
                        // order, so step 17 adds it and step 25 subtracts it.
                        if (fadeStep == 16) {
                            cameraX2 = targetX;
                            cameraY2 = targetY;
                            stepDx = (enemies[1].pixelX - targetX) / 10;
                            stepDy = (enemies[1].pixelY - targetY) / 10;
                        } else if (fadeStep == 24) {
                            cameraX2 = enemies[1].pixelX;
                            cameraY2 = enemies[1].pixelY;
                            stepDx = (enemies[1].pixelX - targetX) / 10;
                            stepDy = (enemies[1].pixelY - targetY) / 10;
                        }
                        fadeAlpha = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 17: 
                    case 25: 
                        if (fadeAlpha > 9) {
                            if (fadeStep == 17) {
                                cameraX2 = enemies[1].pixelX;
                                cameraY2 = enemies[1].pixelY;
                            } else if (fadeStep == 25) {
                                cameraX2 = targetX;
                                cameraY2 = targetY;
                                cameraLocked = 0;
                                // This script ends on the snap back to the target at step 25, in
                                // the same call that releases cameraLocked.
                                nextStage = 1;
                            }
                            fadeStep += 1;
                        } else {
                            if (fadeStep == 17) {
                                cameraX2 += stepDx;
                                cameraY2 += stepDy;
                            } else if (fadeStep == 25) {
                                cameraX2 -= stepDx;
                                cameraY2 -= stepDy;
                            }
                            fadeAlpha += 1;
                        }
                        cameraX = cameraX2;
                        cameraY = cameraY2;
                        break block;
                    
                    case 18: 
                    case 19: 
                    case 20: 
                    case 21: 
                    case 22: 
                    case 23: 
                        // Steps 18 to 23 walk enemy 1 along a route while the camera is pinned to
                        // it on every call. Step 20 lowers the deco cells and step 23 hides the
                        // enemy, and those two advance on their own.
                        if (fadeStep == 18) {
                            moveEnemy(1, 1, 14, 1, 1);
                        } else if (fadeStep == 19) {
                            moveEnemy(1, 0, 9, 3, 2);
                        } else if (fadeStep == 20) {
                            decos[3] = 0;
                            mapLayers[3][decos[1] * mapSize[0] + decos[0]]--;
                            mapLayers[3][decos[5] * mapSize[0] + decos[4]]--;
                            mapLayers[3][decos[7] * mapSize[0] + decos[6]]--;
                            fadeStep += 1;
                        } else if (fadeStep == 21) {
                            moveEnemy(1, 0, 8, 2, 1);
                        } else if (fadeStep == 22) {
                            moveEnemy(1, 1, 15, 1, 1);
                        } else if (fadeStep == 23) {
                            enemies[1].visible = 0;
                            fadeStep += 1;
                        }
                        cameraX = cameraX2 = enemies[1].pixelX;
                        cameraY = cameraY2 = enemies[1].pixelY;
                        break block;
                    
                }
                break;
            
            case 88: 
                switch (fadeStep) {
                    case 0: 
                        lineCount = 2;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 2: 
                        decos[3] = 1;
                        mapLayers[3][decos[1] * mapSize[0] + decos[0]]++;
                        mapLayers[3][decos[5] * mapSize[0] + decos[4]]++;
                        mapLayers[3][decos[7] * mapSize[0] + decos[6]]++;
                        fadeStep += 1;
                        break block;
                    
                    case 3: 
                        stepPlayer(0, 7, 3, 0);
                        break block;
                    
                    case 4: 
                        stepPlayer(1, 6, 0, 0);
                        break block;
                    
                    case 5: 
                        // Enemy 0's direction is set in the same call that requests the three-line
                        // dialogue.
                        enemies[0].direction = 1;
                        lineCount = 3;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 7: 
                        stepPlayer(1, 5, 0, 1);
                        break block;
                    
                    case 8: 
                        enemies[0].visible = 0;
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 89: 
                switch (fadeStep) {
                    case 0: 
                        enemies[0].visible = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        stepPlayer(1, 9, 0, 0);
                        break block;
                    
                    case 2: 
                        lineCount = 3;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 4: 
                        // An idle step that only advances, placing one empty call between two
                        // three-line dialogues.
                        fadeStep += 1;
                        break block;
                    
                    case 5: 
                        lineCount = 3;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 7: 
                        enemies[0].visible = 0;
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 90: 
                switch (fadeStep) {
                    case 0: 
                        fading = 1;
                        fadeSpeed = 6;
                        fadeLevel = 255;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        // Everything is restored as in level 68's fade, and in addition
                        // controlLock is cleared. actionResult is also set to 0, which this method
                        // already did at the start of the call.
                        for (int idx = 1; idx < spriteCount; idx++) {
                            units[idx].active = 0;
                            units[idx].visible = 0;
                        }
                        placeActor(2, 0, units[0].homeCell[0], units[0].homeCell[1], 1);
                        units[0].active = 1;
                        units[0].visible = 1;
                        placeActor(0, 0, units[0].tileX, units[0].tileY + 2, 0);
                        controlLock = 0;
                        actionResult = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 2: 
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        fading = 0;
                        // The 18-line dialogue is requested without touching moveState, which
                        // keeps whatever value it had.
                        lineCount = 18;
                        restart = 1;
                        break block;
                    
                    case 4: 
                        units[0].active = 0;
                        units[0].visible = 0;
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 91: 
                switch (fadeStep) {
                    case 0: 
                    case 3: 
                    case 11: 
                    case 14: 
                        cameraLocked = 1;
                        // Four twenty-step pans. Steps 0 and 11 go from the target to unit 0,
                        // steps 3 and 14 come back, and fadeAlpha must exceed 19 before a leg
                        // snaps.
                        if (fadeStep == 0 || fadeStep == 11) {
                            cameraX2 = targetX;
                            cameraY2 = targetY;
                            stepDx = (targetX - units[0].pixelX) / 20;
                            stepDy = (targetY - units[0].pixelY) / 20;
                        } else if (fadeStep == 3 || fadeStep == 14) {
                            cameraX2 = units[0].pixelX;
                            cameraY2 = units[0].pixelY;
                            stepDx = (targetX - units[0].pixelX) / 20;
                            stepDy = (targetY - units[0].pixelY) / 20;
                        }
                        fadeAlpha = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                    case 4: 
                    case 12: 
                    case 15: 
                        if (fadeAlpha > 19) {
                            if (fadeStep == 1 || fadeStep == 12) {
                                cameraX2 = units[0].pixelX;
                                cameraY2 = units[0].pixelY;
                                // Arriving at unit 0 requests a dialogue (2 lines the first time,
                                // 1 the second) without advancing. The return legs advance and
                                // release cameraLocked on their snap.
                                if (fadeStep == 1) {
                                    lineCount = 2;
                                } else {
                                    lineCount = 1;
                                }
                                moveState = 0;
                                restart = 1;
                            } else if (fadeStep == 4 || fadeStep == 15) {
                                cameraX2 = targetX;
                                cameraY2 = targetY;
                                cameraLocked = 0;
                                fadeStep += 1;
                            }
                        } else {
                            if (fadeStep == 1 || fadeStep == 12) {
                                cameraX2 -= stepDx;
                                cameraY2 -= stepDy;
                            } else if (fadeStep == 4 || fadeStep == 15) {
                                cameraX2 += stepDx;
                                cameraY2 += stepDy;
                            }
                            fadeAlpha += 1;
                        }
                        cameraX = cameraX2;
                        cameraY = cameraY2;
                        break block;
                    
                    case 5: 
                        lineCount = 1;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 7: 
                        enemies[0].visible = 1;
                        enemies[0].direction = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 8: 
                        lineCount = 4;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 10: 
                        enemies[0].visible = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 16: 
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
            case 92: 
                switch (fadeStep) {
                    case 0: 
                        fading = 1;
                        fadeSpeed = 6;
                        fadeLevel = 255;
                        fadeStep += 1;
                        break block;
                    
                    case 1: 
                        if (fadeLevel > 0) {
                            fadeLevel -= 80;
                            break block;
                        }
                        // Actors are placed first, then every unit is hidden and only unit 0
                        // restored, all while fadeLevel is at 0.
                        placeActor(2, 0, 9, 3, 0);
                        placeActor(0, 0, 9, 4, 0);
                        for (int idx = 0; idx < spriteCount; idx++) {
                            units[idx].active = 0;
                            units[idx].visible = 0;
                        }
                        units[0].active = 1;
                        units[0].visible = 1;
                        fadeStep += 1;
                        break block;
                    
                    case 2: 
                        if (fadeLevel < 255) {
                            fadeLevel += 80;
                            break block;
                        }
                        fading = 0;
                        lineCount = 5;
                        restart = 1;
                        break block;
                    
                    case 4: 
                        lineCount = 12;
                        fading = 0;
                        // Battle values are set in one call: battleStep 1, battleFrame 2, active2
                        // 2, fadeAlpha 255, selectedRow 6 and actionSub 0. lineCount is set to 12
                        // here, but no startLevel is requested.
                        battleStep = 1;
                        battleFrame = 2;
                        active2 = 2;
                        fadeAlpha = 255;
                        selectedRow = 6;
                        actionSub = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 5: 
                        // setScreenSize(0) is called on every call while fadeStep is 5. This
                        // switch does not advance past it.
                        setScreenSize(0);
                        break block;
                    
                    case 6: 
                        fading = 1;
                        active2 = 0;
                        battleStep = 0;
                        // The battle flags are cleared and the level changed with enterLevel(119,
                        // 7, 8, 0, 0, 0). Actor (1, 0) is placed at (7, 7), and enemies 1 and 2
                        // are hidden before the slower fade-up.
                        enterLevel(119, 7, 8, 0, 0, 0);
                        placeActor(1, 0, 7, 7, 0);
                        cutsceneFlag = 0;
                        enemies[1].visible = 0;
                        enemies[2].visible = 0;
                        frameCounter = 10;
                        animTimer = 0;
                        fadeStep += 1;
                        break block;
                    
                    case 7: 
                        if (fadeLevel < 255) {
                            // This fade rises by 30 per call, slower than the others: 0, 30, …
                            // 240, then 270, clamped to 255. That is nine calls before the
                            // dialogue request.
                            fadeLevel += 30;
                            break block;
                        }
                        animFrame = 17;
                        lineCount = 4;
                        restart = 1;
                        break block;
                    
                    case 9: 
                        battleStep = 1;
                        battleFrame = 2;
                        fadeStep += 1;
                        break block;
                    
                    case 10: 
                        frameCounter = 12;
                        animTimer = 0;
                        lineCount = 6;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 12: 
                        frameCounter = 8;
                        animTimer = 0;
                        lineCount = 16;
                        moveState = 0;
                        restart = 1;
                        break block;
                    
                    case 14: 
                        if (fadeLevel > 0) {
                            // The closing fade drops by 20 per call. fadeLevel is then forced to
                            // 0, animTimer set to 3 and all sound stopped, and nextScreen 9 is set
                            // in the same call that ends the script.
                            fadeLevel -= 20;
                            break block;
                        }
                        fadeLevel = 0;
                        animTimer = 3;
                        SoundPlayer.stopAll();
                        nextScreen = 9;
                        nextStage = 1;
                        break block;
                    
                }
                break;
            
        }
        // startLevel runs once per call at most, after the step's other field changes, so it sees
        // the lineCount and moveState set just above.
        if (restart == 1) {
            startLevel();
        }
        // attackPower is refreshed from facing2 on every call, including calls where no step
        // matched.
        attackPower = facing2;
        // The clamp runs after the step, so an overshoot such as −65 or 320 is never left in
        // fadeLevel when fadeSpeed is 6 or 5.
        if (fadeSpeed != 2 && fadeSpeed != 4) {
            if (fadeLevel < 0) {
                fadeLevel = 0;
            }
            if (fadeLevel > 255) {
                fadeLevel = 255;
            }
        }
        if (nextStage == 1) {
            // Rewards from eventTable row 0 are applied only when baseStats[11] is 2 or 3. The
            // enemy spawn additionally needs field 2 to be 3 and field 3 to be below 11.
            if (baseStats[11] == 2 || baseStats[11] == 3) {
                if (eventTable[0][2] == 3 && eventTable[0][3] < 11) {
                    spawnEnemy(eventTable[0][3], eventTable[0][4], eventTable[0][5], 1);
                }
                if (eventTable[0][9] == 13) {
                    // Example of the cap: stats2[0] 70, level 40, stats2[1] 90, bonus 10 × 2 = 20
                    // and attackBonus 100. Since 110 ≥ 100, stats2[1] becomes 99. In any other
                    // case the full bonus is added without a limit.
                    if (stats2[0] == 70 && level < 77 && stats2[1] + eventTable[0][10] * eventTable[0][11] >= attackBonus) {
                        stats2[1] = attackBonus - 1;
                    } else {
                        stats2[1] += eventTable[0][10] * eventTable[0][11];
                    }
                }
                if (eventTable[0][12] == 14) {
                    stats2[11] += eventTable[0][13] * eventTable[0][14];
                }
                // lastArea is incremented first, and loadWineRecord receives the new value.
                int i = lastArea;
                lastArea = i + 1;
                loadWineRecord(0, 0, i + 1);
            }
            // screenId 23, nextState 1, and the ghost and battle fields cleared mark the switch
            // away from the finished scene.
            screenId = 23;
            nextState = 1;
            ghostState = 0;
            battleFrame = 0;
            battleStep = 0;
            // `level` is incremented before the reload calls, so loadLevelData, markRegions and
            // updateEnemyStates all act on the next scene. They run in that order, followed by
            // stopThread and stopping all sound.
            int i2 = level;
            level = i2 + 1;
            loadLevelData(0);
            markRegions();
            updateEnemyStates();
            stopThread();
            SoundPlayer.stopAll();
            // Every new level except 93 plays sound 9, calls loadName(0) and sets animationBlock
            // to 1 with ctr 0. Because `level` was already incremented, the level == 1 test means
            // scene 0 just finished, which gives actionFlag 5 rather than 4.
            if (level != 93) {
                sound.playSound(9, false);
                loadName(0);
                if (level == 1) {
                    actionFlag = 5;
                } else {
                    actionFlag = 4;
                }
                animationBlock = 1;
                ctr = 0;
            }
        }
    }
}
