/*
 * Turns key codes into state changes for three screens: a layered menu with settings and an exit
 * confirmation, a scrolling card grid shared by two screens, and a selection list whose options
 * depend on type. The handlers never draw; they only write fields such as screenId, nextScreen,
 * frameTick, and the autoNext plus encounterId pair, which other code reads on later frames. The
 * grid handler addresses cells as cursorRow * 5 + col and, after most moves, refreshes the cell
 * under the cursor with setPattern. Screen changes usually zero frameTick so the new screen's
 * timing starts fresh.
 */
package game;
import javax.microedition.lcdui.Image;

final class GameScreen extends ScreenPainter implements Runnable {

    private Thread thread;
    public SoundPlayer sound;
    private int tick;
    private String message;
    private byte mode;
    private boolean gameOver;      // 退出确认框是否打开
    private int chrOffset;
    private Image[] iconImages;
    private Image[] cardImages;
    private Image[] uiImages;
    private Image[] itemImages;
    private int animFrame;
    private int frameTick2;
    private int nextScreen;        // 下一界面ID
    private int modeFlag;
    private int stageIndex;
    /**
     * Holds grid indices; handleBoardKey compares occupied[slot] with the current cell index to
     * find which enemyCards slot already holds that cell.
     */
    private int[] occupied;
    private int scrollOffset;
    private int touchId;
    private int levelIndex;
    private int subState;
    private int selectedRow;       // 当前选中行
    private int actionSub;
    /**
     * In handleBoardKey this ranges 0..14, a position inside a window of three rows of five, while
     * cursorRow scrolls that window one row at a time.
     */
    private int col;               // 当前光标所在列（0-4）
    private int choice;
    private int menuLevel;
    private int listExpanded;
    private int cursorRow;         // 当前翻页行
    private int flagState;         // 背包分页（0-2）
    private int animationBlock;
    private int[] mapHeader;
    private String lastText;
    private int mapOffsetX;
    private int coinCount;         // 金币总数
    private int offsetY;           // 垂直偏移量
    private int fee;               // 费用值
    private int[] available;
    private int type;
    private int actionType2;
    private int[] battleParams;
    private int dialogType;        // 弹窗类型
    private int actionValue;
    private int cursorX;
    private int moveLocked;
    private int frame2;
    /**
     * Rows of four ints for up to three picks; handleSelectKey replaces it with a fresh 3x4 array,
     * which drops any earlier picks.
     */
    private int[][] battleTable;
    private String[] itemNames2;
    private int canEscape;         // 双方卡牌都已选定时为1
    private int screenId;          // 当前界面ID
    private int prevScreen;
    private int flagA;
    private int blockFlag;
    private int settingValue;      // 设置项数值（0-9）
    private int autoNext;          // 非零表示下一帧弹出提示
    private int encounterId;       // 提示编号
    private int frameTick;
    private int lastCard;
    private int locationId;
    int state;
    private int[] stats2;
    /**
     * Per actionSub entry: [0] card type, [1] item index, [2] a value reset to 0 when a type-7
     * card is placed.
     */
    private int[][] slotData;
    /**
     * Per actionSub entry for type-7 cards: [0] the frameTick2 value at placement, [1] the result
     * of getSkillPower for the item.
     */
    private int[][] enemyTimers;
    /**
     * Per row {card type, item index} of the card equipped in row selectedRow; both are 0 when the
     * row is empty.
     */
    private int[][] enemyCards;
    private int[][] itemTable;
    private int entityCount;
    private int[][] cellData;      // 每格卡牌信息（cellData[行*5+列]={类型,索引}）
    private int bagCount;          // 背包物品总数
    private int[][][] blocks;
    private int flagC;             // 通用标志C

