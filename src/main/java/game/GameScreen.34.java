/*
 * Turns key presses into changes of shared int state for several screens of a game. Each on*Key
 * method takes one key code, where small values such as 1, 2, 4 and 8 share a branch with a Canvas
 * numeric key, and updates fields such as screenId, the grid cursor (cursorRow, col), the quantity
 * cursor (cursorX) and the running total moneyAmount. A confirm on the list screens opens screen
 * 30, where onBattleKey adjusts the quantity and commits it against the balance in stats2[11],
 * then moves to screen 40 or back to screen 27, 28 or 39. Refusals never throw: they set autoNext
 * to 1 and leave a code in encounterId. The handlers read mapHeader, cellData and battleParams, so
 * those must be filled before keys arrive on the matching screens.
 */
package game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameScreen extends ScreenPainter implements Runnable {
    private Thread thread;
    private byte phase2;

    private Image[] digitImages;
    private Image[] iconImages4;
    private Image[] battleImages;

    private Image[] fontFrames;
    private Image[] badgeFrames;

    private int prevScreen;

    /**
     * Current screen id. The handlers read it to pick behaviour and write it to switch screens;
     * the values used here are 23, 25 to 31, 34, 35, 39 and 40.
     */
    private int screenId;

    /**
     * A choice or position whose meaning depends on the screen: 0 or 1 in the option and title
     * handlers, the menu level in onMenuKey, and an index below queueSize in onListKey.
     */
    private int selectedRow;

    private int animationBlock;

    /**
     * Element count on screens 27 and 39, where it bounds the grid cursor instead of entityCount.
     */
    private int filteredCount;

    /**
     * Five ints per element, with [0] as the event id and [1] as the sub value, so element k
     * starts at k * 5. cursorRow * 25 + col * 5 computes exactly that.
     */
    private int[] battleParams;
    private int cursorX;
    private int fee;
    private int[][] battleTable;
    private int canEscape;
    /**
     * Read with a stride of 3 when actionType2 is 1 and a stride of 4 when it is 2.
     */
    private int[] enemyStats;
    /**
     * Mode of the list and quantity screens: 0 charges stats2[11], 1 credits it at half the unit
     * price, and 2 takes a preset quantity from mapHeader[4]. On the title menu it is the
     * highlighted line, from 0 to 3.
     */
    private int dialogType;
    /**
     * Set to 1 together with encounterId whenever an action is refused or blocked.
     */
    private int autoNext;
    private int nextScreen;
    private int actionTimer;
    /**
     * Reset to 0 on every scroll and screen change here; these handlers never advance it.
     */
    private int ctr;
    /**
     * First visible line of the text on screen 31, kept between 0 and lineCount - 3.
     */
    private int scrollOffset;
    /**
     * Scroll row of the item grid; the selected element is cursorRow * 5 + col.
     */
    private int cursorRow;
    /**
     * Cursor inside the visible grid window, in rows of five: 0 to 14, or 0 to 9 on screens 27 and
     * 39. onMenuKey reuses it as a band derived from actionSub.
     */
    private int col;
    private int queueSize;

    private int lineCount;

    private int battleFrame;
    private int battleStep;
    /**
     * 0 while the quantity on screen 30 can still change. 1 once the quantity is fixed and the
     * two-choice prompt held in frame2 is active.
     */
    private int moveLocked;
    /**
     * Menu entry index from 0 to 19, laid out as four rows of five.
     */
    private int actionSub;
    /**
     * Menu row index from 0 to 4, cycled with wrap-around; it indexes rowCounts and actionTable.
     */
    private int cooldown;
    /**
     * Prompt choice while moveLocked is 1: 0 commits the quantity and 1 goes back to the list.
     */
    private int frame2;
    /**
     * Total for the current quantity, recomputed from cursorX and mapOffsetX whenever cursorX
     * changes.
     */
    private int moneyAmount;
    /**
     * Unit price on the quantity screen. When dialogType is 1 it is halved with integer division,
     * so 15 gives 7 per unit.
     */
    private int mapOffsetX;
    int difficulty;
    /**
     * Tab of the dialogType 1 list, from 0 to 2, cycled by KEY_NUM1 and KEY_NUM3. While it is
     * nonzero, onGameKey skips the enemyCards occupancy check.
     */
    private int flagState;
    /**
     * Set to 0 when mapHeader[1] is 2 to 5 on entering screen 29, and to 1 otherwise.
     */
    private int listExpanded;
    /**
     * Holds getCaption(5) on tab 0 and getCaption(flagState + 10) on tabs 1 and 2. The title menu
     * instead stores getCaption(6) or getCaption(actionType2 + 10).
     */
    private int bagCount;


    /**
     * exitData[0] must equal 1 for key 512 to open screen 31 from screen 25.
     */
    private int[] exitData;
    private int blockFlag;
    private int actionPhase;
    /**
     * Selects the requirement check and the spawns in the title confirm. When it is 2, the up and
     * down keys only toggle dialogType between 1 and 3.
     */
    private int actionType2;

    private int actionValue;

    /**
     * Number of valid entries in each actionTable row.
     */
    private int[] rowCounts;

    /**
     * Balance needed before the option screen's confirm goes ahead; it is compared but never
     * deducted here.
     */
    private int entryFee;

    /**
     * Compared index by index with enemyStats; all four values must be at least the required
     * amount.
     */
    private int[] available;

    /**
     * One-based unit numbers for the list on screen 31, so subtract 1 before indexing units.
     */
    private int[] cellIndexes;

    /**
     * Five entries of three ints with [0] as a kind and [1] as an index. Entries that refer to a
     * sold item are cleared in all three fields.
     */
    private int[][] slotData;

    private int encounterId;

    private int[] palette;


    /**
     * Element count bounding the grid on screens other than 27 and 39. onBattleKey sets it to
     * exactly 50 on the type 10, id 37 purchase and refuses that purchase once it is 50.
     */
    private int entityCount;
    /**
     * Grid index where each of the eight enemyCards entries sits.
     */
    private int[] occupied;
    /**
     * Indexed as [type - 11][slot][field] with 15 slots per type. Field 0 is the stored id, which
     * is mapHeader[0] + 1, and field 1 is the count held.
     */
    private int[][][] blocks;
    /**
     * stats2[11] is the balance that every price check here compares against and that each commit
     * charges or credits.
     */
    private int[] stats2;
    /**
     * For each grid element, [0] is its type and [1] its index into itemTable or into blocks[type
     * - 11].
     */
    private int[][] cellData;
    /**
     * Field 4 of a row is the count held, which purchases compare against the cap of 99.
     */
    private int[][] itemTable;
    /**
     * Eight entries; a field 0 above 0 marks an active entry.
     */
    private int[][] enemyCards;
    /**
     * Describes the selected entry: [0] is the id, [1] the type (0 means nothing is selected) and
     * [4] the preset quantity for dialogType 2. A purchase copies its first 12 ints.
     */
    private int[] mapHeader;
    /**
     * Five ints per entry, with [0] as the event id and [1] as a one-based sub value; rows are
     * indexed by cooldown.
     */
    private int[][] actionTable;
    /**
     * Supplies textId for the entries listed on screen 31.
     */
    private Unit[] units;

    /**
     * Handles the grid list screens. The arrows move a cursor over a window of five-wide rows and
     * scroll cursorRow at its edges; confirm checks mapHeader and opens quantity screen 30;
     * KEY_NUM1 and KEY_NUM3 switch tabs. n is 1 when the selection changed and 2 when screen 29
     * was opened from 27, and the method's tail refreshes the detail shown for the new element.
     */
    private void onGameKey(int key) {
        int n = 0;
        switch (key) {
            case 1:
            case Canvas.KEY_NUM2:
                // Up either moves within the window or scrolls one row while keeping col, so the
                // element index drops by exactly five in both cases.
                if (col - 5 >= 0) {
                    col -= 5;
                } else if (cursorRow > 0) {
                    cursorRow--;
                    ctr = 0;
                }
                n = 1;
                break;

            case 2:
            case Canvas.KEY_NUM8:
                {
                    int maxCol, maxElem;
                    // Screens 27 and 39 show a 10-cell window counted by filteredCount; the other
                    // screens show 15 cells over entityCount.
                    if (screenId == 27 || screenId == 39) {
                        maxCol = 10; maxElem = filteredCount;
                    } else {
                        maxCol = 15; maxElem = entityCount;
                    }
                    if (col + 5 < maxCol) {
                        col += 5;
                    } else if ((cursorRow * 5 + col) + 5 < maxElem) {
                        // Scrolls only if the element five ahead exists. With cursorRow 1, col 12
                        // and 20 elements, 5 + 12 + 5 = 22 is not below 20, so nothing moves.
                        cursorRow++;
                        ctr = 0;
                    }
                    n = 1;
                }
                break;

            case 4:
            case Canvas.KEY_NUM4:
                if (col > 0) {
                    col--;
                } else if (cursorRow > 0) {
                    // At the left edge, stepping back a row and adding 4 lands on the previous
                    // element: cursorRow 2, col 0 (index 10) becomes cursorRow 1, col 4 (index 9).
                    col += 4;
                    cursorRow--;
                    ctr = 0;
                }
                n = 1;
                break;

            case 8:
            case Canvas.KEY_NUM6:
                {
                    int maxCol, maxElem;
                    if (screenId == 27 || screenId == 39) {
                        maxCol = 9; maxElem = filteredCount - 1;
                    } else {
                        maxCol = 14; maxElem = entityCount - 1;
                    }
                    if (col < maxCol) {
                        col++;
                    } else if ((cursorRow * 5 + col) < maxElem) {
                        // At the right edge the window scrolls and col drops by 4, which selects
                        // the next element: cursorRow 0, col 14 (index 14) becomes cursorRow 1,
                        // col 10 (index 15).
                        cursorRow++;
                        col -= 4;
                        ctr = 0;
                    }
                    n = 1;
                }
                break;

            case 256:
                // Opens screen 29 only when an entry is selected. n = 2 from screen 27 forces the
                // battleParams refresh below, because by then screenId already reads 29.
                if (mapHeader[1] > 0) {
                    if (screenId == 28) {n = 1;} else if (screenId == 27) {n = 2;}
                    prevScreen = screenId;
                    screenId = 29;
                    ctr = 0;
                    scrollOffset = 0;
                    if (mapHeader[1] > 1 && mapHeader[1] < 6) {listExpanded = 0;}
                    else {listExpanded = 1;}
                }
                break;

            case 16:
            case Canvas.KEY_NUM5:
            case 64:
                if (mapHeader[1] != 0) {
                    if (dialogType == 0) {
                        // Types 2 to 5, and type 6 with an id above 71, are sold one at a time:
                        // the quantity is fixed at 1 and locked.
                        if ((mapHeader[1] > 1 && mapHeader[1] < 6) || (mapHeader[1] == 6 && mapHeader[0] > 71)) {
                            actionValue = 1;
                            moveLocked = 1;
                        } else {
                            if (mapHeader[1] > 10) {
                                // look up the stack holding this block id
                                int type = mapHeader[1];
                                int id = mapHeader[0] + 1;
                                int slot = 0;
                                int found = 0;
                                // The continue re-tests the loop condition, which now fails, so
                                // slot keeps the matching index instead of being incremented.
                                while (slot < 15 && found == 0) {
                                    if (blocks[type - 11][slot][0] == id) {
                                        found = 1;
                                        continue;
                                    }
                                    slot++;
                                }
                                int index;
                                if (found == 1) {
                                    index = slot;
                                } else {
                                    index = -1;
                                }
                                if (index != -1) {
                                    // The purchasable quantity is 99 minus the count already held;
                                    // holding 40 allows up to 59.
                                    actionValue = 99 - blocks[mapHeader[1] - 11][index][1];
                                } else {
                                    actionValue = 99;
                                }
                            } else {
                                int index;
                                if ((index = findInventoryIndex(mapHeader[1], mapHeader[0])) != -1) {
                                    actionValue = 99 - itemTable[index][4];
                                } else {
                                    actionValue = 99;
                                }
                            }
                            moveLocked = 0;
                        }
                        // At least one unit must be affordable before screen 30 opens. It starts
                        // at quantity 1, with moneyAmount set to one unit's price.
                        if (stats2[11] >= mapOffsetX) {
                            screenId = 30; cursorX = 1;
                            moneyAmount = mapOffsetX;
                            frame2 = 0;
                        } else {
                            autoNext = 1;
                            encounterId = 9;
                        }
                    } else if (dialogType == 1) {

                        int k;
                        // k reaches 8 only when no active enemyCards entry occupies the selected
                        // cell, or at once when flagState is nonzero. A match leaves k below 8,
                        // and the sale is refused.
                        for (k = 0; k < 8; k++) {
                            if (flagState == 0) {
                                if (enemyCards[k][0] > 0 && occupied[k] == cursorRow * 5 + col) {
                                    break;
                                }
                            } else {k = 8; break;}
                        }
                        // A sale also needs a type other than 10. The limit is the count held in
                        // the stack or itemTable row that the cell points to, or 1 for types 2 to
                        // 5, and the unit price is mapOffsetX / 2.
                        if (k == 8 && mapHeader[1] != 10) {
                            if (mapHeader[1] > 10) {
                                actionValue = blocks[mapHeader[1] - 11][cellData[cursorRow * 5 + col][1]][1];
                                moveLocked = 0;
                            } else if (mapHeader[1] > 1 && mapHeader[1] < 6) {
                                actionValue = 1;
                                moveLocked = 1;
                            } else {
                                int i = cellData[cursorRow * 5 + col][1];
                                actionValue = itemTable[i][4];
                                moveLocked = 0;
                            }

                            screenId = 30;
                            cursorX = 1;
                            moneyAmount = mapOffsetX / 2;
                            frame2 = 0;
                        } else {
                            autoNext = 1;
                            // Refusal code 46 is for type 10; code 34 is for a cell occupied by an
                            // active enemyCards entry.
                            if (mapHeader[1] == 10) {
                                encounterId = 46;
                            } else {encounterId = 34;}
                        }
                    } else if (dialogType == 2) {
                        // dialogType 2 takes its quantity from mapHeader[4] and locks it, so
                        // screen 30 opens straight at the prompt.
                        moveLocked = 1;
                        cursorX = mapHeader[4];
                        actionValue = mapHeader[4];
                        screenId = 30;
                        frame2 = 0;
                        moneyAmount = mapOffsetX;
                    }



                } else {
                    autoNext = 1;
                    encounterId = 11;
                    actionValue = 0;
                }
                break;

            case Canvas.KEY_NUM1:
                // Cycles the tab backwards with wrap-around (0 to 2, 2 to 1, 1 to 0) and resets
                // the cursor to the first element.
                if (dialogType == 1) {
                    if (flagState > 0) {
                        flagState--;
                    } else {
                        flagState = 2;
                    }
                    col = 0;
                    cursorRow = 0;
                    ctr = 0;
                    if (flagState == 0) {
                        bagCount = getCaption(5);
                    } else if (flagState == 1 || flagState == 2) {
                        bagCount = getCaption(flagState + 10);
                    }

                    n = 1;
                }
                break;

            case Canvas.KEY_NUM3:
                if (dialogType == 1) {
                    if (flagState < 2) {
                        flagState++;
                    } else {
                        flagState = 0;
                    }
                    col = 0;
                    cursorRow = 0;
                    ctr = 0;
                    if (flagState == 0) {
                        bagCount = getCaption(5);
                    } else if (flagState == 1 || flagState == 2) {
                        bagCount = getCaption(flagState + 10);
                    }

                    n = 1;
                }
                break;

            case 32:
                if (dialogType == 0) {
                    // Leaving from dialogType 0 drops battleParams, so it must be set again before
                    // any path that reads it runs.
                    battleParams = null;
                }
                screenId = 26; ctr = 0;
                break;

            default:
                break;
        }

        // Id 0 marks an empty battleParams entry. It clears mapHeader[1], so a later confirm takes
        // the encounterId 11 path.
        if (n == 1 || n == 2) {
            if (screenId == 27 || n == 2) {
                int id = battleParams[cursorRow * 25 + col * 5];
                int sub = battleParams[cursorRow * 25 + col * 5 + 1];
                if (id > 0) {
                    applyEvent(id, sub, 0);
                    return;
                }
                mapHeader[1] = 0;
                return;
            }
            // Other screens refresh the detail from cellData at the linear element index.
            int k = cursorRow * 5 + col;
            setPattern(cellData[k][0], cellData[k][1], 0);
        }
    }

    /**
     * Handles a two-level menu. With selectedRow 0, left and right pick a row (cooldown); with
     * selectedRow 1, the arrows move actionSub over up to 20 entries, and each move applies the
     * chosen entry's event.
     */
    private void onMenuKey(int key) {
        int n = 0;
    	switch (key) {
    		case 1:
    		case Canvas.KEY_NUM2:
                if (selectedRow == 1) {
        			if (actionSub > 4) {
        				actionSub -= 5;
        			}
                    // Here col is a band of actionSub rather than a column: 0 to 4 give 0, 5 to 14
                    // give 1 and 15 to 19 give 2, so actionSub 12 gives 1.
                    if (actionSub > 4 && actionSub < 15) {col = 1;}
                    else if (actionSub > 14) {col = 2;}
                    else {col = 0;}

        			n = 1;
        		}
        		break;
    		case 2:
    		case Canvas.KEY_NUM8:
                if (selectedRow == 1) {
        			if (actionSub < 15) {
        				actionSub += 5;
        			}
        			if (actionSub > 4 && actionSub < 15) {col = 1;}
                    else if (actionSub > 14) {col = 2;}
                    else {col = 0;}

        			n = 1;
        		}
        		break;
    		case 4:
    		case Canvas.KEY_NUM4:
                // In row selection, left and right cycle cooldown through 0 to 4 with wrap-around.
                // They leave n at 0, so no event is applied.
                if (selectedRow == 0) {
        			if (cooldown > 0) {
        				cooldown--;
        			} else {
        				cooldown = 4;
        			}
        		} else if (selectedRow == 1) {
        			if (actionSub > 0) {
        				actionSub--;
        			}
        			if (actionSub > 4 && actionSub < 15) {col = 1;}
        			else if (actionSub > 14) {col = 2;}
        			else {col = 0;}

        			n = 1;
        		}
        		break;
    		case 8:
    		case Canvas.KEY_NUM6:
    			if (selectedRow == 0) {
        			if (cooldown < 4) {
        				cooldown++;
        			} else {
        				cooldown = 0;
        			}
        		} else if (selectedRow == 1) {
        			if (actionSub < 19) {
        				actionSub++;
        			}
        			if (actionSub > 4 && actionSub < 15) {col = 1;}
        			else if (actionSub > 14) {col = 2;}
        			else {col = 0;}

        			n = 1;
        		}
        		break;

    		case 16:
    		case Canvas.KEY_NUM5:
    		case 64:
    			// Confirm enters entry selection at entry 0 and applies its event; a second
    			// confirm returns to row selection.
    			if (selectedRow == 0) {
    				selectedRow = 1;
    				actionSub = 0;
    				col = 0;

    				n = 1;
    			} else if (selectedRow == 1) {
    				selectedRow = 0;
    			}
    			break;

    		case 32:
    			if (selectedRow == 1) {
    				selectedRow = 0;
    				actionSub = 0;
    				col = 0;
    			}
    			break;

    		default:
    			break;
    	}

        // An event is applied only for an entry inside rowCounts[cooldown] with a nonzero id. Its
        // stored sub value is one-based, hence the - 1.
        if (n == 1 && actionSub < rowCounts[cooldown] && actionTable[cooldown][actionSub*5] > 0) {
            applyEvent(actionTable[cooldown][actionSub*5], actionTable[cooldown][actionSub*5+1] - 1, 0);
        }

    }

    /**
     * Handles quantity screen 30. With moveLocked 0, the arrows change cursorX between 1 and
     * actionValue (up and down by ten, left and right by one) and keep moneyAmount in step.
     * Confirm locks the quantity and opens the frame2 prompt, whose first choice commits a
     * purchase (dialogType 0) or a sale (dialogType 1). state 1 returns to the list, and state 2
     * selects the sale text.
     */
    private void onBattleKey(int key) {
    	int n = 0;
    	int[] sl = new int[12];
    	int state = 0;

    	switch (key) {
    		case 1:
    		case Canvas.KEY_NUM2:
    			if (moveLocked == 0) {
    				if (cursorX + 10 <= actionValue) {
    					// Purchases are checked against the balance before the quantity grows;
    					// sales skip the check because they add to it. Example: with mapOffsetX
    					// 20, a balance of 250 and cursorX 5, 15 * 20 = 300 exceeds 250, so the
    					// step is refused with code 9.
    					if ((cursorX + 10) * mapOffsetX > stats2[11] && dialogType != 1) {
    						autoNext = 1;
    						encounterId = 9;
    					} else {
    						cursorX += 10;
    						
    						if (dialogType == 0) {moneyAmount = cursorX * mapOffsetX;}
    						else if (dialogType == 1) {moneyAmount = cursorX * (mapOffsetX / 2);}
    					}
    				} else if (cursorX < actionValue) {
    					// When a full step of ten would pass the limit, the quantity jumps to
    					// actionValue instead, after the same affordability check.
    					if (actionValue * mapOffsetX > stats2[11] && dialogType != 1) {
    						autoNext = 1;
    						encounterId = 9;
    					} else {
    						if (dialogType == 0) {moneyAmount = actionValue * mapOffsetX;}
    						else if (dialogType == 1) {moneyAmount = actionValue * (mapOffsetX / 2);}
    						cursorX = actionValue;
    					}
    				} else {
    					// Already at the limit: code 10 for purchases, 22 otherwise.
    					autoNext = 1;
    					
    					if (dialogType == 0) {encounterId = 10;}
    					else {encounterId = 22;}
    				}
    			}
    			break;
    		case 2:
    		case Canvas.KEY_NUM8:
    			if (moveLocked == 0) {
    				// Down steps by ten but never below 1. From cursorX 11, the result 1 is not
    				// above 1, so the second branch clamps to 1; at 1 itself, code 19 is reported.
    				if (cursorX - 10 > 1) {
    					cursorX -= 10;
    				} else if (cursorX > 1) {
    					cursorX = 1;
    				} else {
    					autoNext = 1;
    					encounterId = 19;
    				}
    				
    				if (dialogType == 0) {moneyAmount = cursorX * mapOffsetX;}
    				else if (dialogType == 1) {moneyAmount = cursorX * (mapOffsetX / 2);}
    			}
    			break;
    		case 4:
    		case Canvas.KEY_NUM4:
    			if (moveLocked == 0) {
    				if (cursorX > 1) {
    					cursorX--;
    					
    					if (dialogType == 0) {moneyAmount = cursorX * mapOffsetX;}
    					else if (dialogType == 1) {moneyAmount = cursorX * (mapOffsetX / 2);}
    				} else {
    					autoNext = 1;
    					encounterId = 19;
    				}
    			} else if (moveLocked == 1) {
    				// Once the quantity is locked, left and right only switch the prompt choice.
    				if (frame2 == 0) {frame2 = 1;}
    				else {frame2 = 0;}
    			}
    			break;
    		case 8:
    		case Canvas.KEY_NUM6:
    			if (moveLocked == 0) {
    				if (cursorX + 1 < actionValue) {
    					if ((cursorX + 1) * mapOffsetX > stats2[11] && dialogType != 1) {
    						autoNext = 1;
    						encounterId = 9;
    					} else {
    						cursorX++;
    						
    						if (dialogType == 0) {moneyAmount = cursorX * mapOffsetX;}
    						else if (dialogType == 1) {moneyAmount = cursorX * (mapOffsetX / 2);}
    					}
    				} else {
    					autoNext = 1;
    					
    					if (dialogType == 0) {encounterId = 10;}
    					else {encounterId = 22;}
    				}
    			} else if (moveLocked == 1) {
    				if (frame2 == 0) {frame2 = 1;}
    				else {frame2 = 0;}
    			}
    			break;
    		case 16:
    		case Canvas.KEY_NUM5:
    		case 64:
    			if (moveLocked == 0) {
    				// The first confirm locks the quantity and selects the commit choice.
    				moveLocked = 1;
    				frame2 = 0;
    			} else if (moveLocked == 1) {
    				if (frame2 == 0) {
        				if (dialogType == 0 || dialogType == 2) {
                            // n is the slot-search result: negative values are refusals mapped to
                            // codes below, and zero or more allows the purchase.
                            if (mapHeader[1] > 10) {
                                n = findStackSlot(mapHeader[1], mapHeader[0] + 1, cursorX);
                            } else if (mapHeader[1] != 10 || mapHeader[0] != 37) {
                                for (int i = 0; i < 12; i++) {
                                    sl[i] = mapHeader[i];
                                }
                                // Types 2 to 5 pass quantity 0 to findEntrySlot; other types pass
                                // cursorX.
                                if (mapHeader[1] > 1 && mapHeader[1] < 6) {sl[4] = 0;}
                                else {sl[4] = cursorX;}

                                n = findEntrySlot(sl[1], sl[0], sl[4]);
                            } else if (entityCount == 50) {
                                n = -4;
                            }



                            if (n < 0) {autoNext = 1;}

                            if (n == -1) {
                                encounterId = 1;
                            } else if (n == -2) {
                                encounterId = 2;
                            } else if (n == -3) {
                                encounterId = 10;
                            } else if (n == -4) {
                                encounterId = 37;
                            } else if (n > -1 && dialogType == 0) {
                                if (mapHeader[1] > 10) {
                                    addItem(mapHeader[1], mapHeader[0] + 1, cursorX);
                                } else if (mapHeader[1] == 10 && mapHeader[0] == 37) {
                                    entityCount = 50;
                                } else {
                                    findFreeSlot(sl);
                                }

                                stats2[11] -= moneyAmount;
                                state = 1;
                            }



                        } else if (dialogType == 1) {
                            // Cell type 0 marks an empty cell, so nothing is sold, but state 2
                            // still shows the sale text.
                            if (cellData[cursorRow * 5 + col][0] > 0) {

                                // Types below 11 are sold through spawnEnemy with quantity
                                // cursorX. Stack types go through removeItem with the stack's
                                // stored id. Both paths credit moneyAmount.
                                if (cellData[cursorRow * 5 + col][0] < 11) {
                                    spawnEnemy(cellData[cursorRow * 5 + col][1], 0, cursorX, 0);
                                    stats2[11] += moneyAmount;

                                    // Обнуление
                                    for (int i = 0; i < 5; i++) {
                                        // slotData entries referring to the sold index are
                                        // cleared: kinds 2 to 5 always, and kinds 1 and 6 only
                                        // once itemTable shows none left.
                                        if (slotData[i][0] < 7) {
                                            if (slotData[i][1] == cellData[cursorRow * 5 + col][1]) {
                                                if ((slotData[i][0] == 1 || slotData[i][0] == 6) && itemTable[slotData[i][1]][4] == 0) {
                                                    slotData[i][0] = 0;
                                                    slotData[i][1] = 0;
                                                    slotData[i][2] = 0;
                                                } else if (slotData[i][0] > 1 && slotData[i][0] < 6) {
                                                    slotData[i][0] = 0;
                                                    slotData[i][1] = 0;
                                                    slotData[i][2] = 0;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    int t = cellData[cursorRow * 5 + col][0];
                                    removeItem(t, blocks[t - 11][cellData[cursorRow * 5 + col][1]][0], cursorX);
                                    stats2[11] += moneyAmount;

                                }
                            }

                            state = 2;
                        }

                        // The text id is state + 14, so 15 after a purchase and 16 after a sale.
                        // state is reset so that the return-to-list code below does not also run.
                        if (state > 0) {
                            screenId = 40;
                            loadText(state + 14, 3);

                            state = 0;
                        }
    				} else if (frame2 == 1) {
    					state = 1;
    				}
    			}
    			break;
    		case 32:
    			// Back returns to quantity editing by unlocking. It leaves screen 30 instead when
    			// nothing was locked, when the quantity was fixed for types 2 to 5, or when
    			// dialogType is 2.
    			if (moveLocked != 0 && (moveLocked != 1 || mapHeader[1] <= 1 || mapHeader[1] >= 6) && dialogType != 2) {
    				moveLocked = 0;
    				break;
    			}
    			state = 1;
    			break;
    		default:
    			break;
    	}

    	// Returning to the list resets the cursor to element 0 and refreshes from it: from
    	// cellData[0] with a new bagCount caption for dialogType 1, and from the first
    	// battleParams entry otherwise.
    	if (state == 1) {
    		col = 0; cursorRow = 0;
    		
    		if (dialogType == 1) {
    			screenId = 28; 
    			
    			if (flagState == 0) {
    				bagCount = getCaption(5);
    			} else if (flagState == 1 || flagState == 2) {
    				bagCount = getCaption(flagState + 10);
    			}
    			
    			int k = cursorRow * 5 + col;
    			setPattern(cellData[k][0], cellData[k][1], 0);
    		} else {
    			if (dialogType == 0) {screenId = 27;}
    			else {screenId = 39;}
    	    	
    			applyEvent(battleParams[0], battleParams[1], 0);
    		}
    	}
    	
    }

    /**
     * Handles screens 25 and 31. Up and down scroll the text, left and right cycle selectedRow
     * over queueSize entries with wrap-around, and each selection change loads that entry's text.
     */
    private void onListKey(int key) {
    	int n = 0;
    	
    	switch (key) {
    		case 1:
    		case Canvas.KEY_NUM2:
    			if (screenId == 31) {
    				if (scrollOffset > 0) {
    					scrollOffset--;
    				}
                }
                break;
    		case 2:
    		case Canvas.KEY_NUM8:
    			if (screenId == 31) {
                    // scrollOffset never exceeds lineCount - 3; for 10 lines the last start is 7.
                    if (scrollOffset < lineCount-3) {
    					scrollOffset++;
    				}
                }
                break;
    		case 4:
    		case Canvas.KEY_NUM4:
                if (screenId == 31) {
                    if (selectedRow > 0) {selectedRow--;} else {selectedRow = queueSize-1;}

                    n = 1;
                }
    			break;
    		case 8:
    		case Canvas.KEY_NUM6:
                if (screenId == 31) {
                    if (selectedRow < queueSize-1) {selectedRow++;} else {selectedRow = 0;}

    				n = 1;
                }
                break;
    		case 32:
                // Back goes from screen 25 to 23, and from any other screen, such as 31, to 25.
                if (screenId == 25) {
                    screenId = 23;
                    animationBlock = 0;
    			} else {
                    screenId = 25;
    			}
                break;
    		case 512:
                if (screenId == 25 && exitData[0] == 1) {
                    screenId = 31;
    				selectedRow = 0;
    				n = 1;
    			}
                break;
    		default:
    			break;
    	}
    	if (n == 1) {
    		// cellIndexes holds one-based unit numbers, so a value of 3 loads units[2].textId.
    		int k = cellIndexes[selectedRow] - 1;
    		loadText(units[k].textId, 2);
    	}
    }

    /**
     * Handles the option screen. With dialogType 0, left and right toggle selectedRow. Confirm on
     * choice 0 sets nextScreen to 5 and starts actionTimer if the balance covers entryFee; any
     * other confirm, or back, returns to screen 23.
     */
    private void onOptionKey(int key) {
        int n = 0;
    	
        switch (key) {
            case 4:
            case 8:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
                if (dialogType == 0) {
                    if (selectedRow == 0) {
                        selectedRow = 1;
                    } else {
                        selectedRow = 0;
                    }
                }
                break;
            case 16:
            case Canvas.KEY_NUM5:
            case 64:
                if (dialogType == 0) {
                    if (selectedRow == 0) {
                        // The fee is only checked here; this handler never subtracts it.
                        if (stats2[11] >= entryFee) {
                            nextScreen = 5;
                            actionTimer = 1; actionPhase = 0;
                        } else {
                            autoNext = 1;
                            encounterId = 9;
                        }
                    } else if (selectedRow == 1) {
                        n = 1;
                    }
                } else if (dialogType == 1) {
                    n = 1;
                }
                break;
            case 32:
                n = 1;
                break;
            default:
                break;
    	}
    	
    	if (n == 1) {
            screenId = 23;
            ctr = 0; blockFlag = 0;
    		ctr = 0;
    		animationBlock = 0;
    	}
    }

    private void onTitleKey(int key) {
        int n = 0;
    	
        switch (key) {
    		case 1:
    		case Canvas.KEY_NUM2:
                if (actionType2 == 2) {
                    if (dialogType == 3) {
                        dialogType = 1;
                    } else {
                        dialogType = 3;
                    }
                } else {
                    if (dialogType > 0) {
        				dialogType--;
        			}
        		}
                break;
    		case 2:
    		case Canvas.KEY_NUM8:
                if (actionType2 == 2) {
                    if (dialogType == 3) {
                        dialogType = 1;
                    } else {
                        dialogType = 3;
                    }
                } else {
                    if (dialogType < 3) {
        				dialogType++;
        			}
        		}
                break;
    		case 4:
    		case 8:
    		case Canvas.KEY_NUM4:
    		case Canvas.KEY_NUM6:
                if (dialogType == 3) {
                    if (selectedRow == 0) {
                        selectedRow = 1;
                    } else {
                        selectedRow = 0;
                    }
                }
                break;
    		case 32:
                screenId = 26; ctr = 0;
                break;
            // Confirm here reacts only to KEY_NUM5 and 64; the value 16 falls through to default.
            case Canvas.KEY_NUM5:
            case 64:
                if (dialogType == 0) {
                    bagCount = getCaption(6);
                    n = 1;
                } else if (dialogType == 1) {
                    if (actionType2 != 0) {
                        bagCount = getCaption(actionType2 + 10);
                        n = 1;
                    }
                } else if (dialogType == 2) {
                    // The flag can be switched on only while battleTable[2][0] is positive, but it
                    // can always be switched off.
                    if (battleTable[2][1] == 0) {
    					if (battleTable[2][0] > 0) {
    						battleTable[2][1] = 1;
    					}
                    } else {
    					battleTable[2][1] = 0;
    				}
                } else if (dialogType == 3) {
    				if (selectedRow == 0) {
    					// The checks run in order: canEscape (code 17), then the requirement (code
    					// 16), then the fee (code 9).
    					if (canEscape == 1) {
    						int a = 0;
    						
    						if (actionType2 == 0) {
    							if (available[0] >= actionValue) {
    								a = 1;
    							}
    						} else if (actionType2 == 1) {
    							int f = 0;
    							// Setting i to 4 ends the loop at the first shortfall.
    							// Requirements are read at enemyStats[i * 3 + 1], which is index 7
    							// for i = 2.
    							for (int i = 0; i < 4; i++) {
    		        				if (available[i] < enemyStats[i * 3 + 1]) {
    									i = 4;
    		        					f = 1;
    		        				}
    		        			}
    		        			if (f == 0) {a = 1;}
    						} else if (actionType2 == 2) {
    							int f = 0;
    							for (int i = 0; i < 4; i++) {
    		        				// Entries here are four ints wide, so the requirement for i =
    		        				// 2 is enemyStats[10].
    		        				if (available[i] < enemyStats[(i << 2) + 2]) {
    		        					f = 1;
    		        					i = 4;
    		        				}
    		        			}
    		        			if (f == 0) {a = 1;}
    						}
    		    			if (a == 1) {
    		    				if (stats2[11] >= fee) {
    		    					// The fee is compared but not deducted here; the new screen
    		    					// starts with battleStep and battleFrame at 0.
    		    					screenId = 34; ctr = 0;
    		    					battleStep = 0; battleFrame = 0;
    		    					
    		    					if (actionType2 == 0) {
    		    						spawnEnemy(battleTable[1][0], battleTable[1][1], battleTable[1][2], 1);
    		    					} else if (actionType2 == 1) {
    		    						// blocks[0] holds the type 11 stacks, matching the type
    		    						// passed. The stack is chosen by battleTable[1][2], and
    		    						// its stored id is what gets passed.
    		    						removeItem(11, blocks[0][battleTable[1][2]][0], 1);
    		    						for (int i = 0; i < 4; i++) {
    		    							spawnEnemy(6, enemyStats[i*3] + 1, enemyStats[i*3+1], 1);
    		    						}
    		    					} else if (actionType2 == 2) {
    		    						removeItem(12, blocks[1][battleTable[1][2]][0], 1);
    		    						for (int i = 0; i < 4; i++) {
                                            spawnEnemy(enemyStats[i << 2], enemyStats[(i << 2) + 1] + 1, enemyStats[(i << 2) + 2], 1);
    		    						}
    		    					}
    		    				} else {
    		    					autoNext = 1;
    		    					encounterId = 9;
    		    				}
    		    			} else {
    							autoNext = 1;
    							encounterId = 16;
    		    			}
    					} else {
    						autoNext = 1;
    						encounterId = 17;
    					}
    					
    					
    				} else if (selectedRow == 1) {
    					screenId = 26; ctr = 0;
    				}
    			}
                break;
            default:
                break;
    	}
    	
    	// Opens grid screen 35 at element 0 and shows cellData[0].
    	if (n == 1) {
            screenId = 35;
    		col = 0; cursorRow = 0;
    		
    		setPattern(cellData[0][0], cellData[0][1], 0);
    	}
    }
    

}
