/*
 * Resolves movement on a 20-pixel tile map and runs the dialogue and quest-event flow that follows
 * when the player reaches a character. evaluateMove tests one move against wall codes in map layer
 * 2, special codes in layer 3, and units, enemies and chests. walkPath repeats it in 10-pixel
 * moves to measure how far a path runs or why it stops. A mode-0 move that hits an enemy stores
 * that enemy in currentQuest, and startStage relies on it to pick and load the enemy's text, apply
 * a finished event and set the page range. updateEnemyStates and updateEnemyMarkers derive each
 * enemy's state and marker from the level, the progress values in bigTable and the event rows in
 * eventTable, which startStage later reads and clears.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

final class GameScreen extends ScreenPainter implements Runnable {
    private main midlet;
    private Thread thread;
    private int stage;
    private int level2;
    private String label;
    private int timer;
    private boolean paused;
    private byte phase2;
    private boolean dirty;
    private boolean gameOver;
    private Image[] effectImages2;
    private int battleCount;
    private int soundId;
    private int soundPending;
    private int cooldown;
    private int level;
    /**
     * Index 12 holds an event type, index 0 a key code and index 1 an enemy id; updateEnemyMarkers
     * matches these the same way as event row 0.
     */
    private int[] baseStats;
    /**
     * Indexed by enemy category; startStage compares it with idle-text thresholds and adds or
     * subtracts a finished event's column 8 amount.
     */
    private int[] counters;
    /**
     * Progress values indexed by slot; an enemy's quest step is its slot value halved, and
     * updateEnemyStates treats values of 6 or more as having no quest left.
     */
    private int[] bigTable;
    /**
     * updateEnemyMarkers checks row 0 on its own, and updateEnemyStates and startStage scan rows 1
     * to 10. Columns used here are 0 file selector, 1 text number (0 marks an empty row), 2 type,
     * 3 key code, 4 enemy id, 5, 8 counter change, 18 to 21 page values, 22 done flag, 23 key
     * code, 24 enemy index and 25 progress slot; a finished row has all 27 columns cleared.
     */
    private int[][] eventTable;
    private int[][] bonusTable;
    /**
     * 22 values decoded by startStage from a record of /WineData.dat; entries 18 to 21 are copied
     * into occupied.
     */
    private int[] slotTemplate;
    /**
     * Four page values for the open text; startStage reads entry 0 as a page count and entries 2
     * and 3 as start pages or page counts, each halved.
     */
    private int[] occupied;
    private int animFrame;
    private int scrollOffset;
    private int active2;
    private int lineCount;
    private int hasReward;
    /**
     * 0 for an idle or quest text, 2 for an event still in progress, 3 for an event ready to
     * finish; startStage chooses the page range by it.
     */
    private int rewardType;
    /**
     * Event row (1 to 10) chosen by startStage; it also selects dataTable entry 90 plus the row.
     */
    private int rewardCount;
    private int spawnCount;
    private int currentQuest;
    private int actionState;
    /**
     * Set by evaluateMove to the slot of a chest of kind 13 or more that a mode-0 move reaches.
     */
    private int npcIndex;
    private int[] dataTable;
    private int blockFlag;
    /**
     * Each layer is row-major with mapSize[0] cells per row; layer 2 keeps wall codes in its tens
     * digit and layer 3 keeps special codes as the value modulo 20.
     */
    private int[][] mapLayers;
    private int spriteCount;
    private Unit[] units;
    private int enemyCount;
    private Enemy[] enemies;
    /**
     * evaluateMove scans only the first 10 entries.
     */
    private GameFont[] chests;
    private int screenId;
    private int[] mapSize; // [0]=w [1]=h
    private int animationBlock;
    private int actionFlag;
    private int encounterId;
    private int keyCode;
    int difficulty2;
    /**
     * Together with targetY, gridX and gridY, a point that a mode-1 move reports as 2 once it
     * comes within the move distance on the same row or column.
     */
    private int targetX;
    private int targetY;
    private int gridX;
    private int gridY;
    /**
     * When 1, vertical moves test units by pixel overlap instead of by cell.
     */
    private int controlLock;
    private InputStream resourceStream;
    /**
     * Both resource reads in startStage share it, and each read is followed by closeStreams.
     */
    private DataInputStream dataStream;
    /**
     * When 1, evaluateMove sets bonusFlag3 during its wall checks.
     */
    private int hintMode;
    private int bonusFlag3;

    /**
     * Checks a move of dist pixels in direction dir (0=up, 1=down, 2=left, 3=right).
     * Returns 0 when blocked, 1 when free, 2 for a unit, 3 for an enemy,
     * 4 for an object or trigger tile, 5 for a special tile.
     */
    private int evaluateMove(int cellX, int cellY, int px, int py, int dir, int dist, int mode, int skip) {
        // Becomes 1 once a chest has decided the result, so only the first matching chest counts.
        int found = 0;
        int leftX = 0;
        int rightX = 0;
        // The hitbox spans 9 pixels either side of px. A vertical move probes both side edges at a
        // new y, and up subtracts a further 9 from py. A horizontal move probes one x just past
        // the near edge at the unchanged py; px 50 moving right by 10 probes x 69.
        if (dir == 0) { // up
            leftX = px - 9;
            rightX = px + 9;
            py = py - dist - 9;
        } else if (dir == 1) { // down
            leftX = px - 9;
            rightX = px + 9;
            py += dist;
        } else if (dir == 2) { // left
            leftX = rightX = px - 9 - dist;
        } else if (dir == 3) { // right
            leftX = rightX = px + 9 + dist;
        }
        int retval;
        // The probe must stay on the map, with x from 0 to width times 20 minus 1 and y from 0 to
        // height times 20; anything outside returns 0 at once.
        if (leftX >= 0 && py >= 0 && rightX < mapSize[0] * 20 && py <= mapSize[1] * 20) {
            int leftCol;
            int rightCol;
            int rightRow;
            int leftRow;
            if (dist != 0) {
                leftCol = leftX / 20;
                rightCol = rightX / 20;
                // A y exactly on a tile boundary belongs to the tile above: py 40 gives row 1, but
                // py 41 gives row 2.
                if (py % 20 == 0) {
                    leftRow = rightRow = py / 20 - 1;
                } else {
                    leftRow = rightRow = py / 20;
                }
            } else {
                // With dist 0 the probe stays in the given cell, so the checks below compare the
                // current tile with itself.
                rightCol = cellX;
                leftCol = cellX;
                rightRow = cellY;
                leftRow = cellY;
            }
            int result = 1;
            int leftOpen = 1;
            int rightOpen = 1;
            // Wall codes are the tens digit of layer 2, so a value of 1234 gives code 3; the
            // target cells and the current cell are read separately.
            int leftTile = mapLayers[2][leftRow * mapSize[0] + leftCol] % 100 / 10;
            int rightTile = mapLayers[2][rightRow * mapSize[0] + rightCol] % 100 / 10;
            int currentTile = mapLayers[2][cellY * mapSize[0] + cellX] % 100 / 10;
            switch (dir) {
                case 0: // up
                    // Crossing into a new row is refused for a side whose target tile has code 1
                    // or 5, or when the current tile has code 2, 5, 7 or 8; each side is judged on
                    // its own.
                    if (leftRow != cellY) {
                        if (leftTile != 1 && leftTile != 5) {
                            switch (currentTile) {
                                case 2:
                                case 5:
                                case 7:
                                case 8:
                                    leftOpen = 0;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            leftOpen = 0;
                        }
                    }
                    if (rightRow != cellY) {
                        if (rightTile != 1 && rightTile != 5) {
                            switch (currentTile) {
                                case 2:
                                case 5:
                                case 7:
                                case 8:
                                    rightOpen = 0;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            rightOpen = 0;
                        }
                    }
                    // With both sides open, a hitbox straddling two columns is still blocked by
                    // code 4, 6 or 8 on the left tile or by code 3, 6 or 7 on the right tile.
                    if (leftOpen == 1 && rightOpen == 1) {
                        if (leftCol != rightCol) {
                            switch (leftTile) {
                                case 4:
                                case 6:
                                case 8:
                                    result = 0;
                                    break;
                                default:
                                    break;
                            }
                            switch (rightTile) {
                                case 3:
                                case 6:
                                case 7:
                                    result = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // Reached only when a side is closed: result becomes 0, and bonusFlag3 is set
                    // when hintMode is 1 and at least one side was open.
                    if (leftOpen + rightOpen > 0 && hintMode == 1) {
                        bonusFlag3 = 1;
                    }
                    result = 0;
                    break;
                case 1: // down
                    // Moving down into a new row, a target tile of code 1, 2, 5, 7 or 8 on either
                    // side, or a current tile of code 5, clears leftOpen, and leftOpen alone
                    // decides the move.
                    if (leftRow != cellY) {
                        switch (leftTile) {
                            case 1:
                            case 2:
                            case 5:
                            case 7:
                            case 8:
                                leftOpen = 0;
                                break;
                            default:
                                if (currentTile == 5) {
                                    leftOpen = 0;
                                }
                                break;
                        }
                    }
                    if (rightRow != cellY) {
                        switch (rightTile) {
                            case 1:
                            case 2:
                            case 5:
                            case 7:
                            case 8:
                                leftOpen = 0;
                                break;
                            default:
                                if (currentTile == 5) {
                                    leftOpen = 0;
                                }
                                break;
                        }
                    }
                    // When the hitbox straddles two columns, code 4 or 6 on the left or code 3 or
                    // 6 on the right blocks the move.
                    if (leftOpen == 1) {
                        if (leftCol != rightCol) {
                            switch (leftTile) {
                                case 4:
                                case 6:
                                    result = 0;
                                    break;
                                default:
                                    break;
                            }
                            switch (rightTile) {
                                case 3:
                                case 6:
                                    result = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // When hintMode is 1, every blocked downward move sets bonusFlag3, as leftOpen
                    // plus 1 is at least 1.
                    if (leftOpen + 1 > 0 && hintMode == 1) {
                        bonusFlag3 = 1;
                    }
                    result = 0;
                    break;
                case 2: // left
                    // Horizontal moves have a single probe cell; entering a new column is refused
                    // by target code 1, 4, 6 or 8, or by current code 3, 6 or 7.
                    if (leftCol != cellX) {
                        switch (leftTile) {
                            case 1:
                            case 4:
                            case 6:
                            case 8:
                                result = 0;
                                break;
                            default:
                                switch (currentTile) {
                                    case 3:
                                    case 6:
                                    case 7:
                                        result = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                        }
                    }
                    break;
                case 3: // right
                    // Mirrors the left case: target code 1, 3, 6 or 7, or current code 4, 6 or 8,
                    // blocks the move.
                    if (leftCol != cellX) {
                        switch (leftTile) {
                            case 1:
                            case 3:
                            case 6:
                            case 7:
                                result = 0;
                                break;
                            default:
                                switch (currentTile) {
                                    case 4:
                                    case 6:
                                    case 8:
                                        result = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
            // When hintMode is 1, any move the walls leave open also sets bonusFlag3.
            if (result != 0 && hintMode == 1) {
                bonusFlag3 = 1;
            }
            // Layer 3 code 8 or 9 under either probe cell gives 5, even when the walls blocked the
            // move.
            if (mapLayers[3][rightRow * mapSize[0] + rightCol] % 20 == 9
                    || mapLayers[3][leftRow * mapSize[0] + leftCol] % 20 == 9
                    || mapLayers[3][rightRow * mapSize[0] + rightCol] % 20 == 8
                    || mapLayers[3][leftRow * mapSize[0] + leftCol] % 20 == 8) {
                result = 5;
            }
            retval = result;
            // Mode 0 reports what the move runs into, and mode 1 only refines an open move for
            // path tests; other modes keep the tile result apart from the chest and special-tile
            // checks.
            if (mode == 0) {
                if (spriteCount > 0) {
                    int left = px - 10;
                    int right = px + 10;
                    for (int n = 0; n < spriteCount; n++) {
                        if (units[n].active == 1) {
                            // Vertical moves under controlLock 1 compare pixel spans, the unit's x
                            // plus or minus halfWidth against px plus or minus 10, on either probe
                            // row; all other moves need an exact cell match.
                            if (controlLock == 1 && dir < 2) {
                                if (rangesOverlap(units[n].x - units[n].halfWidth, units[n].x + units[n].halfWidth, left, right) == 1
                                        && (units[n].row == leftRow || units[n].row == rightRow)) {
                                    // A unit of kind 2 turns any result, even a block or 5, into
                                    // 2, while other units only replace an open result; the first
                                    // matching unit ends the scan.
                                    if (units[n].kind == 2) {
                                        retval = 2;
                                        break;
                                    }
                                    if (retval == 1) {
                                        retval = 2;
                                        break;
                                    }
                                }
                            } else if (units[n].col == leftCol && units[n].row == leftRow
                                    || units[n].col == rightCol && units[n].row == rightRow) {
                                if (units[n].kind == 2) {
                                    retval = 2;
                                    break;
                                }
                                if (retval == 1) {
                                    retval = 2;
                                    break;
                                }
                            }
                        }
                    }
                }
                // The first visible enemy on a probe cell goes into currentQuest, which startStage
                // later reads; when enemies exist but none is hit, currentQuest is reset to -1.
                if (enemyCount > 0) {
                    for (int n = 0; n < enemyCount; n++) {
                        if (enemies[n].visible == 1
                                && (enemies[n].col == leftCol && enemies[n].row == leftRow
                                    || enemies[n].col == rightCol && enemies[n].row == rightRow)) {
                            currentQuest = n;
                            retval = 3;
                            break;
                        }
                    }
                    if (retval != 3) {
                        currentQuest = -1;
                    }
                }
            } else if (mode == 1 && retval == 1) {
                // Any active unit other than skip on a probe cell blocks the move; a skip of 99 or
                // more turns this check off.
                if (skip < 99) {
                    for (int n = 0; n < spriteCount; n++) {
                        if (units[n].active == 1 && n != skip
                                && (units[n].col == leftCol && units[n].row == leftRow
                                    || units[n].col == rightCol && units[n].row == rightRow)) {
                            retval = 0;
                            break;
                        }
                    }
                }
                // Horizontal moves reach the target within dist pixels of targetX on row gridY;
                // vertical moves compare the probe y, not the start y, with targetY in column
                // gridX.
                if (dir != 0 && dir != 1) {
                    if ((dir == 2 || dir == 3) && absDiff(targetX, px) <= dist && gridY == cellY) {
                        retval = 2;
                    }
                } else if (absDiff(targetY, py) <= dist && gridX == cellX) {
                    retval = 2;
                }
            }
            // Only a still-open move checks chests. A kind below 13 keeps it open, while kind 13
            // or more gives 4 and sets npcIndex in mode 0, or gives 0 in other modes.
            if (retval == 1) {
                for (int n = 0; n < 10 && found == 0; n++) {
                    if (chests[n].active == 1
                            && (chests[n].col == leftCol && chests[n].row == leftRow
                                || chests[n].col == rightCol && chests[n].row == rightRow)) {
                        if (mode == 0) {
                            if (chests[n].kind < 13) {
                                retval = 1;
                            } else {
                                npcIndex = n;
                                retval = 4;
                            }
                        } else if (chests[n].kind < 13) {
                            retval = 1;
                        } else {
                            retval = 0;
                        }
                        found = 1;
                    }
                }
            }
            if (retval == 1) {
                // Layer 3 code 10 or 11 gives 4 in mode 0 and blocks in other modes; code 6 is
                // tested afterwards, so it blocks even a 4 set here.
                if (mapLayers[3][rightRow * mapSize[0] + rightCol] % 20 == 10
                        || mapLayers[3][rightRow * mapSize[0] + rightCol] % 20 == 11
                        || mapLayers[3][leftRow * mapSize[0] + leftCol] % 20 == 10
                        || mapLayers[3][leftRow * mapSize[0] + leftCol] % 20 == 11) {
                    if (mode == 0) {
                        retval = 4;
                    } else {
                        retval = 0;
                    }
                }
                if (mapLayers[3][rightRow * mapSize[0] + rightCol] % 20 == 6
                        || mapLayers[3][leftRow * mapSize[0] + leftCol] % 20 == 6) {
                    retval = 0;
                }
            }
        } else {
            retval = 0;
        }
        return retval;
    }

    /** Returns 1 when the ranges [a, b] and [c, d] overlap. */
    private static int rangesOverlap(int a, int b, int c, int d) {
        int retval = 0;
        // The overlap runs from the larger start to the smaller end, and touching ends count: [0,
        // 10] and [10, 20] give 10 to 10 and return 1.
        int low = a;
        int high = d;
        if (a < c) {
            low = c;
        }
        if (b < d) {
            high = b;
        }
        if (low <= high) {
            retval = 1;
        }
        return retval;
    }

    /**
     * Walks up to steps pixels in 10-pixel moves from pos {x, y, col, row}.
     * A mode of 90 or more returns the last move result instead of the distance walked.
     */
    private int walkPath(int steps, int[] pos, int dir, int mode, int skip) {
        int walked = 0;
        int result = 1;
        int outside = 0;
        // pos is only read; the walk works on local copies, so the caller's position is unchanged.
        int px = pos[0];
        int py = pos[1];
        int col = pos[2];
        int row = pos[3];
        int moveMode = mode;
        // Subtracting 90 leaves the mode passed to evaluateMove, so 91 tests with mode 1 and
        // returns the last result.
        if (mode >= 90) {
            moveMode = mode - 90;
        }
        // Stops once steps pixels are covered, a move is not plainly open, or the walk leaves the
        // map. The distance grows in whole 10-pixel moves, so steps 25 takes three moves and
        // returns 30 if nothing blocks.
        while (walked < steps && result == 1 && outside == 0) {
            if ((result = evaluateMove(col, row, px, py, dir, 10, moveMode, skip)) == 1) {
                switch (dir) {
                    case 0:
                        py -= 10;
                        break;
                    case 1:
                        py += 10;
                        break;
                    case 2:
                        px -= 10;
                        break;
                    case 3:
                        px += 10;
                        break;
                    default:
                        break;
                }
                // Column and row are recomputed with the same boundary rule as evaluateMove, so
                // the next move is tested from the cell the walker now occupies.
                col = px / 20;
                if (py % 20 == 0) {
                    row = py / 20 - 1;
                } else {
                    row = py / 20;
                }
                // A move that lands outside the map ends the walk without being counted.
                if (row >= 0 && row <= mapSize[1] - 1 && col >= 0 && col <= mapSize[0] - 1) {
                    walked += 10;
                    continue;
                }
                outside = 1;
            }
        }
        int retval;
        // In this mode a result of 1 means the walk covered the distance or left the map, and
        // steps of 0 or less also give 1.
        if (mode >= 90) {
            retval = result;
        } else {
            retval = walked;
        }
        return retval;
    }

    /** Sets each enemy's state and marker from the level, quest progress and pending events. */
    private void updateEnemyStates() {
        for (int n = 0; n < enemyCount; n++) {
            int blocked = 0;
            // An enemy offers a quest only once the level reaches questSteps[0][1] and its
            // progress value is below 6; a progress value of 3, for example, points at step 1.
            if (enemies[n].questSteps[0][1] <= level && bigTable[enemies[n].progressSlot] < 6) {
                int step = bigTable[enemies[n].progressSlot] / 2;
                // The step needs a positive text number and either a requirement count of 0 or a
                // progress value at slot requirements[step][0] that has reached
                // requirements[step][1].
                if (enemies[n].questSteps[step][0] > 0
                        && (enemies[n].requirements[step][1] == 0
                            || bigTable[enemies[n].requirements[step][0]] >= enemies[n].requirements[step][1])) {
                    enemies[n].state = 1;
                    enemies[n].marker = 1;
                } else {
                    blocked = 1;
                }
            } else {
                blocked = 1;
            }
            if (blocked == 1) {
                enemies[n].state = 0;
                enemies[n].marker = 0;
            }
        }
        // Event rows are applied after the per-enemy pass, so they override it, and a later row
        // overrides an earlier one for the same enemy.
        for (int n = 0; n < 10; n++) {
            if (eventTable[n + 1][1] > 0) {
                // A matching key code in column 23 gives the enemy indexed by column 24 state 2,
                // with marker 3 if the row's done flag in column 22 is set and marker 2 if not.
                if (keyCode == eventTable[n + 1][23]) {
                    if (eventTable[n + 1][22] == 1) {
                        enemies[eventTable[n + 1][24]].state = 2;
                        enemies[eventTable[n + 1][24]].marker = 3;
                    } else {
                        enemies[eventTable[n + 1][24]].state = 2;
                        enemies[eventTable[n + 1][24]].marker = 2;
                    }
                }
                int target;
                // A type-4 row whose key code matches also gives state 3 to the enemy at the index
                // findSpriteIndex returns for column 4.
                if (eventTable[n + 1][2] == 4 && keyCode == eventTable[n + 1][3]
                        && (target = findSpriteIndex(eventTable[n + 1][4])) > -1) {
                    enemies[target].state = 3;
                    enemies[target].marker = 2;
                }
            }
        }
    }

    /** Refreshes the enemy markers for the first event and the base stats target. */
    private void updateEnemyMarkers() {
        for (int n = 0; n < enemyCount; n++) {
            if (enemies[n].state == 0) {
                enemies[n].marker = 0;
            }
            // Row 0 matches enemies by id, not by index, and a match records the done flag in
            // column 22.
            if (eventTable[0][2] == 4 && keyCode == eventTable[0][3] && eventTable[0][4] == enemies[n].id) {
                eventTable[0][22] = 1;
                enemies[n].marker = 2;
            }
            // baseStats is checked after row 0, so an enemy matched by both ends with marker 3.
            if (baseStats[12] == 4 && baseStats[0] == keyCode && baseStats[1] == enemies[n].id) {
                if (eventTable[0][22] == 1) {
                    enemies[n].marker = 3;
                } else {
                    enemies[n].marker = 2;
                }
            }
        }
    }

    /** Opens the text of the enemy at currentQuest and applies a finished event. */
    private void startStage() {
        int textIndex = 0;
        int fileIndex = 0;
        int progressIdx = 0;
        int eventLoop = 0;
        int done = 0;
        int targetEnemy = 0;
        int startPage = 0;
        // currentQuest must hold a valid enemy index, as a mode-0 evaluateMove sets it. State 0
        // picks one of three idle texts, state 1 a quest text, and any other state an event text.
        if (enemies[currentQuest].state == 0) {
            // Each idleTexts row keeps a threshold in column 0 and a 1-based text number in column
            // 2, and row 0 column 1 holds a counter threshold; fileIndex 0 to 2 selects the tier.
            int levelLimit = enemies[currentQuest].idleTexts[0][0];
            int counterLimit = enemies[currentQuest].idleTexts[0][1];
            fileIndex = 0;
            textIndex = enemies[currentQuest].idleTexts[0][2] - 1;
            if (counterLimit != 0 || levelLimit != 0) {
                // A positive level threshold takes precedence over the counter one. With
                // thresholds 5 and 10, level 7 gives tier 1 and level 12 gives tier 2.
                if (levelLimit > 0) {
                    if (level > levelLimit) {
                        fileIndex = 1;
                        textIndex = enemies[currentQuest].idleTexts[1][2] - 1;
                        if (level > enemies[currentQuest].idleTexts[1][0]) {
                            fileIndex = 2;
                            textIndex = enemies[currentQuest].idleTexts[2][2] - 1;
                        }
                    }
                } else if (counterLimit > 0 && counters[enemies[currentQuest].category] > counterLimit) {
                    fileIndex = 1;
                    textIndex = enemies[currentQuest].idleTexts[1][2] - 1;
                    if (counters[enemies[currentQuest].category] > enemies[currentQuest].idleTexts[1][0]) {
                        fileIndex = 2;
                        textIndex = enemies[currentQuest].idleTexts[2][2] - 1;
                    }
                }
            }
            rewardType = 0;
            hasReward = 0;
        } else {
            if (enemies[currentQuest].state == 1) {
                // Quest texts sit in the file numbered category plus 3 and are chosen by the step
                // for the current progress value, reduced modulo 100.
                fileIndex = enemies[currentQuest].category + 3;
                progressIdx = enemies[currentQuest].progressSlot;
                textIndex = (enemies[currentQuest].questSteps[bigTable[progressIdx] / 2][0] - 1) % 100;
                targetEnemy = currentQuest;
                // each category has its own block of 22-byte records
                int base = 0;
                byte[] record = new byte[22];
                if (enemies[currentQuest].category == 0) {
                    base = 4517;
                } else if (enemies[currentQuest].category == 1) {
                    base = 5617;
                } else if (enemies[currentQuest].category == 2) {
                    base = 7617;
                } else if (enemies[currentQuest].category == 3) {
                    base = 9110;
                }
                // Category 1 with textIndex 2 reads bytes 5661 to 5682; a category outside 0 to 3
                // keeps base 0.
                int offset = base + textIndex * 22;
                try {
                    resourceStream = getClass().getResourceAsStream("/WineData.dat");
                    dataStream = new DataInputStream(resourceStream);
                    dataStream.skip(offset);
                    dataStream.read(record, 0, 22);
                    closeStreams();
                } catch (IOException ex) {}
                // Each signed byte is shifted by 128 into 0 to 255, and entry 10 is lowered by a
                // further 1.
                for (int n = 0; n < 22; n++) {
                    if (n == 10) {
                        slotTemplate[n] = record[n] - 1 + 128;
                    } else {
                        slotTemplate[n] = record[n] + 128;
                    }
                }
                rewardType = 0;
                for (int n = 0; n < 4; n++) {
                    occupied[n] = slotTemplate[n + 18];
                }
            } else {
                int type = 0;
                int eventIdx = 0;
                rewardType = 0;
                // Scans event rows 1 to 10. A not-yet-done row for this enemy index and key code
                // yields type 2, and the last such row wins. A done row, or a type-4 row whose id
                // and key code match this enemy, yields type 3 and stops the scan.
                for (; eventLoop < 10 && done == 0; eventLoop++) {
                    if (eventTable[eventLoop + 1][1] > 0) {
                        if (eventTable[eventLoop + 1][2] == 4) {
                            if (enemies[currentQuest].id != eventTable[eventLoop + 1][4]
                                    || keyCode != eventTable[eventLoop + 1][3]) {
                                if (currentQuest == eventTable[eventLoop + 1][24]
                                        && keyCode == eventTable[eventLoop + 1][23]) {
                                    type = 2;
                                    eventIdx = eventLoop + 1;
                                }
                                continue;
                            }
                        } else {
                            if (currentQuest != eventTable[eventLoop + 1][24]
                                    || keyCode != eventTable[eventLoop + 1][23]) {
                                continue;
                            }
                            if (eventTable[eventLoop + 1][22] == 0) {
                                type = 2;
                                eventIdx = eventLoop + 1;
                                continue;
                            }
                        }
                        type = 3;
                        eventIdx = eventLoop + 1;
                        done = 1;
                    }
                }
                if (type > 0) {
                    rewardType = type;
                    rewardCount = eventIdx;
                    // The file index is column 0 modulo 10 plus 2, so a column 0 of 13 leads to
                    // /MT8.dat below.
                    fileIndex = eventTable[eventIdx][0] % 10 + 2;
                    progressIdx = eventTable[eventIdx][25];
                    textIndex = eventTable[eventIdx][1] - 1;
                    targetEnemy = eventTable[eventIdx][24];
                }
                for (int n = 0; n < 4; n++) {
                    occupied[n] = eventTable[rewardCount][n + 18];
                }
            }
            // Both non-idle branches mark the text as carrying a reward, so the page range is
            // chosen by rewardType below.
            hasReward = 1;
        }
        animFrame = 0;
        scrollOffset = 0;
        blockFlag = 1;
        screenId = 22;
        active2 = 1;
        animationBlock = 0;
        // text file starts with an 8-byte (length, offset) entry per text
        int[] entry = new int[2];
        // Each 8-byte header entry holds a text's length and its absolute offset. After skipping
        // textIndex times 8 and reading 8 bytes, the stream sits at (textIndex + 1) times 8, so
        // only the rest of the gap is skipped; textIndex 2 with offset 100 skips 76.
        try {
            String resPath = "/MT" + (fileIndex + 3) + ".dat";
            resourceStream = getClass().getResourceAsStream(resPath);
            dataStream = new DataInputStream(resourceStream);
            dataStream.skip(0 + (textIndex << 3));
            byte[] header = new byte[8];
            dataStream.read(header, 0, 8);
            entry[0] = readInt(header, 0);
            entry[1] = readInt(header, 4);
            byte[] text = new byte[entry[0]];
            int gap = entry[1] - (textIndex + 1 << 3);
            dataStream.skip(gap);
            dataStream.read(text, 0, entry[0]);
            closeStreams();
            // Half the value from splitPageTexts becomes lineCount, the default page count.
            lineCount = splitPageTexts(new String(text, "UTF-8"), 0) / 2;
        } catch (IOException ex) {}
        loadText(enemies[currentQuest].id, 4);
        int pages = lineCount;
        if (hasReward == 1) {
            // Type 0 shows occupied[0] halved pages from page 0. Type 2 starts at occupied[2]
            // halved with occupied[3] halved as the count. Type 3 starts at occupied[3] halved and
            // keeps lineCount.
            switch (rewardType) {
                case 0:
                    pages = occupied[0] / 2;
                    startPage = 0;
                    break;
                case 2:
                    pages = occupied[3] / 2;
                    startPage = occupied[2] / 2;
                    break;
                case 3:
                    {
                        startPage = occupied[3] / 2;
                        pages = lineCount;
                        int applied;
                        // A result of 1 finishes the event; -1, -2 and -3 select an encounter
                        // message instead.
                        if ((applied = applyEvent(rewardCount)) == 1) {
                            // Type-3 events pass columns 3 to 5 on, spawning an enemy when column
                            // 3 is below 11 and removing an item otherwise.
                            if (eventTable[rewardCount][2] == 3) {
                                if (eventTable[rewardCount][3] < 11) {
                                    spawnEnemy(eventTable[rewardCount][3], eventTable[rewardCount][4], eventTable[rewardCount][5], 1);
                                } else {
                                    removeItem(eventTable[rewardCount][3], eventTable[rewardCount][4], eventTable[rewardCount][5]);
                                }
                            }
                            // The counter index is column 0 modulo 10 minus 1. Column 8 below 100
                            // is added to it, and 100 or more subtracts the remainder, so 105
                            // subtracts 5.
                            if (eventTable[rewardCount][8] < 100) {
                                counters[fileIndex - 3] += eventTable[rewardCount][8];
                            } else {
                                counters[fileIndex - 3] -= eventTable[rewardCount][8] % 100;
                            }
                            // The finished row is cleared before shiftQueue runs and the progress
                            // slot advances, which moves the quest one step.
                            for (int n = 0; n < 27; n++) {
                                eventTable[rewardCount][n] = 0;
                            }
                            shiftQueue();
                            bigTable[progressIdx]++;
                            if (keyCode == eventTable[rewardCount][3]) {
                                enemies[targetEnemy].state = 0;
                                enemies[targetEnemy].marker = 0;
                            }
                            enemies[currentQuest].state = 0;
                            enemies[currentQuest].marker = 0;
                            // dataTable entries 91 to 100 link an event row to a bonusTable row
                            // whose column 1 is incremented; the link is then cleared.
                            if (dataTable[90 + rewardCount] > 0) {
                                bonusTable[dataTable[90 + rewardCount]][1]++;
                            }
                            dataTable[90 + rewardCount] = 0;
                            break;
                        }
                        // A refused event closes the text view and drops currentQuest. It shows
                        // encounter message 1, 36 or 10 for results -1, -2 and -3 and queues sound
                        // 14.
                        hasReward = 0;
                        blockFlag = 0;
                        screenId = 23;
                        active2 = 0;
                        currentQuest = -1;
                        actionState = 0;
                        if (applied == -1) {
                            encounterId = 1;
                        } else if (applied == -2) {
                            encounterId = 36;
                        } else if (applied == -3) {
                            encounterId = 10;
                        }
                        loadText(encounterId, 0);
                        actionFlag = 1;
                        animationBlock = 1;
                        soundPending = 1;
                        soundId = 14;
                        break;
                    }
                default:
                    break;
            }
        }
        // The chosen page range is applied and the effect images loaded only while actionFlag is
        // 0; the refused-event branch sets it to 1.
        if (actionFlag == 0) {
            scrollOffset = startPage;
            animFrame = startPage;
            lineCount = pages;
            loadEffectImages();
        }
    }
}