    /**
     * Handles one key on the menu screen: menuLevel 0 is the row list, and level 1 is either the
     * text view (row 2) or the settings (row 3). Two codes map to each direction, and OK has
     * three. Results leave through nextScreen, screenId, autoNext with encounterId, or
     * saveProgress.
     */
    private void handleMenuKey(int key) {
        // Set only by left or right in the settings row when actionSub is neither 0 nor 1; after
        // the main switch it toggles flagA for actionSub 2 or flagC for actionSub 3.
        boolean actionKey = false;

        // 退出确认框打开时只响应确认与取消
        if (gameOver) {
            // While the confirmation is open, every key returns here, so setFrameDelay is skipped
            // for all of them.
            switch (key) {
                case 16:
                case 53:
                case 64:
                    // Clearing the flag first means the next key goes back to the normal menu
                    // handling.
                    gameOver = false;
                    nextScreen = 6;
                    return;
                case 32:
                    gameOver = false;
                    frameTick = 0;
                    break;
                default:
                    break;
            }
            return;
        }

        switch (key) {
            case 1:
            case 50: // UP
                if (menuLevel == 0) {
                    // selectedRow wraps through 0..4: up from 0 gives 4, and down from 4 gives 0.
                    if (selectedRow > 0) selectedRow--;
                    else selectedRow = 4;
                } else if (menuLevel == 1) {
                    if (selectedRow == 3) {
                        // Up stops at 0 but down wraps 1 to 0, so actionSub stays within 0..1 in
                        // the settings row.
                        if (actionSub > 0) actionSub--;
                        else actionSub = 0;
                    } else if (selectedRow == 2 && scrollOffset > 0) {
                        // The text row scrolls within 0..12, clamped at both ends with no wrap.
                        scrollOffset--;
                    }
                }
                break;
            case 2:
            case 56: // DOWN
                if (menuLevel == 0) {
                    if (selectedRow < 4) selectedRow++;
                    else selectedRow = 0;
                } else if (menuLevel == 1) {
                    if (selectedRow == 3) {
                        if (actionSub < 1) actionSub++;
                        else actionSub = 0;
                    } else if (selectedRow == 2 && scrollOffset < 12) {
                        scrollOffset++;
                    }
                }
                break;
            case 4:
            case 52: // LEFT
                if (menuLevel == 1 && selectedRow == 3) {
                    if (actionSub == 0) {
                        // Left and right do the same thing here: volume flips between 0 and 3, and
                        // applyVolume passes the new value on to the player.
                        sound.volume = sound.volume == 0 ? 3 : 0;
                        sound.applyVolume();
                    } else if (actionSub == 1) {
                        // settingValue wraps within 0..9: left from 0 gives 9, right from 9 gives
                        // 0.
                        if (settingValue > 0) settingValue--;
                        else settingValue = 9;
                    } else {
                        actionKey = true;
                    }
                }
                break;
            case 8:
            case 54: // RIGHT
                if (menuLevel == 1 && selectedRow == 3) {
                    if (actionSub == 0) {
                        sound.volume = sound.volume == 0 ? 3 : 0;
                        sound.applyVolume();
                    } else if (actionSub == 1) {
                        if (settingValue < 9) settingValue++;
                        else settingValue = 0;
                    } else {
                        actionKey = true;
                    }
                }
                break;
            case 16:
            case 53:
            case 64: // OK
                if (menuLevel == 0) {
                    // Rows 2 and 3 open a level-1 view; rows 0, 1 and 4 act at once.
                    if (selectedRow != 2 && selectedRow != 3) {
                        if (selectedRow == 0) {
                            // Row 0 is refused with prompt 12 while modeFlag is 1, or with prompt
                            // 40 for locationId 35..38 or one of the listed values. For example,
                            // locationId 36 shows prompt 40 and the menu stays at level 0, while
                            // 34 is not listed and opens level 1 after saveProgress.
                            if (modeFlag == 1) {
                                autoNext = 1;
                                encounterId = 12;
                            } else if (locationId > 34 && locationId <= 38 || locationId == 12 || locationId == 71
                                    || locationId == 78 || locationId == 42 || locationId == 54 || locationId == 19
                                    || locationId == 64 || locationId == 80) {
                                autoNext = 1;
                                encounterId = 40;
                                menuLevel = 0;
                            } else {
                                menuLevel = 1;
                                saveProgress();
                            }
                        } else if (selectedRow == 1) {
                            nextScreen = 2;
                        } else if (selectedRow == 4) {
                            // Returns early, so the frameTick reset and setFrameDelay below do not
                            // run when the confirmation opens.
                            gameOver = true;
                            return;
                        }
                    } else {
                        menuLevel = 1;
                        actionSub = 0;
                        if (selectedRow == 2) {
                            // Only the text row loads content; the settings row opens on its first
                            // entry because actionSub was just zeroed.
                            loadText(5, 3);
                        }
                    }
                } else if (menuLevel == 1) {
                    // In the settings view OK changes no setting, only frameTick; in the text view
                    // it closes back to level 0.
                    if (selectedRow == 2) {
                        menuLevel = 0;
                    }
                } else if (menuLevel == 2) {
                    menuLevel = 0;
                }
                frameTick = 0;
                break;
            case 32: // BACK
                if (menuLevel == 0) {
                    // Back at the top level branches on cursorRow, not on selectedRow: 0 switches
                    // to screen 13 and clears touchId, and any other value requests nextScreen 2.
                    if (cursorRow == 0) {
                        screenId = 13;
                        touchId = 0;
                    } else {
                        nextScreen = 2;
                    }
                } else if (menuLevel == 1) {
                    menuLevel = 0;
                    // Leaving the settings row calls clearScreen; leaving the text row does not.
                    if (selectedRow == 3) {
                        clearScreen();
                    }
                }
                frameTick = 0;
                break;
            default:
                break;
        }

        if (actionKey) {
            switch (actionSub) {
                case 2:
                    if (flagA == 0) flagA = 1;
                    else flagA = 0;
                    break;
                case 3:
                    if (flagC == 0) flagC = 1;
                    else flagC = 0;
                    break;
                default:
                    break;
            }
        }

        // Reached after every key except those handled under the confirmation flag and row 4's
        // early return.
        setFrameDelay();
    }

