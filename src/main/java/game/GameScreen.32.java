/*
 * Routes key presses for four screens of a quest-and-stats game canvas: a scrolling dialogue that
 * can offer a quest, a two-row menu grid with a five-entry strip below it, a paged
 * skill/item/attribute screen, and a quest log with detail text and an abandon prompt. The
 * handlers share one set of cursor fields (selectedRow, actionSub, col, scrollOffset, subState,
 * ctr) and change screens by writing screenId. Quest slots live in eventTable rows, and bigTable
 * holds a per-quest-id counter. The dialogue handler fills a slot and raises the counter when a
 * quest is accepted; the quest log clears the slot and adjusts the counter when it is abandoned.
 * Key codes pair the bit values 1, 2, 4, 8 and 16 with the keypad digits 2, 8, 4, 6 and 5.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas implements Runnable {
    private main midlet;
    private Thread thread;
    public Sound sound;
    private byte mode2;
    private int timer;
    private boolean paused;
    private byte phase2;
    private boolean gameOver;
    private int mode3;
    private boolean paused2;
    private byte dir;
    private Image cardImages[];
    private Image cursorImage;
    private Image backgroundImage;
    private Image effectImages[];
    private Image effectImages2[];
    private Image auxImages[];
    private int frameCounter;
    private int actionTimer;
    private int actionPhase;
    private int fadeStep;
    /**
     * Counter per quest id, raised once on each acceptance; halved, it picks the row of an enemy's
     * linkedQuests and questKinds, so counts 2 and 3 both select row 1.
     */
    private int bigTable[];
    /**
     * Quest slot rows of 27 columns: the accept path fills rows 1 to 10, and the log reads rows 0
     * to 9 as selectedRow + actionSub. Column 1 being zero marks a row as empty, columns 9 to 17
     * hold three reward triples, and columns 25 and 26 hold the quest id and the linked quest id.
     */
    private int eventTable[][];
    /**
     * Supplies the first 22 columns copied into a newly accepted quest slot.
     */
    private int slotTemplate[];
    /**
     * Dialogue section boundaries counted in message entries; each line uses two entries, so
     * differences are halved to get line counts.
     */
    private int occupied[];
    /**
     * Dialogue text stored as two strings per line, at index 2*line and 2*line+1.
     */
    private String messages[];
    private int animFrame;
    private int scrollOffset;
    private int active2;
    private int lineCount;
    private int hasReward;
    private int rewardType;
    private int rewardCount;
    private int detailOpen;
    private int subState;
    private int selectedRow;
    private int actionSub;
    private int col;
    private int spawnCount;
    private int listExpanded;
    private int currentQuest;
    private int actionState;
    /**
     * Entry 90 + row holds the quest flag of quest row row; it is written on acceptance and zeroed
     * on abandon.
     */
    private int dataTable[];
    private int blockFlag;
    private int mapHeader[];
    private String lastText;
    private int eventType;
    private int actionType2;
    private int dialogType;
    private int areaIndex;
    private String completionTexts[];
    /**
     * Value 1 turns the dialogue handler into a two-choice picker; value 2 gives a prompt where
     * key 1 ends the dialogue and key 2 sets fadeStep to 57.
     */
    private int exitFlag;
    private Enemy enemies[];
    private int screenId;
    private int prevScreen;
    private int nextState;
    private int animationBlock;
    private int actionFlag;
    private int autoNext;
    private int encounterId;
    private int ctr;
    private int keyCode;
    private int difficulty;
    /**
     * Toggled between 0 and 1 by the picker and passed to computeAttack and computeDefense.
     */
    int difficulty2;
    private int slotData[][];
    private int enemyCards[][];
    private int itemCounts[];
    private int animState;
    private int selectedIndex;
    private int skillLevels[][];
    private int itemTable[][];
    private int cellData[][];
    private int bagCount;
    private int attributes[][];
    private int lastSlot;
    private InputStream resourceStream;
    private DataInputStream dataStream;
    /**
     * Set from keyCode only for the four codes 104, 108, 113 and 116; any other keyCode leaves the
     * previous fee in place.
     */
    private int entryFee;

    /**
     * Advances, skips or answers the current dialogue and acts on how it ends: accepting or
     * declining a quest offer, or jumping to the enemy's follow-up screen. Local flag1 asks for a
     * text refresh, flag ends the dialogue, and k holds the enemy action to run afterwards.
     */
    private void dialogueHandleKey(int i) {
        boolean flag = false;
        int j = 0;
        boolean flag1 = false;
        int k = 0;
        int slot = 0;
        int j1 = currentStage();
        // Reaching dialogue frame 11, frame 29 in stage 0 or frame 36 in stage 2 arms a timed
        // action by setting actionTimer to 2 and actionPhase to 255.
        if (animFrame == 11 || j1 == 0 && animFrame == 29 || j1 == 2 && animFrame == 36) {
            actionTimer = 2;
            actionPhase = 255;
        }
        if (exitFlag == 1) {
            // Keys 4, 8 and the digits 4 and 6 flip the shown choice. The handler returns after
            // this switch, so no other dialogue input is handled while the picker is up.
            switch (i) {
                case 4: // '\004'
                case 8: // '\b'
                case 52: // '4'
                case 54: // '6'
                    if (difficulty2 == 0) {
                        difficulty2 = 1;
                    } else {
                        difficulty2 = 0;
                    }
                    break;

                // Confirming flips difficulty2 once more and copies the result into difficulty:
                // for example, difficulty2 0 becomes 1 and difficulty becomes 1.
                case 16: // '\020'
                case 53: // '5'
                case 64: // '@'
                    exitFlag = 0;
                    if (difficulty2 == 0) {
                        difficulty2 = 1;
                        difficulty = 1;
                    } else {
                        difficulty2 = 0;
                        difficulty = 0;
                    }
                    // Drops the effect images held for the picker before fadeStep moves on.
                    effectImages = null;
                    fadeStep++;
                    break;
            }
            return;
        }
        if (active2 == 1) {
            if (exitFlag != 2) {
                switch (i) {
                    case 49: // '1'
                        // Key 1 accepts only while an offer is pending (hasReward 1, rewardType 0)
                        // and the last line is showing.
                        if (hasReward == 1 && rewardType == 0 && scrollOffset == lineCount - 1) {
                            scrollOffset++;
                            animFrame++;
                            // Find the first free quest slot
                            while (slot < 10 && j == 0) {
                                // Scans rows 1 to 10 in order; a row is free when column 1 is
                                // zero, and j = 1 stops the scan at the first one found.
                                if (eventTable[slot + 1][1] == 0) {
                                    rewardType = 4;
                                    for (int i2 = 0; i2 < 22; i2++) {
                                        eventTable[slot + 1][i2] = slotTemplate[i2];
                                    }

                                    // Column 22 starts at zero, 23 records keyCode, 24 the enemy
                                    // index, and 25 the quest id.
                                    eventTable[slot + 1][22] = 0;
                                    eventTable[slot + 1][23] = keyCode;
                                    eventTable[slot + 1][24] = currentQuest;
                                    eventTable[slot + 1][25] = enemies[currentQuest].questId;
                                    // bigTable is read here before it is incremented, so the first
                                    // acceptance (count 0) reads row 0, and a count of 2 or 3
                                    // reads row 1.
                                    eventTable[slot + 1][26] = enemies[currentQuest].linkedQuests[bigTable[eventTable[slot + 1][25]] / 2][0];
                                    if (enemies[currentQuest].questFlag > 0) {
                                        dataTable[90 + slot + 1] = enemies[currentQuest].questFlag;
                                    } else {
                                        dataTable[90 + slot + 1] = 0;
                                    }
                                    // When the quest kind divided by 100 equals 1 (kinds 100 to
                                    // 199), column 0 is raised by 10. The log later treats a
                                    // column 0 above 10 differently on abandon.
                                    if (enemies[currentQuest].questKinds[bigTable[eventTable[slot + 1][25]] / 2][0] / 100 == 1) {
                                        int ai[] = eventTable[slot + 1];
                                        ai[0] += 10;
                                    }
                                    bigTable[enemies[currentQuest].questId]++;
                                    lastSlot = slot + 1;
                                    j = 1;
                                } else {
                                    slot++;
                                }
                            }

                            // The scan ran through all ten rows without finding a free one. The
                            // offer then ends as declined, and an extra line with a two-part
                            // message is appended at entries 2*animFrame and 2*animFrame+1.
                            if (slot == 10) {
                                rewardType = 1;
                                lineCount++;
                                messages[animFrame << 1] = "\u5df2\u8d85\u8fc7";
                                messages[(animFrame << 1) + 1] = "\u6700\u5927\u4efb\u52a1\u6570\u91cf";
                                flag1 = true;
                            } else {
                                // Adds the acceptance section's lines: for example, occupied[0] 4
                                // and occupied[1] 10 add (10-4)/2 = 3 lines.
                                lineCount += (occupied[1] - occupied[0]) / 2;
                                enemies[currentQuest].state = 2;
                                enemies[currentQuest].markState = 2;
                                // If the new quest's column 2 is 4 and column 3 matches keyCode,
                                // the sprite named by column 4 is moved to state 3.
                                if (eventTable[slot + 1][2] == 4 && eventTable[slot + 1][3] == keyCode) {
                                    int j2 = findSpriteIndex(eventTable[slot + 1][4]);
                                    enemies[j2].state = 3;
                                    enemies[j2].markState = 2;
                                }
                                updateEnemyStates();
                                stopThread();
                                flag1 = true;
                            }
                        }
                        break;

                    case 50: // '2'
                        // Key 2 declines. It extends lineCount to the end of the decline section,
                        // which runs from entry occupied[1] to occupied[2], and jumps the line and
                        // frame to the start of that section (occupied[1] / 2).
                        if (hasReward == 1 && rewardType == 0 && scrollOffset == lineCount - 1) {
                            rewardType = 1;
                            lineCount += (occupied[2] - occupied[0]) / 2;
                            animFrame = (scrollOffset = occupied[1] / 2);
                            flag1 = true;
                        }
                        break;

                    case 53: // '5'
                    case 64: // '@'
                        // Keys 5 and 64 step one line. At the last line they do nothing while an
                        // offer is still pending, so the player has to press 1 or 2; otherwise
                        // they end the dialogue.
                        if (scrollOffset < lineCount - 1) {
                            scrollOffset++;
                            animFrame++;
                            flag1 = true;
                        } else if (hasReward == 1 && rewardType == 0 && scrollOffset == lineCount - 1) {
                            break;
                        } else {
                            flag = true;
                        }
                        break;

                    case 512:
                        // Key 512 skips to the last line unless blockFlag is set. animFrame moves
                        // by the same number of lines so that it stays in step with scrollOffset,
                        // and the frame-11 trigger is checked again for the new position.
                        if (blockFlag == 0) {
                            animFrame += lineCount - 1 - scrollOffset;
                            scrollOffset = lineCount - 1;
                            flag = true;
                            if (animFrame == 11) {
                                actionTimer = 2;
                                actionPhase = 255;
                            }
                        }
                        break;
                }
            } else {
                switch (i) {
                    case 49: // '1'
                        flag = true;
                        exitFlag = 0;
                        break;

                    case 50: // '2'
                        fadeStep = 57;
                        break;
                }
            }
            if (flag1) {
                refreshText();
            }
            // Ending a dialogue with no offer either advances the scripted sequence (blockFlag 0)
            // or follows the enemy's action: action 0 opens screen 23, and any other action is
            // saved in k.
            if (flag) {
                if (hasReward == 0) {
                    if (blockFlag == 0) {
                        animFrame++;
                        fadeStep++;
                        nextState = 0;
                    } else if (enemies[currentQuest].action == 0) {
                        screenId = 23;
                        animationBlock = 0;
                    } else if (enemies[currentQuest].action == 5) {
                        k = 5;
                    } else {
                        k = enemies[currentQuest].action;
                    }
                } else {
                    // After an offer, an accepted quest (rewardType 4) or rewardType 3 plays sound
                    // 9 and starts an animation on screen 23, with actionFlag 5 or 3.
                    // loadName(lastSlot) prepares the new slot's name. A declined offer falls
                    // through to the enemy's action instead.
                    screenId = 23;
                    animationBlock = 0;
                    updateEnemyStates();
                    stopThread();
                    if (rewardType == 4) {
                        Sound.stopSound();
                        sound.playSound(9, false);
                        actionFlag = 5;
                        loadName(lastSlot);
                        animationBlock = 1;
                        ctr = 0;
                    } else if (rewardType == 3) {
                        Sound.stopSound();
                        sound.playSound(9, false);
                        actionFlag = 3;
                        animationBlock = 1;
                        ctr = 0;
                    } else if (enemies[currentQuest].action == 5) {
                        k = 5;
                    } else if (enemies[currentQuest].action > 0) {
                        k = enemies[currentQuest].action;
                    }
                }
                if (k > 0) {
                    // Action 5 opens screen 32 with a fee chosen by keyCode (104 gives 100, 108
                    // gives 300, 113 gives 600, 116 gives 900). Any other action loads map data
                    // and item images for screen 26.
                    if (k == 5) {
                        screenId = 32;
                        eventType = enemies[currentQuest].action;
                        animationBlock = 1;
                        ctr = 0;
                        areaIndex = enemies[currentQuest].actionArg;
                        if (keyCode == 104) {
                            entryFee = 100;
                        } else if (keyCode == 108) {
                            entryFee = 300;
                        } else if (keyCode == 113) {
                            entryFee = 600;
                        } else if (keyCode == 116) {
                            entryFee = 900;
                        }
                    } else {
                        loadMap2();
                        screenId = 26;
                        eventType = enemies[currentQuest].action;
                        animationBlock = 1;
                        ctr = 0;
                        areaIndex = enemies[currentQuest].actionArg;
                        loadItemImages(1);
                    }
                }
                cursorImage = null;
                backgroundImage = null;
                hasReward = 0;
                rewardType = 0;
                rewardCount = 0;
                selectedRow = 0;
                dialogType = 0;
                actionType2 = 0;
                blockFlag = 0;
                scrollOffset = 0;
                active2 = 0;
                actionState = 0;
            }
        }
    }

    /**
     * Moves the cursor on a menu grid and opens the page chosen with fire, back, or item detail.
     * The top row holds cells 0, 3, 4 and 5 and the bottom row cells 1, 2, 6 and 7, with 0/1, 3/2,
     * 4/6 and 5/7 stacked in columns. subState 1 is a five-entry strip below the grid, indexed by
     * actionSub.
     */
    private void menuHandleKey(int i) {
        int j = 0;
        int k = 0;
        switch (i) {
            case 1: // '\001'
            case 50: // '2'
                // Moving up from the strip returns to cell 1, whatever strip entry was selected.
                if (subState == 0) {
                    if (selectedRow == 1) {
                        selectedRow = 0;
                    } else if (selectedRow == 2) {
                        selectedRow = 3;
                    } else if (selectedRow == 6) {
                        selectedRow = 4;
                    } else if (selectedRow == 7) {
                        selectedRow = 5;
                    }
                } else if (subState == 1) {
                    subState = 0;
                    selectedRow = 1;
                }
                break;

            case 2: // '\002'
            case 56: // '8'
                if (subState == 0) {
                    // Moving down from any bottom-row cell enters the strip at entry 0.
                    if (selectedRow == 1 || selectedRow == 2 || selectedRow == 6 || selectedRow == 7) {
                        subState = 1;
                        actionSub = 0;
                    } else if (selectedRow == 0) {
                        selectedRow = 1;
                    } else if (selectedRow == 3) {
                        selectedRow = 2;
                    } else if (selectedRow == 4) {
                        selectedRow = 6;
                    } else if (selectedRow == 5) {
                        selectedRow = 7;
                    }
                }
                break;

            case 4: // '\004'
            case 52: // '4'
                if (subState == 0) {
                    if (selectedRow == 3) {
                        selectedRow = 0;
                    } else if (selectedRow == 6) {
                        selectedRow = 2;
                    } else if (selectedRow == 7) {
                        selectedRow = 6;
                    } else if (selectedRow == 2) {
                        selectedRow = 1;
                    } else if (selectedRow == 5) {
                        selectedRow = 4;
                    } else if (selectedRow == 4) {
                        selectedRow = 3;
                    }
                } else if (subState == 1) {
                    // Inside the strip, left and right wrap between entries 0 and 4.
                    if (actionSub > 0) {
                        actionSub--;
                    } else {
                        actionSub = 4;
                    }
                }
                break;

            case 8: // '\b'
            case 54: // '6'
                if (subState == 0) {
                    if (selectedRow == 0) {
                        selectedRow = 3;
                    } else if (selectedRow == 3) {
                        selectedRow = 4;
                    } else if (selectedRow == 4) {
                        selectedRow = 5;
                    } else if (selectedRow == 1) {
                        selectedRow = 2;
                    } else if (selectedRow == 2) {
                        selectedRow = 6;
                    } else if (selectedRow == 6) {
                        selectedRow = 7;
                    }
                } else if (subState == 1) {
                    if (actionSub < 4) {
                        actionSub++;
                    } else {
                        actionSub = 0;
                    }
                }
                break;

            case 16: // '\020'
            case 53: // '5'
            case 64: // '@'
                screenId = 20;
                col = 0;
                ctr = 0;
                // Each cell picks a caption id; cell 0 depends on difficulty2 (7 for 0, 8 for 1),
                // and any strip entry uses caption 3.
                if (subState == 0) {
                    if (selectedRow == 0) {
                        if (difficulty2 == 0) {
                            k = 7;
                        } else {
                            k = 8;
                        }
                    } else if (selectedRow == 1) {
                        k = 1;
                    } else if (selectedRow == 2) {
                        k = 2;
                    } else if (selectedRow == 3) {
                        k = 9;
                    } else if (selectedRow == 4) {
                        k = 16;
                    } else if (selectedRow == 5) {
                        k = 17;
                    } else if (selectedRow == 6) {
                        k = 18;
                    } else if (selectedRow == 7) {
                        k = 19;
                    }
                    bagCount = getCaption(k);
                } else {
                    bagCount = getCaption(3);
                }
                // Sets the pattern of screen 20 from the first cellData row.
                setPattern(cellData[0][0], cellData[0][1], 0);
                break;
            case 32: // ' '
                // Back returns to screen 13 after recomputing attack, defense and maximum stats,
                // since choices made here can change them.
                screenId = 13;
                detailOpen = 0;
                computeAttack(difficulty2);
                computeDefense(difficulty2);
                updateMaxStats(0);
                break;
            case 256:
                int l;
                // Key 256 shows the details of the selected entry. A grid cell uses its enemyCards
                // item: l is the item's column 1 and j its column 0, and the item's first 12
                // columns are copied into mapHeader. An empty cell leaves l at 0, so nothing
                // opens.
                if (subState == 0) {
                    if (enemyCards[selectedRow][0] > 0) {
                        j = itemTable[enemyCards[selectedRow][1]][0];
                        l = itemTable[enemyCards[selectedRow][1]][1];
                        for (int i1 = 0; i1 < 12; i1++) {
                            mapHeader[i1] = itemTable[enemyCards[selectedRow][1]][i1];
                        }

                    } else {
                        l = 0;
                    }
                } else if ((l = slotData[actionSub][0]) == 1) {
                    j = itemTable[slotData[actionSub][1]][0];
                } else if (l == 7) {
                    j = slotData[actionSub][1];
                }
                // Opens the detail list on screen 21, remembering the screen it came from. Kinds 2
                // to 5 use the collapsed list and pass 1 as loadMap's third argument; other kinds
                // use the expanded list and pass 0.
                if (l > 0) {
                    prevScreen = screenId;
                    screenId = 21;
                    ctr = 0;
                    scrollOffset = 0;
                    if (l > 1 && l < 6) {
                        listExpanded = 0;
                        k = 1;
                    } else {
                        listExpanded = 1;
                    }
                    loadMap(l, j, k);
                }
                break;
        }
    }

    /**
     * Handles a screen of three pages selected by spawnCount. Page 0 is a wrapping three-row menu;
     * pages 1, 2 and 3 are lists of 4, 10 and 15 entries. Local flag chooses what loadMap shows: 1
     * is an inline preview, 2 opens a detail list for the item or attribute, and 3 opens the
     * detail list for the highlighted skill.
     */
    private void slotHandleKey(int i) {
        int j = 0;
        int flag = 0;
        int k = 0;
        switch (i) {
            case 1: // '\001'
            case 50: // '2'
                // Page 1 wraps between entries 0 and 3 and refreshes the preview on every move.
                if (spawnCount == 0) {
                    if (selectedRow > 0) {
                        selectedRow--;
                    } else {
                        selectedRow = 2;
                    }
                } else if (spawnCount == 1) {
                    if (actionSub > 0) {
                        actionSub--;
                    } else {
                        actionSub = 3;
                    }
                    flag = 1;
                } else if (spawnCount == 2) {
                    // On pages 2 and 3, col is the on-screen row and actionSub the entry, both
                    // clamped. The top visible entry is actionSub - col: for example, entry 9 at
                    // row 3 shows entries 6 to 9.
                    if (actionSub > 0) {
                        actionSub--;
                    }
                    if (col > 0) {
                        col--;
                    }
                } else if (spawnCount == 3) {
                    if (actionSub > 0) {
                        actionSub--;
                    }
                    if (col > 0) {
                        col--;
                    }
                }
                break;
            case 2: // '\002'
            case 56: // '8'
                if (spawnCount == 0) {
                    if (selectedRow < 2) {
                        selectedRow++;
                    } else {
                        selectedRow = 0;
                    }
                } else if (spawnCount == 1) {
                    if (actionSub < 3) {
                        actionSub++;
                    } else {
                        actionSub = 0;
                    }
                    flag = 1;
                } else if (spawnCount == 2) {
                    if (actionSub < 9) {
                        actionSub++;
                    }
                    if (col < 3) {
                        col++;
                    }
                } else if (spawnCount == 3) {
                    if (actionSub < 14) {
                        actionSub++;
                    }
                    if (col < 4) {
                        col++;
                    }
                }
                break;

            case 16: // '\020'
            case 53: // '5'
            case 64: // '@'
                // Fire on page 0 opens page selectedRow + 1. Opening page 1 previews skill 0 when
                // its level is above zero.
                if (spawnCount == 0) {
                    spawnCount = selectedRow + 1;
                    actionSub = 0;
                    col = 0;
                    ctr = 0;
                    if (selectedRow == 0 && skillLevels[0][0] > 0) {
                        flag = 1;
                    }
                } else if (spawnCount == 1) {
                    // Only a skill whose level is above zero can become the selected one.
                    if (skillLevels[actionSub][0] > 0) {
                        selectedIndex = actionSub;
                    }
                } else if (spawnCount == 2) {
                    // Each spend costs one point from animState. An item count can be raised only
                    // from 1 to 5, so a count of 0 stays locked and 6 is the cap.
                    if (animState > 0 && itemCounts[actionSub] > 0 && itemCounts[actionSub] < 6) {
                        ctr = 0;
                        itemCounts[actionSub]++;
                        animState--;
                        skillSlotUp(actionSub);
                    }
                } else if (spawnCount == 3) {
                    // An attribute can be raised only when its column 0 is 1, and only up to level
                    // 3. The stats are recomputed at once because attributes feed them.
                    if (animState > 0 && attributes[actionSub][0] == 1 && attributes[actionSub][1] < 3) {
                        int ai2[] = attributes[actionSub];
                        ai2[1]++;
                        computeAttack(difficulty2);
                        computeDefense(difficulty2);
                        updateMaxStats(0);
                        animState--;
                    }
                }
                break;
            case 32: // ' '
                // Back leaves from page 0 to screen 13; from the other pages it returns to page 0.
                if (spawnCount == 0) {
                    screenId = 13;
                    detailOpen = 0;
                } else {
                    spawnCount = 0;
                }
                ctr = 0;
                break;
            case 256:
                // Key 256 opens details: the skill on page 1 (kind 8), the item on page 2 (kind
                // 7), or the attribute on page 3 (kind 9).
                if (spawnCount == 1) {
                    flag = 3;
                } else if (spawnCount == 2) {
                    j = actionSub;
                    k = 7;
                    flag = 2;
                } else if (spawnCount == 3) {
                    j = actionSub;
                    k = 9;
                    flag = 2;
                }
                break;
        }
        if (flag > 0) {
            // Flags 2 and 3 switch to screen 21 in expanded mode and remember the screen they
            // left. Flag 1 only reloads the data for the preview in place.
            if (flag > 1) {
                prevScreen = screenId;
                screenId = 21;
                ctr = 0;
                scrollOffset = 0;
                listExpanded = 1;
            }
            if (flag == 1 || flag == 3) {
                j = actionSub;
                k = 8;
            }
            loadMap(k, j, 0);
        }
    }

    /**
     * Runs the quest log, showing rows 0 to 9 of eventTable. In subState 0 the player browses the
     * list, subState 1 shows one quest's reward lines and paged description, and subState 2 asks
     * whether to abandon it.
     */
    private void detailHandleKey(int i) {
        switch (i) {
            case 1: // '\001'
            case 50: // '2'
                // selectedRow is the on-screen row (0 to 3) and actionSub the scroll (0 to 6);
                // their sum is the quest row. Going up keeps the cursor on row 1 while earlier
                // rows can still scroll in, and it reaches row 0 only once actionSub is 0.
                if (subState == 0) {
                    if (selectedRow > 1) {
                        selectedRow--;
                    } else if (actionSub > 0) {
                        actionSub--;
                    } else if (selectedRow > 0) {
                        selectedRow--;
                    }
                } else if (subState == 1) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                }
                break;
            case 2: // '\002'
            case 56: // '8'
                if (subState == 0) {
                    if (selectedRow < 3) {
                        selectedRow++;
                    } else if (actionSub < 6) {
                        actionSub++;
                    }
                } else if (subState == 1) {
                    // The description shows four lines, so scrolling stops at lineCount - 4.
                    if (scrollOffset < lineCount - 4) {
                        scrollOffset++;
                    }
                }
                break;
            case 4: // '\004'
            case 8: // '\b'
            case 52: // '4'
            case 54: // '6'
                // Left and right toggle col between 0 and 1 in the detail and the abandon prompt;
                // in the prompt, col 0 means confirm.
                if (subState > 0) {
                    if (col == 0) {
                        col = 1;
                    } else {
                        col = 0;
                    }
                }
                break;

            case 16: // '\020'
            case 53: // '5'
            case 64: // '@'
                if (subState == 0) {
                    // Opening detail needs an occupied row, that is, column 1 above zero.
                    if (eventTable[selectedRow + actionSub][1] > 0) {
                        subState = 1;
                        col = 0;
                        ctr = 0;
                        int i1 = selectedRow + actionSub;
                        int i2 = 0;
                        completionTexts = new String[5];
                        // Reads up to three reward triples from columns 9 to 17 (type, id, count)
                        // into completionTexts, skipping triples whose type is 0 or above 14.
                        for (int k1 = 0; k1 < 3; k1++) {
                            if (eventTable[i1][9 + k1 * 3] > 0) {
                                if (eventTable[i1][9 + k1 * 3] < 13) {
                                    int j1 = eventTable[i1][10 + k1 * 3];
                                    // Types 1 to 12 use the name that loadMap leaves in lastText.
                                    // Types 7 to 9 show the name alone; the others add the count
                                    // and a unit.
                                    loadMap(eventTable[i1][9 + k1 * 3], j1, 0);
                                    if (eventTable[i1][9 + k1 * 3] > 6 && eventTable[i1][9 + k1 * 3] < 10) {
                                        completionTexts[i2] = (new StringBuffer()).append(lastText).toString();
                                        i2++;
                                    } else {
                                        completionTexts[i2] = (new StringBuffer()).append(lastText).append(eventTable[i1][11 + k1 * 3]).append("\u4e2a").toString();
                                        i2++;
                                    }
                                } else if (eventTable[i1][9 + k1 * 3] == 13) {
                                    // Types 13 and 14 show id times count: for example, id 10 with
                                    // count 5 gives 50.
                                    completionTexts[i2] = (new StringBuffer("\u7ecf\u9a8c\u503c:")).append(eventTable[i1][10 + k1 * 3] * eventTable[i1][11 + k1 * 3]).toString();
                                    i2++;
                                } else if (eventTable[i1][9 + k1 * 3] == 14) {
                                    completionTexts[i2] = (new StringBuffer("\u91d1\u989d:")).append(eventTable[i1][10 + k1 * 3] * eventTable[i1][11 + k1 * 3]).append("\u4e24").toString();
                                    i2++;
                                }
                            }
                        }

                        int l1 = eventTable[selectedRow + actionSub][0];
                        int row = selectedRow + actionSub;
                        int header[] = new int[2];
                        // Quest text file: an 8-byte index entry (length, offset) per quest, followed by the data
                        try {
                            int fileNo;
                            // Column 0 selects the text file: 0 uses file 10, 1 to 3 use files 26
                            // to 28, and anything else, including values raised above 10 at
                            // acceptance, uses file 30.
                            if (l1 == 0) {
                                fileNo = 10;
                            } else if (l1 < 4) {
                                fileNo = 25 + l1 % 10;
                            } else {
                                fileNo = 30;
                            }
                            String s = (new StringBuffer("/MT")).append(fileNo).append(".dat").toString();
                            resourceStream = getClass().getResourceAsStream(s);
                            dataStream = new DataInputStream(resourceStream);
                            // The file begins with an index of 8-byte entries read by readInt as
                            // length and offset, and column 1 is a 1-based entry number. Entry 3
                            // therefore starts at byte 16.
                            int indexPos = (eventTable[row][1] - 1) << 3;
                            dataStream.skip(indexPos);
                            byte entry[] = new byte[8];
                            dataStream.read(entry, 0, 8);
                            header[0] = readInt(entry, 0);
                            header[1] = readInt(entry, 4);
                            byte data[] = new byte[header[0]];
                            // The offset is absolute, but the stream is already past the index
                            // entry, so only the difference is skipped. For example, index
                            // position 16 and offset 200 skip 176 bytes.
                            int gap = header[1] - (indexPos + 8);
                            dataStream.skip(gap);
                            dataStream.read(data, 0, header[0]);
                            closeStreams();
                            // The record's first int locates the text block; the block's length is
                            // read 3 bytes past that value and the text starts 7 bytes past it.
                            // For example, 9 reads the length from bytes 12 to 15 and the text
                            // from byte 16, and the stored length counts one byte more than the
                            // text.
                            int textStart = readInt(data, 0);
                            int textLength;
                            byte text[] = new byte[(textLength = readInt(data, textStart + 4 - 1)) - 1];
                            System.arraycopy(data, textStart + 8 - 1, text, 0, textLength - 1);
                            // The decoded text is split into lines, and the line count drives the
                            // scroll limit.
                            lineCount = splitPageTexts(new String(text, "UTF-8"), 0);
                            scrollOffset = 0;
                        } catch (IOException ex) {
                            return;
                        }
                    }
                    break;
                }
                // Fire in the detail view closes it. In the abandon prompt, fire with col 0 clears
                // the quest; col 1 only closes the prompt.
                if (subState == 1) {
                    subState = 0;
                    ctr = 0;
                } else if (subState == 2) {
                    if (col == 0) {
                        // Quests whose column 0 was raised above 10 at acceptance push their
                        // bigTable counter up once more; other quests take back the increment
                        // their acceptance made.
                        if (eventTable[selectedRow + actionSub][0] > 10) {
                            bigTable[eventTable[selectedRow + actionSub][25]]++;
                        } else {
                            bigTable[eventTable[selectedRow + actionSub][25]]--;
                        }
                        dataTable[90 + (selectedRow + actionSub)] = 0;
                        // Zeroes all 27 columns, so column 1 becomes 0 and the row reads as empty.
                        // shiftQueue then runs before the enemy states are refreshed.
                        for (int j = 0; j < 27; j++) {
                            eventTable[selectedRow + actionSub][j] = 0;
                        }

                        shiftQueue();
                        updateEnemyStates();
                        stopThread();
                    }
                    subState = 0;
                    ctr = 0;
                }
                break;

            case 32: // ' '
                // Back leaves the log from the list and closes the detail view. In the abandon
                // prompt back does nothing.
                if (subState == 0) {
                    screenId = 13;
                    detailOpen = 0;
                } else if (subState == 1) {
                    subState = 0;
                    ctr = 0;
                }
                break;
            case 512:
                // Key 512 asks to abandon the highlighted quest. An empty row sets encounterId 20
                // and a row whose column 0 is 0 sets encounterId 21, each with autoNext set, and
                // neither opens the prompt.
                if (subState == 0) {
                    if (eventTable[selectedRow + actionSub][1] == 0) {
                        autoNext = 1;
                        encounterId = 20;
                        break;
                    }
                    if (eventTable[selectedRow + actionSub][0] == 0) {
                        autoNext = 1;
                        encounterId = 21;
                        break;
                    }
                    boolean flag1 = false;
                    // Checks rows 1 to 10 for a quest whose linked id (column 26) equals this
                    // quest's id (column 25). A match sets encounterId 32 instead of opening the
                    // prompt, and an id of 0 never matches.
                    for (int l = 0; l < 10 && !flag1; l++) {
                        if (eventTable[selectedRow + actionSub][25] != 0 && eventTable[selectedRow + actionSub][25] == eventTable[l + 1][26]) {
                            flag1 = true;
                        }
                    }

                    if (flag1) {
                        autoNext = 1;
                        encounterId = 32;
                    } else {
                        // The prompt opens with col 0, the confirm choice, already selected.
                        col = 0;
                        subState = 2;
                        ctr = 0;
                    }
                }
                break;
        }
    }

}
