/*
 * Runs one frame of play on the field map: runFrame first checks quest goals and map transitions,
 * and if none fires it updates timers, levelling, tile-based movement, roof hiding, casting, enemy
 * attacks and missiles. It then draws the map, HUD and any menu, and handles talking, pickups and
 * sound before presenting the frame. Nearly all state lives in fields shared with the helper
 * methods it calls, and the steps are tied together by 0/1 integer flags and a wrapping
 * frameCounter. Positions are kept both as tiles and as pixels, 20 pixels per tile. When a
 * transition fires, the frame skips updating and drawing and starts a fade, scene or mission
 * instead.
 */
package game;

import javax.microedition.lcdui.Image;

final class GameScreen extends ScreenPainter implements Runnable {
    private main midlet;
    private Thread gameThread;
    private int loadProgress;
    private int loadStage;
    private String messageText;
    private int menuIndex;
    private boolean paused;
    private byte keyState;
    private boolean soundOn;
    private int volume;
    private boolean vibrationOn;
    private byte difficulty;
    private boolean running;
    private Image offscreenImage;
    private int loadingCount;
    private Image[] tileSheets;
    private Image[] heroSheets;
    private Image[] npcSheets;
    private Image[] enemySheets;
    private Image[] effectSheets;
    private Image[] itemSheets;
    private Image[] skillSheets;
    private Image[] portraitSheets;
    private Image[] menuSheets;
    private Image[] fontSheets;
    private Image[] panelSheets;
    private Image backgroundImage;
    private Image[] weaponSheets;
    private Image[] objectSheets;
    private Image[] hudSheets;
    private long lastFrameTime;
    private int soundId;
    private int musicState;
    /**
     * Set to 1 when a sound is requested this frame, with the choice in soundId. Both are cleared
     * before each frame's update, so only a request made during the same frame gets played.
     */
    private int soundPending;
    private int menuCursor;
    private int menuPage;
    private int subMenuCursor;
    private String tipText;
    private int tipTimer;
    /**
     * Frame clock for every timer in runFrame. It counts up to 9999 and then restarts at 0, and it
     * advances only on frames with no active menu, so timed effects pause while a menu is open.
     */
    private int frameCounter;
    /**
     * Counts every call of runFrame, menu frames included, and restarts at 0 after reaching 9999.
     */
    private int tickCounter;
    /**
     * 1 while part of map layer 1 is cleared because the player stands under it. The cleared cells
     * are roofTileIndex and its right, lower and lower-right neighbours, and their old values are
     * held in savedRoofTiles.
     */
    private int roofHidden;
    private int[][] savedRoofTiles;
    private int roofTileIndex;
    /**
     * Set alongside a fade start: 12 after a map transition, 1 after an event reloads the map for
     * a scene or mission.
     */
    private int nextState;
    private int promptType;
    private int promptChoice;
    private int promptResult;
    private int promptTimer;
    /**
     * runFrame sets mode 1 at alpha 0 when a transition begins, and mode 2 at alpha 255 on every
     * frame while eventId is 37.
     */
    private int fadeMode;
    private int fadeAlpha;
    /**
     * While 1, quests and transitions are not checked, updateMission takes the place of the timer
     * and level-up step, and the top-right panel with panelText is drawn.
     */
    private int missionActive;
    private int missionType;
    private int missionPending;
    /**
     * While 1, quests and transitions are not checked, and updateScene takes the place of the
     * timer and level-up step; movement and drawing still run.
     */
    private int sceneActive;
    /**
     * Compared against the optional time windows stored in edgeExits and warpZones.
     */
    private int clockTime;
    private int sceneStep;
    /**
     * Read when an event starts a scene or mission: indices 5 to 8 hold the map, tile X, tile Y
     * and facing to load, and they are applied only when index 0 differs from index 5.
     */
    private int[] returnPoint;
    /**
     * Eleven quest rows. Index 1 above 0 means active, 2 is the quest kind, 3 onward hold the
     * kind's targets, 6 holds the counted progress of collection quests, and 22 is the completion
     * flag.
     */
    private int[][] quests;
    private int cameraLocked;
    private int cameraX;
    private int cameraY;
    private int eventId;
    /**
     * A nonzero value selects one of four fixed destinations. It is applied on the next
     * free-roaming frame in which no event, exit or warp zone fires, and is then cleared.
     */
    private int forcedWarp;
    private int dialogOpen;
    private int talkNpc;
    /**
     * Index of the NPC on the tile in front of the player, or -1. It is recomputed on every field
     * frame.
     */
    private int facingNpc;
    private int talkTargetId;
    /**
     * Slot of the active ground item on the player's tile, or -1 when there is none.
     */
    private int groundItemIndex;
    private int pickupRequested;
    /**
     * Set when checkMove reports 5 on a blocked step; triggerBumpEvent runs and the flag is
     * cleared at the end of the same frame.
     */
    private int bumpEvent;
    private int pauseMenuOpen;
    private int flashFade;
    private int flashActive;
    private int flashType;
    /**
     * A nonzero value shows a blinking banner whose text depends on whether the value is 1, 3 or
     * other; it clears about 10 frames after warningTime.
     */
    private int warningType;
    private int warningTime;
    /**
     * Set to the quest row plus one when a picked-up item matches an unfinished collection quest.
     */
    private int questItemNotice;
    /**
     * Tile layers indexed row * mapSize[0] + column. runFrame reads layer 3 to detect roof cells
     * and edits layer 1 to hide them.
     */
    private int[][] mapLayers;
    private int[] shakeOffset;
    private String panelText;
    private int pickupNotice;
    private int pickupTime;
    private int pickupFrame;
    /**
     * Border exits packed nine ints each: the direction that leaves the map, first and last tile
     * along that edge, target map, target tile X and Y, facing on arrival, and a clockTime window
     * in indices 7 and 8 that is ignored when index 8 is 0.
     */
    private int edgeExitCount;
    private int[] edgeExits;
    /**
     * Warp zones packed ten ints each: tile rectangle X1, X2, Y1, Y2, target map, target tile X
     * and Y, facing, and a clockTime window in indices 8 and 9 that is ignored when index 9 is 0.
     */
    private int warpZoneCount;
    private int[] warpZones;
    private int enemyCount;
    private Enemy[] enemies;
    private int missileCount;
    private Missile[] missiles;
    private int npcCount;
    /**
     * Eight ints per NPC, read at n << 3; the first two are the NPC's tile X and tile Y.
     */
    private int[] npcData;
    /**
     * Ten slots, all scanned on every frame for expiry and for the item under the player.
     */
    private GroundItem[] groundItems;
    /**
     * Forty enemy attack slots; each one's owner indexes enemies.
     */
    private Attack[] attacks;
    private int menuState;
    private int previousMenuState;
    private int[] screenSize;
    private int[] screenCenter;
    /**
     * Map width and height in tiles; the pixel bounds are these times 20.
     */
    private int[] mapSize;
    private int moving;
    private int keyHeld;
    private int keyReleased;
    private int menuActive;
    private int menuLayer;
    /**
     * 1 once a menu frame has been drawn over the field. While set, the map and HUD are not
     * redrawn, so the menu stays over the last field image; the flag is reset on every frame with
     * no menu.
     */
    private int menuDrawn;
    private int currentMap;
    private int leaderIndex;
    int heroIndex;
    /**
     * Pixel position. X is the tile centre, tileX * 20 + 10, and Y is the tile's bottom edge,
     * (tileY + 1) * 20; for example tile (3, 2) gives (70, 60).
     */
    private int playerX;
    private int playerY;
    private int tileX;
    private int tileY;
    /**
     * Index 0 is the level, 1 the experience, 2 the current HP and 3 the current MP, as runFrame's
     * level-up code uses them.
     */
    private int[] playerStats;
    private int maxHp;
    private int maxMp;
    private int expToNext;
    private int statPoints;
    /**
     * Five skill slots: [0] is the slot kind, [1] the skill id, and [2] a ready flag that is 0
     * while cooling down.
     */
    private int[][] skillSlots;
    /**
     * Per slot: [0] is the frame the cooldown started and [1] its length in frames.
     */
    private int[][] skillTimers;
    private int skillPoints;
    private int[][] inventory;
    private int levelUpNotice;
    private int levelUpTime;
    private int walkFrame;
    /**
     * 0 up, 1 down, 2 left, 3 right, matching how movement changes playerY and playerX.
     */
    private int direction;
    private int wantedDirection;
    /**
     * Pixels moved per frame: 10 normally, 20 under haste, 5 while slowed.
     */
    private int walkSpeed;
    /**
     * While nonzero, grid snapping and movement are skipped; enemy attacks only land while it is
     * below 3.
     */
    private int hurtState;
    private int hitDirection;
    private int[][] effectGrid;
    private int dimScreen;
    /**
     * Cast cooldown state: [1] is a countdown, [2] selects a group of skill ids, and [3] is a
     * phase that moves from 2 to 3 and then back to 0 when all four ints are cleared.
     */
    private int[] castState;
    private int casting;
    private int castStep;
    private int castSkill;
    private int castSlot;
    private int shieldActive;
    private int[][] shieldParams;
    private int[] shieldStart;
    private int hasteActive;
    private int hasteDuration;
    private int hasteStart;
    /**
     * Four HUD animations: [5] flags one as running and [4] is its frame, which stops after
     * reaching 2.
     */
    private int[][] hudAnimations;
    private int shakeLevel;
    /**
     * -1 while idle. A shake runs only when set to 0 elsewhere, and runFrame then steps it to 3.
     */
    private int shakeStep;
    private int slowed;
    private int slowPower;
    private int slowRate;
    private int slowStart;
    private int slowLastHit;
    private int slowDuration;
    private int noticeTime;
    private int noticeActive;
    /**
     * -1 means no tutorial is drawn.
     */
    private int tutorialId;