    /**
     * Handles one key on the card grid for screen 20, which equips, slots or uses cards depending
     * on subState, and for screen 35, which fills battleTable rows through dialogType stages.
     * cellData[ci] is {card type, item index}, and several branches use the item index as a row of
     * itemTable. subState 3 is a yes/no confirmation in which left and right only flip choice.
     */
    private void handleBoardKey(int key) {
        boolean needChkInst = false;
        int ti = 0;
        // Computed before any move, so OK, info and 512 act on the cell the cursor was on when the
        // key arrived. Example: cursorRow 2, col 7 gives cell 17.
        int ci = cursorRow * 5 + col; // idx
        switch (key) {
            case 1:
            case 50: // UP
                if (subState != 3) {
                    // Up moves within the window while col is 5 or more; from the top row it
                    // scrolls the window up instead, keeping col. Example: cursorRow 1, col 2
                    // becomes cursorRow 0, col 2, so the cell goes from 7 to 2.
                    if (col - 5 >= 0) {
                        col -= 5;
                    } else if (cursorRow > 0) {
                        cursorRow--;
                        frameTick = 0;
                    }
                    needChkInst = true;
                }
                break;
            case 2:
            case 56: // DOWN
                if (subState != 3) {
                    // Down scrolls only if the cell below exists. Example: bagCount 20, cursorRow
                    // 0, col 12 gives cell 12; 12 + 5 = 17 is at most 19, so cursorRow becomes 1
                    // and the cell becomes 17.
                    if (col + 5 < 15) {
                        col += 5;
                    } else if (ci + 5 <= bagCount - 1) {
                        cursorRow++;
                        frameTick = 0;
                    }
                    needChkInst = true;
                }
                break;
            case 4:
            case 52: // LEFT
                if (subState == 3) {
                    if (choice == 0) {
                        choice = 1;
                        break;
                    }
                    choice = 0;
                    break;
                }
                // At col 0 the cursor goes to col 4 of a window scrolled up one row. The cell goes
                // from r*5 to (r-1)*5+4, the cell just before it.
                if (col > 0) {
                    col--;
                } else if (cursorRow > 0) {
                    col += 4;
                    cursorRow--;
                    frameTick = 0;
                }
                needChkInst = true;
                break;
            case 8:
            case 54: // RIGHT
                if (subState == 3) {
                    if (choice == 0) {
                        choice = 1;
                        break;
                    }
                    choice = 0;
                    break;
                }
                // At col 14 the window scrolls down and col drops to 10, so the cell goes from
                // r*5+14 to (r+1)*5+10, one past it. This happens only while a later cell exists
                // under bagCount.
                if (col < 14) {
                    col++;
                } else if (ci < bagCount - 1) {
                    cursorRow++;
                    col -= 4;
                    frameTick = 0;
                }
                needChkInst = true;
                break;
            case 16:
            case 53:
            case 64: // 放置卡牌
                if (screenId == 20) {
                    if (subState == 0) {
                        // In subState 0 an occupied cell with coinCount above stats2[0] never
                        // equips directly. Within 5 above, it searches itemTable for an entry with
                        // [0] 32 and [1] 10, keeps its [4] in chrOffset and sets ti to 100 to end
                        // the loop. A hit opens the confirmation; a miss or a larger margin raises
                        // prompt 0. For example, stats2[0] 10 with coinCount 13 searches, and with
                        // coinCount 16 it prompts at once.
                        if (cellData[ci][0] > 0 && coinCount > stats2[0]) {
                            if (coinCount <= stats2[0] + 5) {
                                while (ti < entityCount) {
                                    if (itemTable[ti][0] == 32 && itemTable[ti][1] == 10) {
                                        chrOffset = itemTable[ti][4];
                                        ti = 100;
                                        continue;
                                    }
                                    ti++;
                                }
                            } else {
                                ti = 0;
                            }

                            if (ti == 100) {
                                subState = 3;
                                choice = 0;
                                loadText(22, 3);
                            } else {
                                autoNext = 1;
                                encounterId = 0;
                            }
                        } else {
                            if (cellData[ci][0] > 0 && coinCount > stats2[0]) {
                                if (coinCount <= stats2[0] + 5) {
                                    while (ti < entityCount) {
                                        if (itemTable[ti][0] == 32 && itemTable[ti][1] == 10) {
                                            chrOffset = itemTable[ti][4];
                                            col = 0;
                                            ti = 100;
                                            continue;
                                        }
                                        ti++;
                                    }
                                } else {
                                    ti = 0;
                                }

                                if (ti == 100) {
                                    subState = 3;
                                    choice = 0;
                                    loadText(22, 3);
                                } else {
                                    autoNext = 1;
                                    encounterId = 0;
                                }
                            }
                            // 卸下当前行已装备的卡牌
                            if (enemyCards[selectedRow][0] > 0)
                                unequip(enemyCards[selectedRow][0], enemyCards[selectedRow][1], selectedRow);
                            // 装备新卡牌
                            if (cellData[ci][0] > 0) {
                                enemyCards[selectedRow][0] = cellData[ci][0]; // 卡牌类型
                                enemyCards[selectedRow][1] = cellData[ci][1]; // 物品索引
                            } else {
                                // Choosing an empty cell clears the row, so the same OK also
                                // serves to unequip; the old card is always unequipped before the
                                // new one is equipped.
                                enemyCards[selectedRow][0] = 0;
                                enemyCards[selectedRow][1] = 0;
                            }
                            // 应用装备效果
                            if (enemyCards[selectedRow][0] > 0)
                                equip(enemyCards[selectedRow][0], enemyCards[selectedRow][1], selectedRow);
                        }
                    } else if (subState == 1) {
                        // subState 1 writes into slot actionSub. Type 1 copies the item index, and
                        // type 7 also records the current frameTick2 and the item's skill power.
                        // Other types change only [0] and leave [1] as it was.
                        slotData[actionSub][0] = cellData[ci][0]; // 卡牌类型
                        if (cellData[ci][0] == 1) {
                            slotData[actionSub][1] = cellData[ci][1]; // 设置物品索引
                        } else if (cellData[ci][0] == 7) {
                            slotData[actionSub][2] = 0;
                            enemyTimers[actionSub][0] = frameTick2;
                            int itemIndex = cellData[ci][1];
                            slotData[actionSub][1] = itemIndex;
                            enemyTimers[actionSub][1] = getSkillPower(itemIndex);
                        }
                    } else if (subState == 2) {
                        if (cellData[ci][0] == 1) {
                            // 消耗物品并应用效果
                            applyItemEffect(1, cellData[ci][1], 0);
                            bagCount = getCaption(5);
                        }
                        needChkInst = true;
                        frameTick = 0;
                    } else if (subState == 3) {
                        if (choice == 0) {
                            // Only a yes answer (choice 0) calls spawnEnemy and performs the same
                            // swap as the direct path; either answer returns to subState 0.
                            spawnEnemy(10, 33, 1, 1);
                            if (enemyCards[selectedRow][0] > 0)
                                unequip(enemyCards[selectedRow][0], enemyCards[selectedRow][1], selectedRow);
                            // 装备新卡牌
                            if (cellData[ci][0] > 0) {
                                enemyCards[selectedRow][0] = cellData[ci][0]; // 卡牌类型
                                enemyCards[selectedRow][1] = cellData[ci][1]; // 物品索引
                            } else {
                                enemyCards[selectedRow][0] = 0;
                                enemyCards[selectedRow][1] = 0;
                            }
                            // 应用装备效果
                            if (enemyCards[selectedRow][0] > 0)
                                equip(enemyCards[selectedRow][0], enemyCards[selectedRow][1], selectedRow);
                        }
                        subState = 0;
                    }

                    // OK on screen 20 leaves the grid for screen 14 + levelIndex unless a prompt
                    // was raised, subState 2 needs the grid kept, or the confirmation is open.
                    // Example: levelIndex 2 leads to screen 16.
                    if (autoNext == 0 && !needChkInst && subState != 3) {
                        screenId = 14 + levelIndex;
                        frameTick = 0;
                    }
                } else if (screenId == 35) {
                    if (cellData[ci][0] > 0) {
                        if (dialogType == 0) {
                            // dialogType 0 is the first pick. Prompt 13 refuses an entry whose [4]
                            // is 10 when actionType2 is 0, and prompt 47 or 44 refuses one whose
                            // [5] equals [6]. Otherwise the pick fills battleTable row 0.
                            if (actionType2 == 0 && itemTable[cellData[ci][1]][4] == 10) {
                                autoNext = 1;
                                encounterId = 13;
                            } else if (actionType2 == 0 && itemTable[cellData[ci][1]][5] == itemTable[cellData[ci][1]][6]) {
                                autoNext = 1;
                                encounterId = 47;
                            } else if (actionType2 == 1 && itemTable[cellData[ci][1]][5] == itemTable[cellData[ci][1]][6]) {
                                autoNext = 1;
                                if (itemTable[cellData[ci][1]][5] == 0) {
                                    encounterId = 47;
                                } else {
                                    encounterId = 44;
                                }
                            } else {
                                battleTable[0][0] = cellData[ci][0];
                                battleTable[0][1] = itemTable[cellData[ci][1]][0];
                                battleTable[0][2] = cellData[ci][1];
                                battleTable[0][3] = itemTable[cellData[ci][1]][7];
                                itemNames2[0] = lastText;
                                if (actionType2 != 0) {
                                    dialogType = 1;
                                } else {
                                    fee = 200;
                                    // With actionType2 0 the second row is built without a second
                                    // pick. Example: itemTable [4] of 3 gives actionValue 4 and
                                    // offsetY 110 - 40 = 70. available[0] takes the [4] of the
                                    // inventory entry found for type 6 and id 91, or 0 when
                                    // findInventoryIndex returns -1.
                                    actionValue = itemTable[cellData[ci][1]][4] + 1;
                                    offsetY = 110 - actionValue * 10;
                                    battleTable[1][0] = 6;
                                    battleTable[1][2] = actionValue;
                                    battleTable[1][1] = 91;
                                    battleTable[1][3] = 13;
                                    itemNames2[1] = actionValue + "个拥有";
                                    int found;
                                    if ((found = findInventoryIndex(6, battleTable[1][1])) > -1) {
                                        available[0] = itemTable[found][4];
                                    } else {
                                        available[0] = 0;
                                    }
                                    dialogType = 2;
                                    selectedRow = 0;
                                }
                            }
                        } else if (dialogType == 1) {
                            // dialogType 1 is the second pick; the card type minus 11 selects the
                            // blocks table, so type 12 reads blocks[1], and that entry's first
                            // value minus 1 is passed to loadMap.
                            battleTable[1][0] = cellData[ci][0];
                            battleTable[1][2] = cellData[ci][1];
                            battleTable[1][3] = 11;
                            itemNames2[1] = lastText;
                            int cardSkinId = blocks[battleTable[1][0] - 11][cellData[ci][1]][0] - 1;
                            loadMap(battleTable[1][0], cardSkinId, 1);
                            // actionType2 2 marks row 0 as type 1 and moves to stage 3; other
                            // values go to stage 2.
                            if (actionType2 == 2) {
                                battleTable[0][0] = 1;
                                dialogType = 3;
                            } else {
                                dialogType = 2;
                            }
                            selectedRow = 0;
                        }

                        // canEscape is 1 only when both rows 0 and 1 hold a card type; it is
                        // recomputed here and again on back.
                        if (battleTable[0][0] > 0 && battleTable[1][0] > 0) canEscape = 1;
                        else canEscape = 0;
                        if (autoNext == 0) {
                            frameTick = 0;
                            screenId = 33;
                        }
                    } else {
                        // An empty cell on screen 35 only raises prompt 11 and stays on the grid.
                        autoNext = 1;
                        encounterId = 11;
                    }
                }
                break;
            case 32: // 返回
                if (screenId == 20) {
                    // Back from subState 2 goes to screen 13 and resets subState and touchId; from
                    // other subStates it returns to screen 14 + levelIndex.
                    if (subState == 2) {
                        screenId = 13;
                        touchId = 0;
                        subState = 0;
                        needChkInst = true;
                    } else {
                        screenId = 14 + levelIndex;
                    }
                } else if (screenId == 35) {
                    screenId = 33;
                    if (battleTable[0][0] > 0 && battleTable[1][0] > 0) canEscape = 1;
                    else canEscape = 0;
                }

                frameTick = 0;
                break;
            case 49:
                // 背包分页
                if (subState == 2) {
                    if (flagState > 0) flagState--;
                    else flagState = 2;
                    col = 0;
                    cursorRow = 0;
                    frameTick = 0;
                    if (flagState == 0) {
                        bagCount = getCaption(5);
                    } else if (flagState == 1 || flagState == 2) {
                        bagCount = getCaption(flagState + 10);
                    }
                    needChkInst = true;
                }
                break;
            case 51:
                // 背包分页
                if (subState == 2) {
                    if (flagState < 2) flagState++;
                    else flagState = 0;
                    col = 0;
                    cursorRow = 0;
                    frameTick = 0;
                    if (flagState == 0) {
                        bagCount = getCaption(5);
                    } else if (flagState == 1 || flagState == 2) {
                        bagCount = getCaption(flagState + 10);
                    }
                    needChkInst = true;
                }
                break;
            case 256:
                // 查看当前格子的卡牌信息
                if (subState != 3 && cellData[cursorRow * 5 + col][0] > 0) {
                    prevScreen = screenId;
                    if (screenId == 20) screenId = 21;
                    else screenId = 29;

                    frameTick = 0;
                    scrollOffset = 0;
                    switch (cellData[cursorRow * 5 + col][0]) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 11:
                        case 12:
                            listExpanded = 0;
                            break;
                        default:
                            listExpanded = 1;
                            break;
                    }

                    needChkInst = true;
                }
                break;
            case 512: {
                // Acts only on screen 20, but needChkInst is set on any screen. Types 7..10 are
                // refused with prompt 15.
                int cardType = cellData[ci][0];
                if (screenId == 20) {
                    switch (cardType) {
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            autoNext = 1;
                            encounterId = 15;
                            break;
                        default:
                            if (cardType > 0) {
                                int slot;
                                if (cardType < 7) {
                                    // 查找该格子是否已被装备
                                    for (slot = 0; slot < 8 && (enemyCards[slot][0] <= 0 || occupied[slot] != ci); slot++) {}
                                } else {
                                    slot = 8;
                                }

                                if (slot == 8) {
                                    prevScreen = screenId;
                                    screenId = 37;
                                    frameTick = 0;
                                    // actionValue is 1 for types 2..5, blocks[type - 11][index][1]
                                    // for types 11 and above, and itemTable[index][4] for types 1
                                    // and 6. For example, a type-3 card opens screen 37 with 1.
                                    actionValue = 1;
                                    if (cardType > 10) {
                                        actionValue = blocks[cardType - 11][cellData[ci][1]][1];
                                    } else if (cardType < 2 || cardType > 5) {
                                        actionValue = itemTable[cellData[ci][1]][4];
                                    }

                                    cursorX = 1;
                                    frame2 = 0;
                                    moveLocked = 0;
                                    break;
                                }
                                // A card already equipped in a slot cannot be used here and raises
                                // prompt 45.
                                autoNext = 1;
                                encounterId = 45;
                            }
                            break;
                    }
                }
                needChkInst = true;
                break;
            }
            default:
                break;
        }

