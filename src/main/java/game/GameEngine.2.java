/*
 * Handles one key press on a cursor screen. Direction keys move cursorX within 1..actionValue, and
 * at a limit they set autoNext and encounterId instead. The select key first locks movement, and a
 * second press applies the chosen cell. While locked, left and right toggle frame2 instead of
 * moving. Applying a cell calls spawnEnemy and clears matching enemyCards slots before recomputing
 * stats, or calls removeItem using the blocks table. Either way the selection is then reset to
 * cell 0.
 */
package game;

final class GameEngine extends BaseCanvas implements Runnable {
    private Thread thread;
    private byte phase2;
    private int mode3;
    private boolean paused2;
    private byte dir;
    private int[] stats;
    private int[] occupied;
    private int col;
    private int cursorRow;
    private int actionValue;
    private int cursorX;
    private int moveLocked;
    private int frame2;
    private int screenId;
    private int prevScreen;
    private int autoNext;
    private int encounterId;
    private int ctr;
    int difficulty2;
    private int[][] enemyCards;
    private int[][] cellData;
    private int bagCount;
    private int[][][] blocks;

    // Keys arrive either as direction bits (1, 2, 4, 8, 16, 32) or as keypad codes ('2', '8', '4', '6', '5').
    private void handleKey3(int key) {
        int count = 0;
        int moved = 0;
        int unused1 = 0;
        int unused2 = 0;
        switch (key) {
            case 1:
            case 50:
                if (moveLocked == 0) {
                    // Steps by 10 while that stays within actionValue, otherwise clamps to
                    // actionValue. E.g. with actionValue 25 and cursorX 20, 30 exceeds 25, so
                    // cursorX becomes 25. Only a press already at actionValue sets encounterId 22.
                    if (cursorX + 10 <= actionValue) {
                        cursorX += 10;
                    } else if (cursorX < actionValue) {
                        cursorX = actionValue;
                    } else {
                        autoNext = 1;
                        encounterId = 22;
                    }
                } else {
                    // When locked, this key only releases the lock; the opposite key has no such
                    // branch and does nothing while locked.
                    moveLocked = 0;
                }
                break;
            case 2:
            case 56:
                if (moveLocked == 0) {
                    // There is no clamp here: at cursorX 5 the value stays and encounterId 19 is
                    // set rather than moving to 1.
                    if (cursorX - 10 >= 1) {
                        cursorX -= 10;
                    } else {
                        autoNext = 1;
                        encounterId = 19;
                    }
                }
                break;
            case 4:
            case 52:
                if (moveLocked == 0) {
                    if (cursorX > 1) {
                        cursorX--;
                    } else {
                        autoNext = 1;
                        encounterId = 19;
                    }
                } else if (frame2 == 0) {
                    frame2 = 1;
                } else {
                    frame2 = 0;
                }
                break;
            case 8:
            case 54:
                if (moveLocked == 0) {
                    if (cursorX < actionValue) {
                        cursorX++;
                    } else {
                        autoNext = 1;
                        encounterId = 22;
                    }
                } else if (frame2 == 0) {
                    frame2 = 1;
                } else {
                    frame2 = 0;
                }
                break;
            case 16:
            case 53:
            case 64:
                // The first select press locks and breaks before moved is set, so the screen
                // stays; a later press applies the cell and leaves.
                if (moveLocked == 0) {
                    moveLocked = 1;
                    break;
                }
                // Only frame2 0 applies the cell; frame2 1 just leaves the screen.
                if (frame2 == 0) {
                    int cell;
                    // The cell index is cursorRow*5+col, so rows hold 5 cells. Codes below 11 take
                    // this branch, while 11 and up index blocks at code minus 11, e.g. 13 uses
                    // blocks[2].
                    if ((cell = this.cellData[cursorRow * 5 + col][0]) < 11) {
                        spawnEnemy(this.cellData[cursorRow * 5 + col][1], 0, cursorX, 0);
                        // Every slot whose occupied entry matches this cell is unequipped and
                        // zeroed before attack, defense and max stats are recomputed once.
                        for (int slot = 0; slot < 8; slot++) {
                            if (this.enemyCards[slot][0] > 0 && this.occupied[slot] == cursorRow * 5 + col) {
                                unequip(this.enemyCards[slot][0], this.enemyCards[slot][1], slot);
                                this.enemyCards[slot][0] = 0;
                                this.enemyCards[slot][1] = 0;
                            }
                        }
                        computeAttack(this.difficulty2);
                        computeDefense(this.difficulty2);
                        updateMaxStats(0);
                        this.bagCount = getCaption(5);
                    } else {
                        removeItem(cell, this.blocks[cell - 11][this.cellData[cursorRow * 5 + col][1]][0], cursorX);
                        this.bagCount = getCaption(cell);
                    }
                    // Resets the selection to cell 0 and calls setPattern with that cell's data.
                    cursorRow = 0;
                    col = 0;
                    setPattern(this.cellData[0][0], this.cellData[0][1], 0);
                }
                moved = 1;
                break;
            case 32:
                moved = 1;
                break;
            default:
                break;
        }
        // Select and key 32 both return to prevScreen and reset ctr.
        if (moved == 1) {
            this.screenId = this.prevScreen;
            this.ctr = 0;
        }
    }
}