    /**
     * result stays 0 when play continues. It becomes 1 when the player left the map through a
     * border exit, a warp zone or a forced warp, or otherwise holds checkEventTriggers' return.
     * Any nonzero value skips updating and drawing and is handled at the end.
     */
    private void runFrame() {
        int result = 0;
        int choiceMenu = 0;
        // Base top of the menu windows, half the screen height less 57, so 103 on a 320-pixel
        // screen. Choice menus lift it by another 23.
        int menuY = screenSize[1] / 2 - 57;
        if (eventId == 37) {
            fadeMode = 2;
            fadeAlpha = 255;
        }
        // Only free-roaming frames look for quest progress and map changes; with a menu, scene or
        // mission running, result stays 0.
        if (menuActive == 0 && sceneActive == 0 && missionActive == 0) {
            // quest progress checks
            for (int q = 0; q < 11; q++) {
                // Only active quests are checked; the progress rules depend on the kind in index
                // 2.
                if (quests[q][1] > 0) {
                    switch (quests[q][2]) {
                        // Collection quest: index 3 is the item kind, 4 its variant, and 5 the
                        // required amount.
                        case 3:
                            {
                                int slot;
                                // findInventoryItem gives the inventory slot holding the target,
                                // or -1 when the item is not carried.
                                if ((slot = findInventoryItem(quests[q][3], quests[q][4])) > -1) {
                                    // Kinds 2 to 5 count as one whenever held; other kinds count
                                    // the stack in inventory[slot][4]. For example, 3 held against
                                    // a target of 5 leaves index 22 at 0.
                                    if (quests[q][3] > 1 && quests[q][3] < 6) {
                                        quests[q][6] = 1;
                                    } else {
                                        quests[q][6] = inventory[slot][4];
                                    }
                                    if (quests[q][6] >= quests[q][5]) {
                                        quests[q][22] = 1;
                                        break;
                                    }
                                    quests[q][22] = 0;
                                    break;
                                }
                                // The item is no longer held. If the quest had been marked
                                // complete, the flag is withdrawn and the log and markers are
                                // rebuilt once; either way progress drops to 0.
                                if (quests[q][22] == 1) {
                                    quests[q][22] = 0;
                                    updateQuestLog();
                                    refreshQuestMarkers();
                                } else {
                                    quests[q][22] = 0;
                                }
                                quests[q][6] = 0;
                                break;
                            }
                        case 4:
                            // Talk quest: it completes while the player talks on map index 3 and
                            // talkTargetId equals index 4.
                            if (quests[q][3] == currentMap && talkNpc > -1 && talkTargetId == quests[q][4]) {
                                quests[q][22] = 1;
                            }
                            break;
                        case 6:
                            // Area quest: indices 4 to 7 give an inclusive tile rectangle. The log
                            // and markers are rebuilt on every frame the player stays inside,
                            // because the flag is not checked first.
                            if (currentMap == quests[q][3] && quests[q][4] <= tileX && tileX <= quests[q][6]
                                    && quests[q][5] <= tileY && tileY <= quests[q][7]) {
                                quests[q][22] = 1;
                                updateQuestLog();
                                refreshQuestMarkers();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Scripted event triggers come first; a nonzero return takes precedence over exits and
            // warp zones.
            if ((result = checkEventTriggers()) == 0) {
                // exits on the map border, each 9 values long
                int exit = 0;
                int found = 0;
                // Exits are only scanned while the player stands on the outermost row or column.
                if (tileX == 0 || tileY == 0 || tileX == mapSize[0] - 1 || tileY == mapSize[1] - 1) {
                    while (found == 0 && exit < edgeExitCount) {
                        // An exit whose index 8 is nonzero is skipped unless clockTime lies
                        // strictly between indices 7 and 8; a window of 6 to 18 opens it for 7
                        // through 17.
                        if (edgeExits[exit * 9 + 8] != 0
                                && (edgeExits[exit * 9 + 7] >= clockTime || edgeExits[exit * 9 + 8] <= clockTime)) {
                            exit++;
                            continue;
                        }
                        // The player must be walking in the exit's own direction during this
                        // frame.
                        if (direction == edgeExits[exit * 9] && moving == 1) {
                            // Up and down exits sit on row direction * (height - 1), which is row
                            // 0 for up and the last row for down. The column must also lie within
                            // indices 1 and 2.
                            if (direction < 2) {
                                if (tileX >= edgeExits[exit * 9 + 1] && tileX <= edgeExits[exit * 9 + 2]
                                        && tileY == direction * (mapSize[1] - 1)) {
                                    // Continuing with found set ends the loop while exit still
                                    // points at the matching record.
                                    found = 1;
                                    continue;
                                }
                                exit++;
                                continue;
                            }
                            // Left and right exits sit on column (direction - 2) * (width - 1),
                            // which is 0 for left and the last column for right.
                            if (tileY >= edgeExits[exit * 9 + 1] && tileY <= edgeExits[exit * 9 + 2]
                                    && tileX == (direction - 2) * (mapSize[0] - 1)) {
                                found = 1;
                                continue;
                            }
                            exit++;
                            continue;
                        }
                        exit++;
                    }
                }
                // Arrival places the player at the target tile's centre and bottom edge; tile (4,
                // 7) gives pixels (90, 160).
                if (found == 1) {
                    currentMap = edgeExits[exit * 9 + 3];
                    tileX = edgeExits[exit * 9 + 4];
                    tileY = edgeExits[exit * 9 + 5];
                    wantedDirection = direction = edgeExits[exit * 9 + 6];
                    playerX = tileX * 20 + 10;
                    playerY = (tileY + 1) * 20;
                }
                // found is 0 or 1, so exits can only report 1, a map change.
                result = found;
            }
            if (result == 0) {
                // warp zones inside the map, each 10 values long
                int warped = 0;
                int zone = 0;
                // Only reached when neither an event nor an exit fired; the first zone containing
                // the player's tile wins.
                while (warped == 0 && zone < warpZoneCount) {
                    // A zone with a nonzero index 9 is active from clockTime index 8 up to but not
                    // including index 9; 20 to 30 allows 20 through 29.
                    if (warpZones[zone * 10 + 9] != 0
                            && (clockTime < warpZones[zone * 10 + 8] || clockTime >= warpZones[zone * 10 + 9])) {
                        zone++;
                        continue;
                    }
                    if (warpZones[zone * 10] <= tileX && tileX <= warpZones[zone * 10 + 1]
                            && warpZones[zone * 10 + 2] <= tileY && tileY <= warpZones[zone * 10 + 3]) {
                        warped = 1;
                        continue;
                    }
                    zone++;
                }
                if (warped == 1) {
                    // A zone that targets the current map moves the player but resets warped to 0.
                    // No fade or reload follows, and the frame continues as normal play.
                    if (currentMap == warpZones[zone * 10 + 4]) {
                        warped = 0;
                    }
                    currentMap = warpZones[zone * 10 + 4];
                    tileX = warpZones[zone * 10 + 5];
                    tileY = warpZones[zone * 10 + 6];
                    wantedDirection = direction = warpZones[zone * 10 + 7];
                    playerX = tileX * 20 + 10;
                    playerY = (tileY + 1) * 20;
                }
                result = warped;
            }
            // A pending forced warp only runs on a frame when nothing else moved the player.
            if (result == 0 && forcedWarp != 0) {
                // Cases 1 and 2 arrive on row 1 facing down, and cases 3 and 4 on row 28 facing
                // up. Any other nonzero value keeps the current tile but still reports a
                // transition.
                switch (forcedWarp) {
                    case 1:
                        currentMap = 3;
                        tileX = 9;
                        tileY = 1;
                        direction = 1;
                        wantedDirection = 1;
                        break;
                    case 2:
                        currentMap = 4;
                        tileX = 17;
                        tileY = 1;
                        direction = 1;
                        wantedDirection = 1;
                        break;
                    case 3:
                        currentMap = 5;
                        tileX = 15;
                        tileY = 28;
                        direction = 0;
                        wantedDirection = 0;
                        break;
                    case 4:
                        currentMap = 6;
                        tileX = 15;
                        tileY = 28;
                        direction = 0;
                        wantedDirection = 0;
                        break;
                    default:
                        break;
                }
                playerX = tileX * 20 + 10;
                playerY = (tileY + 1) * 20;
                forcedWarp = 0;
                result = 1;
            }
        }
        // The sound request is rebuilt on every frame; later steps fill it in only when nothing
        // earlier in the frame claimed it.
        soundPending = 0;
        soundId = 0;
        if (result == 0) {
            if (menuActive == 0) {
                // A scene replaces the timer, cooldown and level-up step; movement, attacks and
                // drawing below still run.
                if (sceneActive == 1) {
                    updateScene();
                } else if (missionActive != 1) {
                    // Cooldown: a not-ready slot of kind 7 becomes ready once more than
                    // skillTimers[s][1] frames have passed. A difference taken across the
                    // counter's restart is corrected by adding 9999, so start 9990 and now 5 gives
                    // 5 - 9990 + 9999 = 14.
                    for (int s = 0; s < 5; s++) {
                        if (skillSlots[s][0] == 7 && skillSlots[s][2] == 0) {
                            int elapsed;
                            if ((elapsed = frameCounter - skillTimers[s][0]) < 0) {
                                elapsed += 9999;
                            }
                            if (skillTimers[s][1] < elapsed) {
                                skillSlots[s][2] = 1;
                            }
                        }
                    }
                    // Running HUD animations advance one frame per frame and stop after reaching
                    // frame 2.
                    for (int n = 0; n < 4; n++) {
                        if (hudAnimations[n][5] == 1) {
                            if (hudAnimations[n][4] < 2) {
                                hudAnimations[n][4]++;
                            } else {
                                hudAnimations[n][5] = 0;
                            }
                        }
                    }
                    // timed effects; the frame counter wraps at 9999
                    if (hasteActive == 1) {
                        int elapsed;
                        if ((elapsed = frameCounter - hasteStart) < 0) {
                            elapsed += 9999;
                        }
                        // When haste runs out, speed returns to 10 and the slot in castSlot starts
                        // its cooldown from this frame.
                        if (hasteDuration <= elapsed) {
                            hasteActive = 0;
                            walkSpeed = 10;
                            skillSlots[castSlot][2] = 0;
                            skillTimers[castSlot][0] = frameCounter;
                        }
                    }
                    // The level-up notice lasts from levelUpTime until 10 frames have passed; the
                    // notices below clear once more than their limit has passed.
                    if (levelUpNotice >= 1) {
                        int elapsed;
                        if ((elapsed = frameCounter - levelUpTime) < 0) {
                            elapsed += 9999;
                        }
                        if (elapsed >= 10) {
                            levelUpNotice = 0;
                        }
                    }
                    if (noticeActive == 1) {
                        int elapsed;
                        if ((elapsed = frameCounter - noticeTime) < 0) {
                            elapsed += 9999;
                        }
                        if (elapsed > 10) {
                            noticeActive = 0;
                        }
                    }
                    if (warningType > 0) {
                        int elapsed;
                        if ((elapsed = frameCounter - warningTime) < 0) {
                            elapsed += 9999;
                        }
                        if (elapsed > 10) {
                            warningType = 0;
                        }
                    }
                    // After 5 frames the pickup notice steps pickupFrame up once per frame to 5,
                    // then clears itself.
                    if (pickupNotice > 0) {
                        int elapsed;
                        if ((elapsed = frameCounter - pickupTime) < 0) {
                            elapsed += 9999;
                        }
                        if (elapsed > 5) {
                            if (pickupFrame < 5) {
                                pickupFrame++;
                            } else {
                                pickupNotice = 0;
                            }
                        }
                    }
                    // Dropped items that are not permanent are flagged to blink on the frame their
                    // age equals 300, and are removed once it exceeds 310.
                    for (int n = 0; n < 10; n++) {
                        if (groundItems[n].active == 1 && groundItems[n].permanent == 0) {
                            int elapsed;
                            if ((elapsed = frameCounter - groundItems[n].dropTime) < 0) {
                                elapsed += 9999;
                            }
                            if (elapsed == 300) {
                                groundItems[n].blinking = 1;
                            }
                            if (elapsed > 310) {
                                groundItems[n].active = 0;
                            }
                        }
                    }
                    // The shield lasts shieldParams[0][2] frames from shieldStart[0].
                    if (shieldActive == 1) {
                        int elapsed;
                        if ((elapsed = frameCounter - shieldStart[0]) < 0) {
                            elapsed += 9999;
                        }
                        if (elapsed >= shieldParams[0][2]) {
                            shieldActive = 0;
                        }
                    }
                    // The slow is timed from the latest slowing hit, not from its start, so
                    // repeated hits keep it going. On expiry the speed goes back to 20 or 10 and
                    // the player snaps to the current tile.
                    if (slowed == 1) {
                        int elapsed;
                        if ((elapsed = frameCounter - slowLastHit) < 0) {
                            elapsed += 9999;
                        }
                        if (elapsed > slowDuration) {
                            slowed = 0;
                            dimScreen = 0;
                            if (hasteActive == 1) {
                                walkSpeed = 20;
                            } else {
                                walkSpeed = 10;
                            }
                            playerX = tileX * 20 + 10;
                            playerY = (tileY + 1) * 20;
                        }
                    }
                    // level up
                    if (playerStats[1] >= expToNext && levelUpNotice != 1) {
                        // At most one level is gained per frame, and the levelUpNotice test holds
                        // any further level-up until the notice clears 10 frames later. Each level
                        // gives 4 stat points, and every third level gives a skill point.
                        playerStats[0]++;
                        statPoints += 4;
                        if (playerStats[0] % 3 == 0) {
                            skillPoints++;
                        }
                        levelUpTime = frameCounter;
                        levelUpNotice = 1;
                        int nextExp;
                        // Levels 1 to 5 use fixed thresholds of 8, 16, 32, 42 and 50 experience.
                        switch (playerStats[0]) {
                            case 1:
                                nextExp = 8;
                                break;
                            case 2:
                                nextExp = 16;
                                break;
                            case 3:
                                nextExp = 32;
                                break;
                            case 4:
                                nextExp = 42;
                                break;
                            case 5:
                                nextExp = 50;
                                break;
                            default:
                                // Later levels add (level - 3) * 10 to the previous threshold;
                                // reaching level 6 after a threshold of 50 gives 3 * 10 + 50 = 80.
                                nextExp = (playerStats[0] - 3) * 10 + expToNext;
                                break;
                        }
                        // Surplus experience carries over; 20 experience against a threshold of 16
                        // leaves 4.
                        playerStats[1] -= expToNext;
                        expToNext = nextExp;
                        // Stats and skills are recomputed before HP and MP are refilled, so the
                        // refill uses the new maxima.
                        recalcStats(heroIndex);
                        recalcSkills(heroIndex);
                        refreshStatus(1);
                        playerStats[2] = maxHp;
                        playerStats[3] = maxMp;
                        soundPending = 1;
                        soundId = 7;
                    }
                } else {
                    // During a mission, updateMission takes the place of the timers and levelling
                    // above.
                    updateMission();
                }
                // player movement
                int canMove = 0;
                int stepped = 0;
                int aligned = 0;
                // Snaps a position that is off the current speed's grid back to the tile. At
                // speeds 10 and 5, playerX must divide evenly; at 20 it must leave remainder 10,
                // as a centre such as 70 does. playerY, a bottom edge, is always a multiple of 20
                // once on the grid.
                if (hurtState == 0) {
                    if (walkSpeed < 20) {
                        if (playerX % walkSpeed != 0) {
                            playerX = tileX * 20 + 10;
                        }
                    } else if (playerX % walkSpeed != 10) {
                        playerX = tileX * 20 + 10;
                    }
                    if (playerY % walkSpeed != 0) {
                        playerY = (tileY + 1) * 20;
                    }
                }
                // Movement only happens while a direction key keeps moving at 1 and the player is
                // not hurt.
                if (moving == 1 && hurtState == 0) {
                    int blocked;
                    if (direction == wantedDirection) {
                        // checkMove gives 1 for a free step; any other nonzero value blocks it,
                        // and 0 makes the code below try to slide sideways.
                        if ((blocked = checkMove(tileX, tileY, playerX, playerY, wantedDirection, walkSpeed, 0, 0)) != 0) {
                            if (blocked == 1) {
                                canMove = 1;
                            } else {
                                canMove = 0;
                            }
                        } else if (wantedDirection < 2) {
                            int leftFree = checkMove(tileX, tileY, playerX, playerY, 2, 20, 0, 0);
                            int rightFree = checkMove(tileX, tileY, playerX, playerY, 3, 20, 0, 0);
                            if (leftFree == 1 && rightFree == 0) {
                                direction = 2;
                                canMove = 1;
                            } else if (leftFree == 0 && rightFree == 1) {
                                direction = 3;
                                canMove = 1;
                            } else if (leftFree == 1 && rightFree == 1) {
                                // When both sides are free, the side of the tile centre decides;
                                // playerX 65 leaves 5, so the player slides left.
                                if (playerX % 20 < 10) {
                                    direction = 2;
                                } else {
                                    direction = 3;
                                }
                                canMove = 1;
                            } else if (leftFree == 0 && rightFree == 0) {
                                canMove = 0;
                            }
                        } else {
                            int upFree = checkMove(tileX, tileY, playerX, playerY, 0, 20, 0, 0);
                            int downFree = checkMove(tileX, tileY, playerX, playerY, 1, 20, 0, 0);
                            if (upFree == 1 && downFree == 0) {
                                direction = 0;
                                canMove = 1;
                            } else if (upFree == 0 && downFree == 1) {
                                direction = 1;
                                canMove = 1;
                            } else if (upFree == 1 && downFree == 1) {
                                // When both are free, the position within the tile decides; a
                                // remainder below 10 slides up.
                                if (playerY % 20 < 10) {
                                    direction = 0;
                                } else {
                                    direction = 1;
                                }
                                canMove = 1;
                            } else if (upFree == 0 && downFree == 0) {
                                canMove = 0;
                            }
                        }
                    } else {
                        if (direction < 2) {
                            if (playerY % 20 == 0) {
                                aligned = 1;
                            }
                        } else if (playerX % 20 == 10) {
                            aligned = 1;
                        }
                        if (aligned == 1 && checkMove(tileX, tileY, playerX, playerY, wantedDirection, walkSpeed, 0, 0) == 1) {
                            direction = wantedDirection;
                        }
                        // After any turn, the step in the current direction decides whether the
                        // player moves on this frame.
                        if ((blocked = checkMove(tileX, tileY, playerX, playerY, direction, walkSpeed, 0, 0)) == 1) {
                            canMove = 1;
                        } else {
                            canMove = 0;
                        }
                    }
                    // Each step is clamped to the map's pixel bounds of 0 to size * 20. stepped is
                    // set even at the bound, so the walk animation keeps running.
                    if (canMove == 1) {
                        if (direction == 0) {
                            if (playerY > 0) {
                                if (playerY - walkSpeed > 0) {
                                    playerY -= walkSpeed;
                                } else {
                                    playerY = 0;
                                }
                            }
                            stepped = 1;
                        } else if (direction == 1) {
                            if (playerY < mapSize[1] * 20) {
                                if (playerY + walkSpeed < mapSize[1] * 20) {
                                    playerY += walkSpeed;
                                } else {
                                    playerY = mapSize[1] * 20;
                                }
                            }
                            stepped = 1;
                        } else if (direction == 2) {
                            if (playerX > 0) {
                                if (playerX - walkSpeed > 0) {
                                    playerX -= walkSpeed;
                                } else {
                                    playerX = 0;
                                }
                            }
                            stepped = 1;
                        } else if (direction == 3) {
                            if (playerX < mapSize[0] * 20) {
                                if (playerX + walkSpeed < mapSize[0] * 20) {
                                    playerX += walkSpeed;
                                } else {
                                    playerX = mapSize[0] * 20;
                                }
                            }
                            stepped = 1;
                        }
                    } else {
                        // A blocked step stops the player and cancels the pending turn; a
                        // checkMove result of 5 also queues a bump event.
                        wantedDirection = direction;
                        moving = 0;
                        if (blocked == 5) {
                            bumpEvent = 1;
                        }
                    }
                }
                // hide the roof tiles above the player while under them
                if (tileY > 1) {
                    // Requires tileY > 1 so that row tileY - 2 exists. Only the layer 3 value,
                    // taken mod 20, of the tile just above the player is read: 1 or 2 starts
                    // hiding, and 0 restores.
                    int roofTile = mapLayers[3][(tileY - 1) * mapSize[0] + tileX] % 20;
                    if (roofHidden == 0) {
                        if (roofTile > 0 && roofTile < 3) {
                            // The section starts one row above that tile, shifted one column left
                            // when the left neighbour also reads 1. With width 30 and the player
                            // at (5, 4), the tile read is index 95 and the section starts at 64 or
                            // 65.
                            if (mapLayers[3][(tileY - 1) * mapSize[0] + tileX - 1] % 20 == 1) {
                                roofTileIndex = (tileY - 2) * mapSize[0] + tileX - 1;
                            } else {
                                roofTileIndex = (tileY - 2) * mapSize[0] + tileX;
                            }
                            savedRoofTiles[0][0] = mapLayers[1][roofTileIndex];
                            savedRoofTiles[0][1] = mapLayers[1][roofTileIndex + 1];
                            savedRoofTiles[1][0] = mapLayers[1][roofTileIndex + mapSize[0]];
                            savedRoofTiles[1][1] = mapLayers[1][roofTileIndex + 1 + mapSize[0]];
                            // Value 1 clears the whole 2x2 section; value 2 clears only its left
                            // column. All four cells are saved either way, so the restore writes
                            // back the same values.
                            if (roofTile == 1) {
                                mapLayers[1][roofTileIndex + 1] = 0;
                                mapLayers[1][roofTileIndex + 1 + mapSize[0]] = 0;
                            }
                            mapLayers[1][roofTileIndex] = 0;
                            mapLayers[1][roofTileIndex + mapSize[0]] = 0;
                            roofHidden = 1;
                            // The roof sound only plays if nothing earlier this frame, such as a
                            // level-up, already asked for one.
                            if (soundPending == 0) {
                                soundPending = 1;
                                soundId = 8;
                            }
                        }
                    } else if (roofHidden == 1 && roofTile == 0) {
                        roofHidden = 0;
                        mapLayers[1][roofTileIndex] = savedRoofTiles[0][0];
                        mapLayers[1][roofTileIndex + 1] = savedRoofTiles[0][1];
                        mapLayers[1][roofTileIndex + mapSize[0]] = savedRoofTiles[1][0];
                        mapLayers[1][roofTileIndex + 1 + mapSize[0]] = savedRoofTiles[1][1];
                    }
                }
                // While the camera is locked, the last cameraX and cameraY are kept and scrolled
                // to on every frame.
                if (cameraLocked == 0) {
                    cameraX = playerX;
                    cameraY = playerY;
                }
                scrollCamera(cameraX, cameraY);
                int itemIndex;
                // Only item kinds below 13 count, and the first matching slot of the ten wins.
                for (itemIndex = 0; itemIndex < 10; itemIndex++) {
                    if (groundItems[itemIndex].active == 1 && groundItems[itemIndex].kind < 13
                            && groundItems[itemIndex].tileX == tileX && groundItems[itemIndex].tileY == tileY) {
                        groundItemIndex = itemIndex;
                        break;
                    }
                }
                // With no item underfoot the index is cleared, unless checkMove reports 4 for the
                // facing step, which keeps the previous index.
                if (itemIndex == 10 && checkMove(tileX, tileY, playerX, playerY, direction, walkSpeed, 0, 0) != 4) {
                    groundItemIndex = -1;
                }
                // The walk animation cycles frames 0 to 3 while stepping and rests at 0 otherwise.
                if (stepped == 1) {
                    if (walkFrame < 3) {
                        walkFrame++;
                    } else {
                        walkFrame = 0;
                    }
                } else {
                    walkFrame = 0;
                }
                // Outside scenes, releasing every key stops the player at the end of this frame's
                // step.
                if (keyReleased == 1 && keyHeld == 0 && sceneActive == 0) {
                    moving = 0;
                }
                updateMapObjects();
                // The normal attack only updates when no skill is being cast; otherwise the
                // selected cast routine advances one step.
                if (casting == 0) {
                    updateAttack();
                } else {
                    int castDone = 0;
                    // The effect grid is cleared only on a cast's first step, so later steps build
                    // on what earlier steps left in it.
                    if (castStep == 0) {
                        for (int row = 0; row < 5; row++) {
                            for (int col = 0; col < 4; col++) {
                                effectGrid[row][col] = 0;
                            }
                        }
                    }
                    // Each routine returns 1 once the cast has finished; skills 0 and 3 share
                    // castStrike.
                    switch (castSkill) {
                        case 0:
                            castDone = castStrike();
                            break;
                        case 1:
                            castDone = castFlame();
                            break;
                        case 2:
                            castDone = castFrost();
                            break;
                        case 3:
                            castDone = castStrike();
                            break;
                        case 4:
                            castDone = castThunder();
                            break;
                        case 5:
                            castDone = castHeal();
                            break;
                        case 6:
                            castDone = castGuard();
                            break;
                        case 7:
                            castDone = castHaste();
                            break;
                        case 8:
                            castDone = castSummon();
                            break;
                        case 9:
                            castDone = castFinisher();
                            break;
                        default:
                            break;
                    }
                    // A finished cast puts its slot on cooldown from this frame. castState is
                    // cleared here only if it already reached phase 3.
                    if (castDone == 1) {
                        castSkill = 0;
                        skillSlots[castSlot][2] = 0;
                        skillTimers[castSlot][0] = frameCounter;
                        if (castState[3] == 3) {
                            castState[0] = 0;
                            castState[1] = 0;
                            castState[2] = 0;
                            castState[3] = 0;
                        }
                    }
                }
                // Enemy attacks are only processed while the map has enemies.
                if (enemyCount > 0) {
                    updateEnemies();
                    // The box is reused for every attack: pixel X and Y, then tile X and Y.
                    int[] box = new int[4];
                    for (int n = 0; n < 40; n++) {
                        int slowHit = 0;
                        if (attacks[n].active == 1) {
                            if (attacks[n].moving == 1) {
                                box[0] = attacks[n].x;
                                box[1] = attacks[n].y;
                                box[2] = attacks[n].tileX;
                                box[3] = attacks[n].tileY;
                                int hit;
                                // A checkHit result of 2 counts as a hit on the player, 1, 3 and 4
                                // let the attack advance one tile, and 0 or anything above 4
                                // removes it.
                                if ((hit = checkHit(20, box, attacks[n].direction, 91, 99)) != 0 && hit <= 4) {
                                    if (hit == 2) {
                                        // A shield, or hurtState of 3 or more, absorbs the hit,
                                        // but the attack is removed either way. A landed hit puts
                                        // the owner on its full attackInterval cooldown.
                                        if (shieldActive == 0 && hurtState < 3) {
                                            enemies[attacks[n].owner].hitPlayer = 1;
                                            enemies[attacks[n].owner].attackCooldown = enemies[attacks[n].owner].attackInterval;
                                            hitDirection = attacks[n].direction;
                                            // For a slowing attack, the owner records this attack
                                            // slot in lastAttack.
                                            if (attacks[n].slows == 1) {
                                                slowHit = 1;
                                                enemies[attacks[n].owner].lastAttack = n;
                                            }
                                        }
                                        attacks[n].active = 0;
                                    } else {
                                        // A travelling attack advances 20 pixels, one tile, per
                                        // frame.
                                        switch (attacks[n].direction) {
                                            case 0:
                                                attacks[n].y -= 20;
                                                attacks[n].tileY--;
                                                break;
                                            case 1:
                                                attacks[n].y += 20;
                                                attacks[n].tileY++;
                                                break;
                                            case 2:
                                                attacks[n].x -= 20;
                                                attacks[n].tileX--;
                                                break;
                                            case 3:
                                                attacks[n].x += 20;
                                                attacks[n].tileX++;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    attacks[n].active = 0;
                                }
                            } else if (attacks[n].moving == 0) {
                                int elapsed;
                                if ((elapsed = frameCounter - attacks[n].startTime) < 0) {
                                    elapsed += 9999;
                                }
                                if (elapsed >= attacks[n].duration) {
                                    attacks[n].active = 0;
                                    enemies[attacks[n].owner].slowing = 0;
                                } else if (distance(attacks[n].x, playerX) <= 30 && distance(attacks[n].y, playerY) <= 30
                                        && shieldActive == 0 && hurtState < 3) {
                                    if (elapsed == 0) {
                                        enemies[attacks[n].owner].hitPlayer = 1;
                                        enemies[attacks[n].owner].attackCooldown = enemies[attacks[n].owner].attackInterval;
                                        hitDirection = attacks[n].direction;
                                    }
                                    if (attacks[n].slows == 1) {
                                        slowHit = 1;
                                    }
                                }
                            }
                            // The first slowing hit records the start, power and rate from the
                            // owner. Every hit refreshes lastHit and the duration, so the slow
                            // lasts slowTime frames after the latest hit.
                            if (slowHit == 1) {
                                if (slowed == 0) {
                                    slowStart = frameCounter;
                                    slowPower = enemies[attacks[n].owner].slowPower;
                                    slowRate = enemies[attacks[n].owner].slowRate;
                                    slowed = 1;
                                }
                                enemies[attacks[n].owner].slowing = 1;
                                slowLastHit = frameCounter;
                                slowDuration = enemies[attacks[n].owner].slowTime;
                                walkSpeed = 5;
                            }
                        }
                    }
                    // Enemies move through a separate routine while the player is casting.
                    if (casting == 0) {
                        moveEnemies();
                    } else {
                        moveEnemiesWhileCasting();
                    }
                }
                // Active missiles that are travelling move 10 pixels per frame in their direction.
                if (missileCount > 0) {
                    for (int n = 0; n < missileCount; n++) {
                        if (missiles[n].active == 1) {
                            if (missiles[n].moving == 1) {
                                switch (missiles[n].direction) {
                                    case 0:
                                        missiles[n].y -= 10;
                                        break;
                                    case 1:
                                        missiles[n].y += 10;
                                        break;
                                    case 2:
                                        missiles[n].x -= 10;
                                        break;
                                    case 3:
                                        missiles[n].x += 10;
                                        break;
                                    default:
                                        break;
                                }
                                // Animated missiles cycle frames 0 to 3.
                                if (missiles[n].animated == 1) {
                                    if (missiles[n].frame < 3) {
                                        missiles[n].frame++;
                                    } else {
                                        missiles[n].frame = 0;
                                    }
                                }
                                // A Y on a multiple of 20 is the bottom edge of the tile above, so
                                // y = 60 gives tile 2 while y = 65 gives tile 3, matching the
                                // playerY convention.
                                missiles[n].tileX = missiles[n].x / 20;
                                if (missiles[n].y % 20 == 0) {
                                    missiles[n].tileY = missiles[n].y / 20 - 1;
                                } else {
                                    missiles[n].tileY = missiles[n].y / 20;
                                }
                            } else if (missiles[n].state > 3 && missiles[n].state < 35) {
                                if (missiles[n].state < 35) {
                                    missiles[n].state++;
                                } else {
                                    missiles[n].state = 0;
                                }
                            } else if (missiles[n].state >= 36) {
                                if (missiles[n].state < 40) {
                                    missiles[n].state++;
                                } else {
                                    missiles[n].state = 0;
                                }
                            }
                        }
                    }
                }
                // find the NPC standing on the tile in front of the player
                int frontY = 0;
                int frontX = 0;
                int hasFront = 1;
                // Facing up or down only has a front tile when the player is centred on a column;
                // facing sideways always takes the neighbouring column in the same row.
                if (direction < 2) {
                    if (playerX % 20 == 10) {
                        if (direction == 0) {
                            frontY = tileY - 1;
                        } else {
                            frontY = tileY + 1;
                        }
                        frontX = tileX;
                    } else {
                        hasFront = 0;
                    }
                } else if (direction == 2) {
                    frontY = tileY;
                    frontX = tileX - 1;
                } else if (direction == 3) {
                    frontY = tileY;
                    frontX = tileX + 1;
                }
                facingNpc = -1;
                if (hasFront == 1) {
                    int found = 0;
                    for (int n = 0; n < npcCount && found == 0; n++) {
                        // NPC n's tile sits at npcData[8n] and [8n + 1], so NPC 2 is read from
                        // indices 16 and 17. The first match wins.
                        if (frontY == npcData[(n << 3) + 1] && frontX == npcData[n << 3]) {
                            facingNpc = n;
                            found = 1;
                        }
                    }
                }
            }
            // Only shake level 1 is handled. From shakeStep 0 the offset goes to (5, -5), then (0,
            // 0), then (5, -5); at step 3 it resets to (0, 0) and the step returns to -1.
            if (shakeLevel == 1) {
                if (shakeStep >= 0 && shakeStep < 3) {
                    shakeStep++;
                    if (shakeOffset[0] != 0) {
                        shakeOffset[0] = 0;
                        shakeOffset[1] = 0;
                    } else {
                        // With level 1 the shifted term (shakeLevel - 1) << 1 is 0, giving offsets
                        // of 5 and -5.
                        shakeOffset[0] = 5 + (shakeLevel - 1 << 1);
                        shakeOffset[1] = -5 + (shakeLevel - 1 << 1);
                    }
                } else {
                    shakeStep = -1;
                    shakeOffset[0] = 0;
                    shakeOffset[1] = 0;
                }
            } else {
                shakeStep = -1;
            }
            // The field is fully redrawn only when no menu frame is still on screen: clear, map,
            // cast effect, HUD, then overlays.
            if (menuDrawn == 0) {
                fillRect(0, 0, screenSize[0], screenSize[1], 0);
                drawMap();
                if (dimScreen == 1) {
                    setAlpha(100);
                    setAlpha(255);
                }
                if (casting == 1) {
                    drawCastEffect();
                }
                drawHud();
                // The warning banner's text shows on 3 of every 4 frames, which makes it blink.
                if (warningType > 0) {
                    setAlpha(150);
                    drawBox(0, 21, screenSize[0], 31, 16767232);
                    fillRect(0, 22, screenSize[0], 30, 12456960);
                    setAlpha(255);
                    if (frameCounter % 4 < 3) {
                        String text;
                        // The message is chosen by warningType: 1, 3, or any other positive value.
                        if (warningType == 1) {
                            text = "\u6cd5\u529b\u4e0d\u8db3\uff01";
                        } else if (warningType == 3) {
                            text = "\u5305\u88f9\u7a7a\u95f4\u4e0d\u8db3";
                        } else {
                            text = "\u5df2\u8d85\u8fc7\u6700\u5927\u503c";
                        }
                        drawString(text, screenCenter[0], 30, 16776960, 1);
                    }
                }
                // Icons for unspent stat and skill points blink on 2 of every 4 frames, cut from
                // columns 0 and 9 of hudSheets[6].
                if (dialogOpen == 0 && sceneActive == 0) {
                    if (statPoints > 0 && frameCounter % 4 < 2) {
                        drawRegion(hudSheets[6], 5, screenSize[1] - 50, 9, 9, 0, 0);
                    }
                    if (skillPoints > 0 && frameCounter % 4 < 2) {
                        drawRegion(hudSheets[6], 15, screenSize[1] - 50, 9, 9, 9, 0);
                    }
                }
            }
            // A pickup notice takes priority over the item info, and the item info is hidden while
            // a warning shows.
            if (pickupNotice > 0) {
                drawPickupNotice();
            } else if (warningType == 0 && groundItemIndex > -1) {
                drawGroundItemInfo();
            }
            if (noticeActive == 1) {
                drawNotice();
            }
            // The mission panel is built from a left cap at width - 150, thirteen 10-pixel middles
            // starting at width - 140, and a right cap at width - 10. On a 240-pixel screen these
            // fall at 90, 100 to 220, and 230.
            if (missionActive == 1) {
                setAlpha(180);
                drawRegion(panelSheets[6], screenSize[0] - 90 - 60, 0, 10, 25, 0, 0);
                for (int n = 0; n < 13; n++) {
                    drawRegion(panelSheets[6], screenSize[0] - 60 - 80 + n * 10, 0, 10, 25, 10, 0);
                }
                drawRegion(panelSheets[6], screenSize[0] - 10, 0, 10, 25, 20, 0);
                setAlpha(255);
                drawString(panelText, screenSize[0] - 45 - 30, 3, 16776960, 1);
            }
            // This block runs only on frames without a menu: the field updates finish, the frame
            // clock advances, and any dialog is drawn over the field.
            if (menuActive == 0) {
                menuDrawn = 0;
                if (hurtState == 1) {
                    updateKnockback();
                }
                // When casting has stopped, castState steps from phase 2 to 3. In phase 3,
                // castState[1] counts down once every 5 frames.
                if (casting == 0 && castState[3] == 2) {
                    castState[3] = 3;
                } else if (casting == 0 && castState[3] == 3 && frameCounter % 5 == 0) {
                    if (castState[1] > 0) {
                        castState[1]--;
                    }
                    if (castState[1] <= 0) {
                        for (int s = 0; s < 5; s++) {
                            // When the countdown ends, kind 7 slots whose skill id falls in
                            // castState[2]'s group start cooldown: group 1 is ids below 4, 2 is 4
                            // and 5, 3 is 6 and 7, and 4 is 8 and up.
                            if (skillSlots[s][0] == 7) {
                                int matches = 0;
                                if (castState[2] == 1 && skillSlots[s][1] < 4) {
                                    matches = 1;
                                } else if (castState[2] == 2 && skillSlots[s][1] > 3 && skillSlots[s][1] < 6) {
                                    matches = 1;
                                } else if (castState[2] == 3 && skillSlots[s][1] > 5 && skillSlots[s][1] < 8) {
                                    matches = 1;
                                } else if (castState[2] == 4 && skillSlots[s][1] > 7) {
                                    matches = 1;
                                }
                                if (matches == 1) {
                                    skillSlots[s][2] = 0;
                                    skillTimers[s][0] = frameCounter;
                                    // The cooldown length comes from skillCooldown for that skill
                                    // id, replacing whatever the slot held before.
                                    skillTimers[s][1] = skillCooldown(skillSlots[s][1]);
                                }
                            }
                        }
                        castState[0] = 0;
                        castState[1] = 0;
                        castState[2] = 0;
                        castState[3] = 0;
                    }
                }
                // The frame clock counts up to 9999 and then restarts at 0, which is why every
                // elapsed-time check above adds 9999 to a negative difference.
                if (frameCounter < 9999) {
                    frameCounter++;
                } else {
                    frameCounter = 0;
                }
                // The status window is drawn over the dialog only when menuState is 21.
                if (dialogOpen == 1) {
                    drawDialog();
                    if (menuState == 21) {
                        drawStatusWindow(menuY);
                    }
                }
            } else {
                // With a menu active, the dialog and menu layer go under the menu window; the menu
                // layer is only drawn on the first menu frame, while menuDrawn is 0.
                if (dialogOpen == 1) {
                    if (menuDrawn == 0) {
                        setAlpha(100);
                        setAlpha(255);
                    }
                    drawDialog();
                }
                if (menuLayer > 0 && menuDrawn == 0) {
                    drawMenuLayer(menuLayer);
                }
                if (menuState == 25 || menuState == 31) {
                    drawMenuFrame();
                }
                // menuState 20 selects choice menu 0, states 27, 30, 32, 35, 37, 39 and 40 select
                // menu 1, and 28 selects menu 2. Each raises menuY by 23. The other listed states
                // draw their own windows.
                switch (menuState) {
                    case 20:
                        choiceMenu = 1;
                        menuY -= 23;
                        break;
                    case 21:
                        drawStatusWindow(menuY);
                        break;
                    case 26:
                        drawShopMenu();
                        break;
                    case 27:
                    case 30:
                    case 32:
                    case 35:
                    case 37:
                    case 39:
                    case 40:
                        choiceMenu = 2;
                        menuY -= 23;
                        break;
                    case 28:
                        choiceMenu = 3;
                        menuY -= 23;
                        break;
                    case 29:
                        drawStatusWindow(screenCenter[1] - 65);
                        break;
                    case 33:
                    case 34:
                    case 36:
                        drawItemMenu();
                        break;
                    case 41:
                        drawSaveMenu();
                        break;
                    default:
                        break;
                }
                if (choiceMenu > 0) {
                    drawChoiceMenu(choiceMenu - 1, menuY);
                }
                // Marks the menu as drawn so the next frames skip redrawing the field underneath.
                menuDrawn = 1;
            }
            if (sceneActive == 1 || missionActive == 1 || pauseMenuOpen == 1) {
                drawEventOverlay();
            }
            if (tutorialId != -1) {
                drawTutorial();
            }
            // Flash types 4 to 8 fade out with alpha 255 - flashFade, so a flashFade of 55 gives
            // alpha 200.
            if (flashActive == 1) {
                if (flashType > 3 && flashType < 9) {
                    setAlpha(255 - flashFade);
                    int color;
                    if (flashType == 4) {
                        color = 16776960;
                    } else if (flashType == 6) {
                        color = 0;
                    } else if (flashType == 7) {
                        color = 16711680;
                    } else if (flashType == 8) {
                        color = 16712158;
                    } else {
                        color = 16777215;
                    }
                    if (color == 0) {
                        fillRect(0, 0, screenSize[0], screenSize[1], color);
                    }
                    setAlpha(255);
                } else if (flashType < 4 && (flashType != 0 || frameCounter % 4 <= 1)) {
                    for (int n = 0; n < 3; n++) {
                        if (n > 0 && flashType < 2) {
                            setAlpha(80 - n * 30);
                        }
                        setAlpha(255);
                    }
                }
            }
            // At most one interaction runs per frame, in this order: talking (only without the
            // pause menu), then a pickup request, then a bump event.
            if (talkTargetId != 0 && pauseMenuOpen == 0) {
                if (talkNpc > -1) {
                    talkToNpc();
                }
            } else if (pickupRequested == 1) {
                // pickUpItem gives a value above -1 when the item was taken.
                if (pickUpItem(groundItemIndex) > -1) {
                    pickupNotice = 2;
                    // The quest checks read the ground item's tile, kind and variant, so they must
                    // run before the slot is deactivated and groundItemIndex is reset below.
                    for (int q = 0; q < 11; q++) {
                        if (quests[q][1] > 0 && quests[q][2] == 5 && currentMap == quests[q][3]
                                && groundItems[groundItemIndex].tileX == quests[q][4]
                                && groundItems[groundItemIndex].tileY == quests[q][5]) {
                            quests[q][22] = 1;
                        }
                        // A collection quest not yet complete matches when the kind equals index 3
                        // and the variant equals index 4 less one. This switches the notice to
                        // type 3 and records the quest row plus one.
                        if (quests[q][2] == 3 && quests[q][22] == 0 && quests[q][3] == groundItems[groundItemIndex].kind
                                && quests[q][4] - 1 == groundItems[groundItemIndex].variant) {
                            questItemNotice = q + 1;
                            pickupNotice = 3;
                        }
                    }
                    groundItems[groundItemIndex].active = 0;
                    pickupRequested = 0;
                    groundItemIndex = -1;
                    // The pickup notice is timed from this frame and replays its frames from 0.
                    pickupTime = frameCounter;
                    pickupFrame = 0;
                    soundPending = 1;
                    soundId = 9;
                } else {
                    // A failed pickup still clears the request and the item index, so the player
                    // has to ask again.
                    pickupRequested = 0;
                    groundItemIndex = -1;
                }
            } else if (bumpEvent == 1) {
                triggerBumpEvent();
                bumpEvent = 0;
            }
            // In menuState 38 the ending sequence runs instead of the usual sound playback and
            // frame presentation.
            if (menuState == 38) {
                runEnding();
            } else {
                // SoundPlayer.play runs once for a pending sound, and once more while musicState
                // is 0 and no mission is pending.
                if (soundPending == 1) {
                    SoundPlayer.play();
                }
                if (musicState == 0 && missionPending == 0) {
                    SoundPlayer.play();
                }
                presentFrame();
            }
        } else if (result > 0) {
            // Result 1 comes from a border exit, a map-changing warp zone or a forced warp. It
            // resets musicState and starts a fade from alpha 0 with nextState 12.
            if (result < 2) {
                musicState = 0;
                SoundPlayer.play();
                nextState = 12;
                fadeMode = 1;
                fadeAlpha = 0;
            } else {
                musicState = 0;
                SoundPlayer.play();
                if (missionType == 7 && missionPending == 1) {
                    missionPending = 0;
                }
                if (missionPending == 1) {
                    missionActive = 1;
                } else {
                    sceneActive = 1;
                }
                sceneStep = 0;
                // When the return point names a different map, the old map is released, the
                // position is set, and the map is loaded. Then the mission or scene starts behind
                // a fade with nextState 1.
                if (returnPoint[0] != returnPoint[5]) {
                    releaseMap();
                    menuState = 23;
                    previousMenuState = 23;
                    currentMap = returnPoint[5];
                    tileX = returnPoint[6];
                    tileY = returnPoint[7];
                    wantedDirection = returnPoint[8];
                    direction = returnPoint[8];
                    loadMap();
                    if (missionPending == 1) {
                        startMission(missionType, 1);
                        if (missionType == 2) {
                            leaderIndex = 0;
                            heroIndex = 0;
                        } else {
                            leaderIndex = 1;
                            heroIndex = 1;
                        }
                        // The mission starts with a fresh castState, so any pending cast cooldown
                        // phase is discarded.
                        castState = new int[4];
                    } else {
                        startScene();
                    }
                    fadeMode = 1;
                    fadeAlpha = 0;
                    nextState = 1;
                } else if (missionType == 5) {
                    startMission(missionType, 1);
                } else {
                    menuState = 23;
                    previousMenuState = 23;
                    if (missionType == 7) {
                        endMission();
                        castState = new int[4];
                        missionType = 0;
                    }
                    startScene();
                }
            }
        }
        // tickCounter advances on every call and goes back to 0 after 9999; the early return only
        // skips that reset.
        if (tickCounter < 9999) {
            tickCounter++;
            return;
        }
        tickCounter = 0;
    }
}