        // Recomputed after the move so that setPattern gets the type and index of the cell now
        // under the cursor, not the one the key started on.
        ci = cursorRow * 5 + col;
        if (needChkInst) {
            setPattern(cellData[ci][0], cellData[ci][1], 0);
        }
    }

    /**
     * Handles one key on the selection list, whose option count depends on type: types below 5 and
     * type 7 cycle actionType2 through 0..2, type 6 through 0..3, and type 5 toggles 0 and 1 with
     * left or right. Other types ignore movement. OK opens a catalog or inventory grid or a battle
     * setup. Back, or any option that sets needLoad, returns to screen 23.
     */
    private void handleSelectKey(int key) {
        int i = 0;
        boolean needLoad = false;

        switch (key) {
            case 1:
            case 50: // UP
                if (type >= 5 && type != 7) {
                    if (type == 6) {
                        if (actionType2 > 0) actionType2--;
                        else actionType2 = 3;
                    }
                } else {
                    if (actionType2 > 0) actionType2--;
                    else actionType2 = 2;
                }
                break;
            case 2:
            case 56: // DOWN
                if (type >= 5 && type != 7) {
                    if (type == 6) {
                        if (actionType2 < 3) actionType2++;
                        else actionType2 = 0;
                    }
                } else {
                    if (actionType2 < 2) actionType2++;
                    else actionType2 = 0;
                }
                break;
            case 4:
            case 52: // LEFT
            case 8:
            case 54: // RIGHT
                if (type == 5) {
                    if (actionType2 == 0) actionType2 = 1;
                    else actionType2 = 0;
                }
                break;
            case 16:
            case 53:
            case 64: // OK
                if (type < 5) {
                    switch (actionType2) {
                        case 0:
                            buildCatalogList(type);
                            col = 0;
                            cursorRow = 0;
                            dialogType = 0;
                            screenId = 27;
                            break;
                        case 1:
                            // Option 1 does nothing at all when stageIndex is 2..4, type is 3 and
                            // lastCard is 78; otherwise it opens the inventory grid on page 0.
                            if (stageIndex >= 2 && stageIndex <= 4 && type == 3 && lastCard == 78) {
                                break;
                            }
                            bagCount = getCaption(5);
                            col = 0;
                            cursorRow = 0;
                            dialogType = 1;
                            flagState = 0;
                            screenId = 28;
                            break;
                        case 2:
                            needLoad = true;
                            break;
                        default:
                            break;
                    }

                    // After option 0, col and cursorRow are 0, so the preview reads
                    // battleParams[0] and [1]. An empty first entry sets mapHeader[1] to 0 and
                    // loads nothing.
                    if (screenId == 27) {
                        int cardType = battleParams[cursorRow * 5 + col * 5];
                        int part = battleParams[cursorRow * 5 + col * 5 + 1];
                        if (cardType > 0) {
                            loadMap(cardType, part, 0);
                        } else {
                            mapHeader[1] = 0;
                        }
                    } else if (screenId == 28) {
                        int cardType = cellData[cursorRow * 5 + col][0];
                        // The cell's item index selects an itemTable row, and that row's [0] is
                        // passed to loadMap as the part.
                        int part = itemTable[cellData[cursorRow * 5 + col][1]][0];
                        if (cardType > 0) {
                            loadMap(cardType, part, 1);
                        } else {
                            mapHeader[1] = 0;
                        }
                    }
                } else if (type == 6) {
                    // For type 6, option 3 leaves the list; option 2 starts the setup at
                    // dialogType 1, and options 0 and 1 at dialogType 0.
                    if (actionType2 != 3) {
                        screenId = 33;
                        if (actionType2 == 2) {
                            dialogType = 1;
                        } else {
                            dialogType = 0;
                        }

                        selectedRow = 0;
                        canEscape = 0;
                        battleTable = new int[3][4];
                        itemNames2 = new String[3];
                        if (dialogType == 0) {
                            // For dialogType 0, row 2 is pre-filled from the first itemTable entry
                            // with [0] 30 and [1] 10; setting i to 99 ends the loop. If no entry
                            // matches, row 2 stays all zeros.
                            while (i < entityCount) {
                                if (itemTable[i][0] == 30 && itemTable[i][1] == 10) {
                                    battleTable[2][0] = itemTable[i][4];
                                    battleTable[2][1] = 0;
                                    battleTable[2][2] = i;
                                    battleTable[2][3] = itemTable[i][7];
                                    i = 99;
                                    continue;
                                }
                                i++;
                            }
                        }
                    } else {
                        needLoad = true;
                    }
                } else if (type == 7) {
                    switch (actionType2) {
                        case 0: {
                            buildCatalogList(1);
                            col = 0;
                            cursorRow = 0;
                            dialogType = 2;
                            screenId = 39;

                            int cardType = battleParams[0];
                            int part = battleParams[1];
                            if (cardType > 0) {
                                // Besides the map, the type-7 preview copies battleParams[2] into
                                // mapHeader[4] and scales battleParams[4] by 10 for mapOffsetX, so
                                // 3 gives 30.
                                loadMap(cardType, part, 0);
                                mapHeader[4] = battleParams[2];
                                mapOffsetX = battleParams[4] * 10;
                            } else {
                                mapHeader[0] = 0;
                            }
                            break;
                        }
                        case 2:
                            needLoad = true;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 32: // 取消
                needLoad = true;
                break;
            default:
                break;
        }

        if (needLoad) {
            // The current item images are released before set 0 is loaded for screen 23;
            // animationBlock, frameTick and blockFlag restart at 0.
            releaseItemImages();
            screenId = 23;
            animationBlock = 0;
            frameTick = 0;
            blockFlag = 0;
            loadItemImages(0);
        }
    }

}
