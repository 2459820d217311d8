/*
 * Two key handlers share one screen object's state. handleKey2 runs a shop grid. With active3 at
 * 0, the 4 and 6 keys cycle levelIndex over five categories and confirm enters that category's
 * grid. Inside the grid, cursorRow and col pick entry cursorRow*5+col, a three-item menu
 * (selectedRow 1) either buys into the 30-slot inventory or opens digit entry (selectedRow 2), and
 * spawnCount 1 switches to a scrolling text view. handleCommand runs the field: direction keys set
 * facing2 and start or stop walking, and confirm acts on the first of a target, NPC, door or
 * in-line unit. Results pass on through screenId, nextScreen, flags and calls such as loadMap,
 * buildPacket and loadText.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Key handling for the shop screen and for commands on the field.
final class GameScreen extends ScreenPainter implements Runnable {
    private main midlet;
    private Thread thread;
    private int stage;
    private int level2;
    private Image offscreenImage;
    private Image[] tileImages;
    private Image[] unitImages;
    private Image[] itemImages;
    private Image[] effectImages;
    private Image[] uiImages2;
    private int frameCounter;
    private String inputText;
    private int nextScreen;
    private int facing;
    private int active;
    private int menuState;
    /**
     * When 1, command -10 shows text 12 at once, skipping the keyCode check and the save.
     */
    private int aimed;
    /**
     * First line of the text view shown while spawnCount is 1; the 2 and 8 keys keep it between 0
     * and lineCount - 6.
     */
    private int scrollOffset;
    private int lineCount;
    /**
     * 0 while picking a category, 1 inside that category's grid; back at grid level returns it to
     * 0.
     */
    private int active3;
    /**
     * Category index 0 to 4, wrapping at both ends; selects the row of itemCounts and actionTable.
     */
    private int levelIndex;
    /**
     * Grid sub-mode: 0 moves the cursor, 1 is the three-item action menu, 2 is digit entry.
     */
    private int selectedRow;
    /**
     * Highlighted menu item 0 to 2, wrapping: 0 buys, 1 opens digit entry, 2 returns to the grid.
     */
    private int actionSub;
    /**
     * Cell inside the visible window of 15 entries (three rows of five), 0 to 14; the absolute
     * entry is cursorRow * 5 + col.
     */
    private int col;
    /**
     * In digit entry: 0 while typing, 1 and 2 are two buttons that the 4 and 6 keys swap between;
     * confirm on 1 submits, on 2 leaves.
     */
    private int choice;
    private int confirmState;
    /**
     * 1 while the text view of the selected entry is open; key 256 opens it and back closes it.
     */
    private int spawnCount;
    /**
     * Grid row shown at the top of the window; moves by one when the cursor crosses the window's
     * top or bottom edge.
     */
    private int cursorRow;
    /**
     * Index into enemies whose actionId confirm copies, or -1 for none; checked before npcIndex
     * and doorIndex.
     */
    private int targetX;
    /**
     * Index of the door that confirm toggles, or -1 for none; its eight values start at
     * decos[doorIndex << 3].
     */
    private int doorIndex;
    private int actionState;
    /**
     * -1 when unset; otherwise confirm only sets pressTimer.
     */
    private int npcIndex;
    private int pressTimer;
    private int[] mapHeader;
    /**
     * 4 for a purchase, 5 for a code submission, 0 after leaving the shop; passed to buildPacket.
     */
    private int actionCode;
    private int[][] mapLayers;
    private int dialogState;
    private int unitCount;
    private Unit[] units;
    private Actor[] enemies;
    /**
     * Eight ints per door: x and y of the first tile, state 0 or 1 at offset 3, then x,y pairs of
     * two more tiles at offsets 4 and 6.
     */
    private int[] decos;
    private int screenId;
    /**
     * mapSize[0] is the row width used to turn tile x,y into a mapLayers index.
     */
    private int[] mapSize;
    private int stepCounter;
    /**
     * 1 while walking; direction keys toggle it and confirm clears it.
     */
    private int moveState;
    private int dialogHold;
    private int flagA;
    int bonusFlag2;
    private int animationBlock;
    private int actionFlag;
    private int ctr;
    private int keyCode;
    private int attackFlag;
    int heroType;
    private int playerX;
    private int playerY;
    private int playerTileX;
    private int playerTileY;
    private int[][] enemyCards;
    /**
     * 0 to 3 select a row of the attack length table; other values leave attackLength unchanged.
     */
    private int weaponIndex;
    /**
     * weaponLevels[w][0] is weapon w's level, 0 to 6, the column of the length table.
     */
    private int[][] weaponLevels;
    /**
     * Entry count of the open category, copied from itemCounts on entering the grid; limits how
     * far the cursor can scroll down.
     */
    private int bagCount;
    /**
     * Facing 0 to 3 for the 2, 8, 4 and 6 key groups; in the attack scan 0 and 1 face smaller and
     * larger tileY, 2 and 3 smaller and larger tileX.
     */
    private int facing2;
    private int attackPower;
    /**
     * Set to 1 when an attack starts; while set, confirm does nothing and keys 16 and 32 request
     * no screen.
     */
    private int controlLock;
    private int attackLength;
    private int attackFrame;
    private int attackPhase;
    private int attackCounter;
    /**
     * Digits in inputText, at most 11; must equal its length, since back trims with substring.
     */
    private int codeLength;
    /**
     * Per category, five ints per entry: [0] and [1] go to loadMap, [2] is the quantity; released
     * when the shop closes.
     */
    private int[][] actionTable;
    /**
     * Entries per category; an offset at or past this count is an empty cell.
     */
    private int[] itemCounts;
    /**
     * 30 slots of 12 ints; a slot is free when [1] is 0, and [4] holds its stack count.
     */
    private int[][] inventory;
    /**
     * Read at [entry][1] to pick selectedSlot for a code submission.
     */
    private int[][] buildingTable;
    /**
     * Slot handed on with buildPacket: the inventory slot bought into, or a value from
     * buildingTable.
     */
    private int selectedSlot;

    /**
     * Applies one key to the shop state. key is either a small code (1, 2, 4, 8, 16, 32, 64, 256)
     * or a Canvas digit key code, and most small codes share a branch with a digit key. At the
     * end, if flag is 1 and the cursor sits on a real entry, loadMap runs with mode 1 for the
     * entry under the cursor.
     */
    private void handleKey2(int key) {
        // 1 = refresh the selected entry; when buying, 2 = no free slot, 3 = stack full
        int flag = 0;
        int slot = 0;
        // Absolute entry before the key moves the cursor; used in the bounds checks below and
        // recomputed at the end.
        int offset = this.cursorRow * 5 + this.col;
        switch (key) {
            case 1:
            case Canvas.KEY_NUM2:
                if (this.active3 == 1 && this.spawnCount == 0) {
                    if (this.selectedRow == 0) {
                        // Inside the window, move up a row; at the top edge, scroll instead and
                        // leave col alone so the offset still drops by five. Example: col 2,
                        // cursorRow 1 is entry 7; afterwards cursorRow is 0 and the entry is 2.
                        if (this.col - 5 >= 0) {
                            this.col -= 5;
                        } else if (this.cursorRow > 0) {
                            this.cursorRow--;
                            this.ctr = 0;
                        }
                        // flag is set even when the cursor could not move, so the entry is
                        // reloaded anyway.
                        flag = 1;
                    } else if (this.selectedRow == 1) {
                        if (this.actionSub > 0) {
                            this.actionSub--;
                        } else {
                            this.actionSub = 2;
                        }
                    } else if (this.selectedRow == 2) {
                        // case 1 shares this branch, so only the digit key (code 50) types a 2;
                        // code 1 instead returns choice to 0 from either button.
                        if (this.choice == 0 && key == 50) {
                            if (this.codeLength < 11) {
                                this.inputText += "2";
                                this.codeLength++;
                            }
                        } else if (this.choice == 1 || this.choice == 2) {
                            this.choice = 0;
                        }
                    }
                } else if (this.active3 == 1 && this.spawnCount == 1 && this.scrollOffset > 0) {
                    this.scrollOffset--;
                }

                break;
            case 2:
            case Canvas.KEY_NUM8:
                if (this.active3 == 1 && this.spawnCount == 0) {
                    if (this.selectedRow == 0) {
                        // Scroll only if the entry five below exists: offset + 5 must not pass
                        // bagCount - 1. Example: bagCount 18, col 12, cursorRow 0 gives 17 <= 17,
                        // so cursorRow becomes 1 and the cursor lands on entry 17.
                        if (this.col + 5 < 15) {
                            this.col += 5;
                        } else if (offset + 5 <= this.bagCount - 1) {
                            this.cursorRow++;
                            this.ctr = 0;
                        }
                        flag = 1;
                    } else if (this.selectedRow == 1) {
                        if (this.actionSub < 2) {
                            this.actionSub++;
                        } else {
                            this.actionSub = 0;
                        }
                    } else if (this.selectedRow == 2) {
                        // Code 2 only moves from typing to the first button; it does nothing on
                        // the buttons.
                        if (this.choice == 0 && key == 56) {
                            if (this.codeLength < 11) {
                                this.inputText += "8";
                                this.codeLength++;
                            }
                        } else if (this.choice == 0) {
                            this.choice = 1;
                        }
                    }
                } else if (this.active3 == 1 && this.spawnCount == 1 && this.scrollOffset < this.lineCount - 6) {
                    this.scrollOffset++;
                }

                break;
            case 4:
            case Canvas.KEY_NUM4:
                // At category level, left wraps 0 to 4 and resets the cursor to the first entry.
                if (this.active3 == 0) {
                    if (this.levelIndex > 0) {
                        this.levelIndex--;
                    } else {
                        this.levelIndex = 4;
                    }

                    this.cursorRow = 0;
                    this.col = 0;
                    flag = 1;
                } else if (this.active3 == 1 && this.spawnCount == 0) {
                    if (this.selectedRow == 0) {
                        if (this.col > 0) {
                            this.col--;
                        } else if (this.cursorRow > 0) {
                            this.col += 4;
                            this.cursorRow--;
                        }
                        flag = 1;
                    } else if (this.selectedRow == 2) {
                        if (this.choice == 0 && key == 52) {
                            if (this.codeLength < 11) {
                                this.inputText += "4";
                                this.codeLength++;
                            }
                        } else if (this.choice == 1 || this.choice == 2) {
                            // The 4 and 6 keys both swap between buttons 1 and 2.
                            if (this.choice == 2) {
                                this.choice = 1;
                            } else {
                                this.choice = 2;
                            }
                        }
                    }
                }
                break;
            case 8:
            case Canvas.KEY_NUM6:
                if (this.active3 == 0) {
                    if (this.levelIndex < 4) {
                        this.levelIndex++;
                    } else {
                        this.levelIndex = 0;
                    }

                    this.cursorRow = 0;
                    this.col = 0;
                    flag = 1;
                } else if (this.active3 == 1 && this.spawnCount == 0) {
                    if (this.selectedRow == 0) {
                        if (this.col < 14) {
                            this.col++;
                        } else if (offset < this.bagCount - 1) {
                            this.cursorRow++;
                            this.col -= 4;
                            this.ctr = 0;
                        }
                        flag = 1;
                    } else if (this.selectedRow == 2) {
                        if (this.choice == 0 && key == 54) {
                            if (this.codeLength < 11) {
                                this.inputText += "6";
                                this.codeLength++;
                            }
                        } else if (this.choice == 1 || this.choice == 2) {
                            if (this.choice == 2) {
                                this.choice = 1;
                            } else {
                                this.choice = 2;
                            }
                        }
                    }
                }
                break;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                // These digit keys only type. key - 48 turns the key code into its digit and the
                // int is appended as text, so KEY_NUM7 (55) adds "7".
                if (this.active3 == 1 && this.spawnCount == 0 && this.selectedRow == 2) {
                    if (this.choice == 0 && this.codeLength < 11) {
                        this.inputText += key - 48;
                        this.codeLength++;
                    }
                }
                break;
            case 16:
            case Canvas.KEY_NUM5:
            case 64:
                // Confirm at category level opens the grid and fixes bagCount for the chosen
                // category.
                if (this.active3 == 0) {
                    this.active3 = 1;
                    this.bagCount = itemCounts[this.levelIndex];
                    flag = 1;
                } else if (this.active3 == 1 && this.spawnCount == 0) {
                    if (this.selectedRow == 0) {
                        // Empty cells past the category's entries open no menu.
                        if (offset < itemCounts[this.levelIndex]) {
                            this.selectedRow = 1;
                        }
                    } else if (this.selectedRow == 1) {
                        if (this.actionSub == 0) {
                            // loadMap gets the entry's [0] and [1] values with mode 0; from here
                            // mapHeader is read as the 12-int record of that entry.
                            this.loadMap(actionTable[this.levelIndex][(this.cursorRow * 5 + this.col) * 5], actionTable[this.levelIndex][(this.cursorRow * 5 + this.col) * 5 + 1], 0);
                            int n = 0;
                            // Entry types 2 to 5 never stack: each purchase takes a whole free
                            // slot, and a full inventory gives flag 2.
                            if (actionTable[this.levelIndex][(this.cursorRow * 5 + this.col) * 5] > 1 && actionTable[this.levelIndex][(this.cursorRow * 5 + this.col) * 5] < 6) {
                                // Non-stacking item: take the first empty slot
                                while (n < 30 && flag == 0) {
                                    if (this.inventory[n][1] == 0) {
                                        for (int k = 0; k < 12; k++) {
                                            this.inventory[n][k] = this.mapHeader[k];
                                        }

                                        slot = n;
                                        flag = 1;
                                    } else {
                                        n++;
                                    }
                                }
                                if (flag != 1) {
                                    flag = 2;
                                }
                            } else {
                                // Stacking item: add to a matching slot, else take an empty one
                                this.mapHeader[4] = actionTable[this.levelIndex][(this.cursorRow * 5 + this.col) * 5 + 2];
                                while (n < 30 && flag == 0) {
                                    // A slot matches when both [0] and [1] equal the record's; the
                                    // first match wins.
                                    if (this.inventory[n][0] == this.mapHeader[0] && this.inventory[n][1] == this.mapHeader[1]) {
                                        flag = 1;
                                    } else {
                                        n++;
                                    }
                                }
                                if (flag == 1) {
                                    // The stacked total must stay below 99, or flag becomes 3 and
                                    // nothing changes. Example: 90 held plus 5 gives 95 and is
                                    // stored; 95 plus 5 gives 100 and is refused.
                                    if (this.inventory[n][4] + this.mapHeader[4] < 99) {
                                        this.inventory[n][4] += this.mapHeader[4];
                                        slot = n;
                                        flag = 1;
                                    } else {
                                        flag = 3;
                                    }
                                } else {
                                    // With no matching stack, copy the record into the first free
                                    // slot, or give flag 2 if none is free.
                                    for (int emptyIndex = 0; emptyIndex < 30 && flag == 0; emptyIndex++) {
                                        if (this.inventory[emptyIndex][1] == 0) {
                                            for (int k = 0; k < 12; k++) {
                                                this.inventory[emptyIndex][k] = this.mapHeader[k];
                                            }

                                            slot = emptyIndex;
                                            flag = 1;
                                        }
                                    }

                                    if (flag != 1) {
                                        flag = 2;
                                    }
                                }
                            }
                            // The inventory is already changed when buildPacket runs; on success
                            // flag stays 1, so the final refresh also reloads the entry.
                            this.actionCode = 4;
                            if (flag == 1) {
                                this.selectedSlot = slot;
                                this.buildPacket(this.actionCode);
                                this.screenId = 45;
                                this.loadText(11, 3);
                                this.confirmState = 0;
                            } else if (flag == 2 || flag == 3) {
                                // A full inventory and an over-full stack both lead to screen 23.
                                this.showScreen(23);
                            }
                        } else if (this.actionSub == 1) {
                            // Digit entry starts with an empty code.
                            this.selectedRow = 2;
                            this.actionSub = 0;
                            this.choice = 0;
                            this.inputText = "";
                            this.codeLength = 0;
                        } else if (this.actionSub == 2) {
                            this.selectedRow = 0;
                            this.actionSub = 0;
                            this.choice = 0;
                        }
                    } else if (this.selectedRow == 2) {
                        if (this.choice == 0 && key == 53) {
                            if (this.codeLength < 11) {
                                this.inputText += "5";
                                this.codeLength++;
                            }
                        } else if (this.choice == 1) {
                            this.actionCode = 5;
                            // A code needs 10 or 11 digits; a shorter one shows screen 24 and
                            // stays in entry.
                            if (this.codeLength >= 10) {
                                // buildingTable is indexed by the entry alone, without the
                                // category that actionTable uses.
                                this.selectedSlot = this.buildingTable[this.cursorRow * 5 + this.col][1];
                                this.mapHeader[4] = actionTable[this.levelIndex][(this.cursorRow * 5 + this.col) * 5 + 2];
                                this.buildPacket(this.actionCode);
                                this.screenId = 45;
                                this.confirmState = 0;
                                this.loadText(11, 3);
                            } else {
                                this.showScreen(24);
                            }
                        }
                        // This is a separate check, not part of the chain above: confirm on button
                        // 2 returns from digit entry to the grid.
                        if (this.choice == 2) {
                            this.selectedRow = 0;
                            this.actionSub = 0;
                            this.choice = 0;
                        }
                    }
                }
                break;
            case 32:
                // Back at category level closes the shop: screenId 49, category reset to 0, and
                // uiImages2 and actionTable released. flag stays 0, so the final refresh never
                // reads actionTable after it is dropped.
                if (this.active3 == 0) {
                    this.facing = 2;
                    this.actionCode = 0;
                    this.active = 1;
                    this.levelIndex = 0;
                    this.screenId = 49;
                    this.uiImages2 = null;
                    this.actionTable = null;
                } else if (this.active3 == 1) {
                    // Back unwinds one level at a time: text view first, then the menu or digit
                    // entry, then the grid itself.
                    if (this.spawnCount == 1) {
                        this.scrollOffset = 0;
                        this.spawnCount = 0;
                    } else if (this.selectedRow == 0) {
                        this.active3 = 0;
                    } else if (this.selectedRow == 1) {
                        this.selectedRow = 0;
                        this.actionSub = 0;
                        this.choice = 0;
                    } else if (this.selectedRow == 2) {
                        // In digit entry, back deletes the last digit; with none typed it does
                        // nothing.
                        if (this.codeLength > 0) {
                            this.inputText = this.inputText.substring(0, this.codeLength - 1);
                            this.codeLength--;
                        }
                    } else {
                        this.active3 = 0;
                    }
                }
                break;
            case 256:
                // Key 256 opens the text view only in cursor mode and only for a real entry under
                // the cursor.
                if (this.active3 == 1 && this.selectedRow == 0 && offset < itemCounts[this.levelIndex] && this.spawnCount == 0) {
                    flag = 1;
                    this.spawnCount = 1;
                }
                break;
            default:
                break;
        }
        // Recompute after navigation so the refresh uses the new cursor position.
        offset = this.cursorRow * 5 + this.col;
        if (flag == 1 && offset < itemCounts[this.levelIndex]) {
            this.loadMap(actionTable[this.levelIndex][(this.cursorRow * 5 + this.col) * 5], actionTable[this.levelIndex][(this.cursorRow * 5 + this.col) * 5 + 1], 1);
        }
    }

    /**
     * Applies one field command. Direction keys change facing and walking, 16 and 32 request a
     * screen through nextScreen, and confirm (KEY_NUM5 or 64) runs the first interaction that
     * applies. -10, 256 and 512 show text or use the weapon.
     */
    private void handleCommand(int key) {
        // Attack lengths per hero type, weapon and weapon level
        int lengths[][][] = new int[2][][];
        // Indexed [heroType][weaponIndex][weapon level] and rebuilt on every call; the value plus
        // one becomes attackLength.
        int rows[][] = new int[4][];
        rows[0] = (new int[]{0, 1, 2, 3, 4, 4, 4});
        rows[1] = (new int[]{0, 1, 2, 2, 2, 2, 2});
        rows[2] = (new int[]{0, 1, 2, 3, 3, 3, 3});
        rows[3] = (new int[]{0, 1, 2, 2, 2, 2, 2});
        lengths[0] = rows;
        rows = new int[4][];
        // Hero type 1's first weapon reaches 5 at levels 5 and 6, where type 0 stops at 4.
        rows[0] = (new int[]{0, 1, 2, 3, 4, 5, 5});
        rows[1] = (new int[]{0, 1, 2, 2, 2, 2, 2});
        rows[2] = (new int[]{0, 1, 2, 2, 2, 2, 2});
        rows[3] = (new int[]{0, 1, 2, 2, 2, 2, 2});
        lengths[1] = rows;
        switch (key) {
            case -10:
                // Every branch of -10 sets doorIndex to 10 and raises actionFlag and
                // animationBlock; only the last branch also calls saveProgress.
                if (aimed == 1) {
                    loadText(12, 0);
                    doorIndex = 10;
                    actionFlag = 1;
                    animationBlock = 1;
                    return;
                }
                // keyCode 35 to 37 or one of the listed values picks text 40 and skips the save.
                if ((keyCode > 34 && keyCode < 38) || keyCode == 12 || keyCode == 71 || keyCode == 78 || keyCode == 42 || keyCode == 54 || keyCode == 19 || keyCode == 64) {
                    loadText(40, 0);
                    doorIndex = 10;
                    actionFlag = 1;
                    animationBlock = 1;
                    return;
                } else {
                    loadText(48, 0);
                    doorIndex = 10;
                    actionFlag = 1;
                    animationBlock = 1;
                    saveProgress();
                    return;
                }

            case 1:
            case Canvas.KEY_NUM2:
                // While walking with flagA not 1, pressing the current direction again stops and
                // another direction only turns. Otherwise walking starts and stage, level2 and
                // dialogHold are set to 1.
                if (moveState != 0 && flagA != 1) {
                    if (facing2 == 0) {
                        moveState = 0;
                    }
                } else {
                    moveState = 1;
                    dialogHold = 1;
                    stage = 1;
                    level2 = 1;
                }
                // attackPower always follows the new facing.
                facing2 = 0;
                attackPower = 0;
                return;

            case 2:
            case Canvas.KEY_NUM8:
                if (moveState != 0 && flagA != 1) {
                    if (facing2 == 1) {
                        moveState = 0;
                    }
                } else {
                    moveState = 1;
                    dialogHold = 1;
                    stage = 1;
                    level2 = 1;
                }
                facing2 = 1;
                attackPower = 1;
                return;

            case 4:
            case Canvas.KEY_NUM4:
                if (moveState != 0 && flagA != 1) {
                    if (facing2 == 2) {
                        moveState = 0;
                    }
                } else {
                    moveState = 1;
                    dialogHold = 1;
                    stage = 1;
                    level2 = 1;
                }
                facing2 = 2;
                attackPower = 2;
                return;

            case 8:
            case Canvas.KEY_NUM6:
                if (moveState != 0 && flagA != 1) {
                    if (facing2 == 3) {
                        moveState = 0;
                    }
                } else {
                    moveState = 1;
                    dialogHold = 1;
                    stage = 1;
                    level2 = 1;
                }
                facing2 = 3;
                attackPower = 3;
                return;

            case 16:
            case 32:
                // Refused while an attack phase is running or controls are locked; 16 asks for
                // screen 22, 32 for screen 21.
                if (attackPhase == 0 && controlLock != 1) {
                    if (key == 16) {
                        nextScreen = 22;
                        return;
                    }
                    nextScreen = 21;
                }
                break;

            case Canvas.KEY_NUM5:
            case 64:
                // Confirm always stops walking, even when nothing else happens.
                moveState = 0;
                if (controlLock == 0 && attackFlag == 1) {
                    // Interactions are tried in a fixed order and only the first that applies
                    // runs: target, NPC, door, then attack.
                    if (targetX != -1) {
                        actionState = enemies[targetX].actionId;
                        return;
                    }
                    if (npcIndex != -1) {
                        pressTimer = 1;
                        return;
                    }
                    if (doorIndex != -1) {
                        // Toggle the door and mark its three tiles on map layer 3
                        if (decos[(doorIndex << 3) + 3] == 0) {
                            decos[(doorIndex << 3) + 3] = 1;
                            mapLayers[3][decos[(doorIndex << 3) + 1] * mapSize[0] + decos[doorIndex << 3]]++;
                            mapLayers[3][decos[(doorIndex << 3) + 5] * mapSize[0] + decos[(doorIndex << 3) + 4]]++;
                            mapLayers[3][decos[(doorIndex << 3) + 7] * mapSize[0] + decos[(doorIndex << 3) + 6]]++;
                            loadText(33, 0);
                        } else if (decos[(doorIndex << 3) + 3] == 1) {
                            // Going 0 to 1 adds one to each tile and 1 to 0 subtracts one, so a
                            // full cycle restores the layer.
                            decos[(doorIndex << 3) + 3] = 0;
                            mapLayers[3][decos[(doorIndex << 3) + 1] * mapSize[0] + decos[doorIndex << 3]]--;
                            mapLayers[3][decos[(doorIndex << 3) + 5] * mapSize[0] + decos[(doorIndex << 3) + 4]]--;
                            mapLayers[3][decos[(doorIndex << 3) + 7] * mapSize[0] + decos[(doorIndex << 3) + 6]]--;
                            loadText(1, 0);
                        }
                        // A state other than 0 or 1 changes nothing but still sets these flags.
                        actionFlag = 1;
                        animationBlock = 1;
                        return;
                    }
                    // An attack also needs enemyCards[0][0] non-zero and bonusFlag2 set.
                    if (enemyCards[0][0] != 0 && bonusFlag2 == 1 && controlLock == 0) {
                        // Turn toward a nearby unit in line with the player, preferring the current facing
                        int side = 0;
                        int newFacing = -1;
                        int[] sides = new int[4];
                        for (int u = 0; u < unitCount; u++) {
                            // A unit counts if its state is 1, health is above 0, it is within 30
                            // of the player on both axes, and it shares the player's tile column
                            // or row.
                            if (units[u].state == 1 && units[u].health > 0 && absDiff(units[u].x, playerX) <= 30
                                    && absDiff(units[u].y, playerY) <= 30) {
                                if (units[u].tileX == playerTileX) {
                                    if (units[u].tileY < playerTileY) {
                                        sides[0] = 1;
                                    } else {
                                        sides[1] = 1;
                                    }
                                } else if (units[u].tileY == playerTileY) {
                                    if (units[u].tileX < playerTileX) {
                                        sides[2] = 1;
                                    } else {
                                        sides[3] = 1;
                                    }
                                }
                            }
                        }
                        // Keep the current facing if a unit lies that way; otherwise the loop
                        // keeps the last set side, so the highest index wins. Example: facing 2
                        // with sides {1,0,0,1} gives facing 3. With no side set the facing stays.
                        if (sides[facing2] != 1) {
                            for (; side < 4; side++) {
                                if (sides[side] > 0) {
                                    newFacing = side;
                                }
                            }
                        } else {
                            newFacing = facing2;
                        }
                        if (newFacing > -1) {
                            facing2 = newFacing;
                        }
                        controlLock = 1;
                        // Attack state restarts from zero, aimed along the chosen facing.
                        attackFrame = 0;
                        attackPhase = 0;
                        attackPower = facing2;
                        // Example: heroType 1, weaponIndex 0, level 5 gives 5 + 1 = 6. weaponIndex
                        // 4 or more leaves attackLength unchanged.
                        if (weaponIndex == 0) {
                            attackLength = lengths[heroType][weaponIndex][weaponLevels[weaponIndex][0]] + 1;
                        } else if (weaponIndex < 4) {
                            attackLength = lengths[heroType][weaponIndex][weaponLevels[weaponIndex][0]] + 1;
                        }
                        attackCounter = 0;
                        stepCounter = 0;
                        return;
                    }
                }
                break;

            case 256:
                animationBlock = 1;
                // keyCode selects the text, loaded with mode 1 for screen 25.
                screenId = 25;
                loadText(keyCode, 1);
                dialogState = 0;
                return;

            case 512:
                // Without bonusFlag2 the key is ignored.
                if (bonusFlag2 == 1) {
                    useWeapon(weaponIndex);
                    return;
                }
                break;

            default:
                break;
        }
    }
}
