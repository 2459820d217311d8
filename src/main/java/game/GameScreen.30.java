/*
 * Turns one key press into changes to a nested menu state kept in the fields below. active3 picks
 * between the level tabs (0) and the open grid (1); level picks one of three grids (cellData,
 * buildingTable, recipeGrid); selectedRow picks the stage inside that grid: browsing, action menu,
 * digit entry, or a quantity dialog. A completed action fills bonusStats and bottomMargin, then
 * sends buildPacket(actionCode), sets screenId 45, calls loadText(11, 3) and clears confirmState.
 * After any cursor move, the detail for the cell under the cursor is reloaded through setPattern
 * or loadMap.
 */
package game;
import javax.microedition.lcdui.Image;

/**
 * All state persists between key presses in these instance fields. Each call to handleKey reads
 * and updates them in place, so one press continues from whatever stage the previous press left.
 */
final class GameScreen extends ScreenPainter implements Runnable {

	private Thread thread;
	/**
	 * In the shown code, the menu stage is tracked by the int fields below; mode is never read or
	 * written here.
	 */
	private byte mode;
	private Image[] tileImages;
	private Image[] iconImages;
	private Image[] enemyImages;
	private String inputText;
	private int facing;
	private int phase2;
	/**
	 * Changed only by the back key in the shown code: it is cleared, together with phase2, facing
	 * and actionCode, when leaving from the tab row.
	 */
	private int phase;
	private int[] occupied;
	/**
	 * First visible line of the scroll view that spawnCount 1 opens. It ranges from 0 to lineCount
	 * - 6, because six lines are shown at once.
	 */
	private int scrollOffset;
	private int lineCount;
	/**
	 * 0 means left/right cycle through the three level tabs; 1 means keys act inside the grid of
	 * the current level.
	 */
	private int active3;
	private int level;
	/**
	 * Stage within a grid: 0 browse cells, 1 action menu (actionSub), 2 digit entry (level 1
	 * only), 3 and 4 quantity dialogs that use choice and bonusStats.
	 */
	private int selectedRow;
	private int actionSub;
	private int col;
	private int choice;
	/**
	 * Cleared every time an action is sent, just after loadText(11, 3).
	 */
	private int confirmState;
	/**
	 * 1 opens the scroll view, which takes over up, down and back; 0 is normal grid input.
	 */
	private int spawnCount;
	/**
	 * Scroll row of the visible window. The absolute cell is cursorRow * 5 + col, where col spans
	 * the whole window: 0..14 (three rows of five) in levels 0 and 1, and 0..9 in level 2.
	 */
	private int cursorRow;
	private int flagState;
	/**
	 * Three-element quantity record: [0] amount offered or available, [1] amount chosen, [2] upper
	 * limit. Up/down move [1] by 10 and left/right by 1, staying at or above 1 and at or below
	 * [2].
	 */
	private int[] bonusStats;
	private int[] mapHeader;
	private int actionCode;
	private int screenId;
	private int prevSelected;
	int currentLevelNum;
	private int[] stats2;
	private int[][] enemyCards;
	private int[][] itemTable;
	private int entityCount;
	private int[][] cellData;
	/**
	 * Number of filled cells. It bounds cursor scrolling: index + 5 must stay at or below bagCount
	 * - 1 to scroll down a row.
	 */
	private int bagCount;
	private int[][][] blocks;
	private int codeLength;
	/**
	 * Rows of 12 fields, 30 rows as scanned here. A row whose [1] is 0 counts as free, [0] and [1]
	 * identify the item, and [4] holds a count kept at or below 99.
	 */
	private int[][] inventory;
	private int[][] buildingTable;
	private int[][] recipeTable;
	private int[][] recipeGrid;
	/**
	 * Despite its name, it carries the inventory row chosen for the pending action, or 100 when
	 * the action has no slot.
	 */
	private int bottomMargin;

	// Key codes are game-action bit flags (1 up, 2 down, 4 left, 8 right, 16 fire, 32 back, 256, 512)
	// or the digit keys 48..57.
	private void handleKey(int key) {
		// Outcome code for this press: 0 nothing, 1 success (and at the end, reload the cell
		// detail), 2 or 3 no room, 4 blocked.
		int result = 0;
		int target = 0;
		// Taken before the switch, so the branches test the cell the cursor was on. Example:
		// cursorRow 2 and col 7 give cell 17.
		int index = cursorRow * 5 + col;
		switch (key) {
			case 1:
			case 50:
				// Up: inside a level-0 or level-1 grid it moves the window cursor one row. At the
				// very top it opens quantity dialog 4 instead.
				if (active3 == 1 && spawnCount == 0) {
					if ((level == 0 && selectedRow == 0) || (level == 1 && selectedRow == 0)) {
						// Moves within the visible window first, and only scrolls the window once
						// col is in its top row.
						if (col - 5 >= 0)
							col -= 5;
						else if (cursorRow > 0) {
							cursorRow--;
							prevSelected = 0;
						} else if (level == 0 && selectedRow == 0) {
							selectedRow = 4;
							bonusStats = new int[3];
							bonusStats[0] = stats2[11];
							if (stats2[11] > 10000) {
								if (9999 > stats2[11] / 10000)
									bonusStats[2] = stats2[11] / 10000;
								else
									bonusStats[2] = 9999;
							}
							if (bonusStats[2] <= 0) {
								bonusStats[2] = 0;
								bonusStats[1] = 0;
							} else {
								bonusStats[1] = 1;
							}
						} else if ((level == 1) && (selectedRow == 0)) {
							selectedRow = 4;
							actionSub = 0;
							bonusStats = new int[3];
							bonusStats[0] = 0;
							bonusStats[2] = 0;
							bonusStats[1] = 0;
						}
						result = 1;
					} else if (level == 0 && selectedRow == 1) {
						// Menu highlight wraps: two entries in level 0 (0..1), four in level 1
						// (0..3).
						if (actionSub > 0)
							actionSub--;
						else
							actionSub = 1;
					} else if ((level == 0 || level == 1) && (selectedRow == 4)) {
						// With focus on the amount (choice 0), up adds 10 but clamps to the limit.
						// Example: amount 5 and limit 12 give 12, not 15. From the buttons (choice
						// 1 or 2), up returns focus to the amount.
						if (choice == 0) {
							if (bonusStats[2] > (bonusStats[1] + 10))
								bonusStats[1] += 10;
							else
								bonusStats[1] = bonusStats[2];
						} else
							choice = 0;
					} else if (level == 1 && selectedRow == 1) {
						if (actionSub > 0)
							actionSub--;
						else
							actionSub = 3;
					} else if (level == 1 && selectedRow == 2) {
						// Key 50 is both digit 2 and an alias for up. Only the digit key appends,
						// and only while the digit field is focused and under 11 characters.
						if (choice == 0 && key == 50) {
							if (codeLength < 11) {
								inputText += Integer.toString(2);
								codeLength++;
							}
						} else if (choice == 1 || choice == 2) {
							choice = 0;
						}
					} else if ((level == 0 || level == 1) && (selectedRow == 3)) {
						if (choice == 0) {
							if (bonusStats[2] > (bonusStats[1] + 10))
								bonusStats[1] += 10;
							else
								bonusStats[1] = bonusStats[2];
						} else
							choice = 0;
					} else if (level == 2) {
						if (selectedRow == 0) {
							if (col - 5 >= 0)
								col -= 5;
							else if (cursorRow > 0) {
								cursorRow--;
								prevSelected = 0;
							}
							result = 1;
						} else if (selectedRow == 1) {
							if (actionSub == 0)
								actionSub = 1;
							else
								actionSub = 0;
						}
					}
				} else if (active3 == 1 && spawnCount == 1) {
					// The scroll view keeps offset at or above 0.
					if (scrollOffset > 0)
						scrollOffset--;
				}
				break;
			case 2:
			case 56:
				if (active3 == 1 && spawnCount == 0) {
					if ((level == 0 && selectedRow == 0) || (level == 1 && selectedRow == 0)) {
						// Scrolls only when the cell five ahead exists. Example: bagCount 18,
						// cursorRow 0, col 12 gives index 12; 12 + 5 = 17 <= 17, so the window
						// scrolls.
						if (col + 5 < 15)
							col += 5;
						else if (index + 5 <= bagCount - 1) {
							cursorRow++;
							prevSelected = 0;
						}
						result = 1;
					} else if (level == 0 && selectedRow == 1) {
						if (actionSub < 1)
							actionSub++;
						else
							actionSub = 0;
					} else if ((level == 0 || level == 1) && (selectedRow == 4)) {
						if (choice == 0) {
							if (bonusStats[1] > 10)
								bonusStats[1] -= 10;
							else {
								// Below 10 the amount drops to 1, except that 0 stays 0, so an
								// empty dialog never shows 1.
								if (bonusStats[1] == 0)
									bonusStats[1] = 0;
								else
									bonusStats[1] = 1;
							}
						}
					} else if (level == 1 && selectedRow == 1) {
						if (actionSub < 3)
							actionSub++;
						else
							actionSub = 0;
					} else if (level == 1 && selectedRow == 2) {
						// Digit 8 appends; the game-action down moves focus from the field to the
						// buttons (choice 1).
						if (choice == 0 && key == 56) {
							if (codeLength < 11) {
								inputText += Integer.toString(8);
								codeLength++;
							}
						} else if (choice == 0) {
							choice = 1;
						}
					} else if ((level == 0 || level == 1) && (selectedRow == 3)) {
						if (choice == 0) {
							if (bonusStats[1] > 10)
								bonusStats[1] -= 10;
							else
								bonusStats[1] = 1;
						}
					} else if (level == 2) {
						if (selectedRow == 0) {
							// Level 2 shows only two rows, so col stays within 0..9.
							if (col + 5 < 10)
								col += 5;
							else if (index + 5 <= bagCount - 1) {
								cursorRow++;
								prevSelected = 0;
							}
							result = 1;
						} else if (selectedRow == 1) {
							if (actionSub == 0)
								actionSub = 1;
							else
								actionSub = 0;
						}
					}
				} else if (active3 == 1 && spawnCount == 1) {
					if (scrollOffset < lineCount - 6)
						scrollOffset++;
				}
				break;
			case 4:
			case 52:
				// On the tab row, left cycles 2, 1, 0, then back to 2, and the cursor resets so
				// the new grid opens at its first cell.
				if (active3 == 0) {
					if (level > 0)
						level--;
					else
						level = 2;
					col = 0;
					cursorRow = 0;
					prevSelected = 0;
					result = 1;
				} else if (active3 == 1 && spawnCount == 0) {
					if ((level == 0 && selectedRow == 0) || (level == 1 && selectedRow == 0)) {
						if (col > 0)
							col--;
						else if (cursorRow > 0) {
							// Wraps to the end of the previous row: col 0 becomes 4 and the window
							// scrolls up one. Example: cursorRow 3 and col 0 (cell 15) become
							// cursorRow 2 and col 4 (cell 14).
							col += 4;
							cursorRow--;
						}
						result = 1;
					} else if ((level == 0 || level == 1) && (selectedRow == 4)) {
						// Left lowers the amount by 1 but never below 1; on the buttons it swaps
						// choice between 1 and 2.
						if (choice == 0) {
							if (bonusStats[1] > 1)
								bonusStats[1]--;
						} else {
							if (choice == 1)
								choice = 2;
							else
								choice = 1;
						}
					} else if (level == 1 && selectedRow == 2) {
						if (choice == 0 && key == 52) {
							if (codeLength < 11) {
								inputText += Integer.toString(4);
								codeLength++;
							}
						} else if (choice == 1 || choice == 2) {
							// In digit entry, left and right only swap the two buttons once focus
							// has left the field.
							if (choice == 2)
								choice = 1;
							else
								choice = 2;
						}
					} else if ((level == 0 || level == 1) && (selectedRow == 3)) {
						if (choice == 0) {
							if (bonusStats[1] > 1)
								bonusStats[1]--;
						} else {
							if (choice == 1)
								choice = 2;
							else
								choice = 1;
						}
					} else if (level == 2 && selectedRow == 0) {
						if (col > 0)
							col--;
						else if (cursorRow > 0) {
							col += 4;
							cursorRow--;
						}
						result = 1;
					}
				}
				break;
			case 8:
			case 54:
				if (active3 == 0) {
					if (level < 2)
						level++;
					else
						level = 0;
					col = 0;
					cursorRow = 0;
					prevSelected = 0;
					result = 1;
				} else if (active3 == 1 && spawnCount == 0) {
					if ((level == 0 && selectedRow == 0) || (level == 1 && selectedRow == 0)) {
						if (col < 14)
							col++;
						else if (index < bagCount - 1) {
							cursorRow++;
							col -= 4;
							prevSelected = 0;
						}
						result = 1;
					} else if ((level == 0 || level == 1) && (selectedRow == 4)) {
						if (choice == 0) {
							// Right raises the amount by 1 up to the limit in bonusStats[2].
							if (bonusStats[2] > bonusStats[1])
								bonusStats[1]++;
						} else {
							if (choice == 1)
								choice = 2;
							else
								choice = 1;
						}
					} else if (level == 1 && selectedRow == 2) {
						if (choice == 0 && key == 54) {
							if (codeLength < 11) {
								inputText += Integer.toString(6);
								codeLength++;
							}
						} else if (choice == 1 || choice == 2) {
							if (choice == 2)
								choice = 1;
							else
								choice = 2;
						}
					} else if ((level == 0 || level == 1) && (selectedRow == 3)) {
						if (choice == 0) {
							if (bonusStats[2] > bonusStats[1])
								bonusStats[1]++;
						} else {
							if (choice == 1)
								choice = 2;
							else
								choice = 1;
						}
					} else if (level == 2 && selectedRow == 0) {
						if (col < 9)
							col++;
						else if (index < bagCount - 1) {
							cursorRow++;
							col -= 4;
							prevSelected = 0;
						}
						result = 1;
					}
				}
				break;
			case 16:
			case 53:
			case 64:
				// Fire on the tab row enters the grid. bagCount comes from getCaption(5) for level
				// 0 (with flagState reset to 0), and is fixed at 30 or 10 for levels 1 and 2.
				if (active3 == 0) {
					active3 = 1;
					if (level == 0) {
						flagState = 0;
						bagCount = getCaption(5);
					} else if (level == 1)
						bagCount = 30;
					else if (level == 2)
						bagCount = 10;
					result = 1;
				} else if (active3 == 1 && spawnCount == 0) {
					if (level == 0) {
						if (selectedRow == 0) {
							// Only a non-empty cell (type above 0) opens its action menu.
							if (cellData[index][0] > 0)
								selectedRow = 1;
						} else if (selectedRow == 1) {
							// Menu entry 0 starts the take flow, and any other entry closes the
							// menu. The take flow first checks whether the cell is blocked, then
							// sizes the quantity dialog.
							if (actionSub == 0) {
								bonusStats = new int[3];
								// Any of the 8 enemyCards that is live ([0] > 0) and whose
								// occupied entry equals this cell blocks the take, but only while
								// flagState is 0.
								for (int card = 0; card < 8; card++) {
									if (enemyCards[card][0] > 0 && occupied[card] == index && flagState == 0)
										result = 4;
								}

								// A type-10 cell whose itemTable entry has field 0 below 29 is
								// also blocked.
								if (cellData[index][0] == 10 && itemTable[cellData[index][1]][0] < 29)
									result = 4;

								if (result != 4) {
									setPattern(cellData[index][0], cellData[index][1], 0);
									int slot = 0;
									// Types 2..5 need a free inventory row each, and their dialog
									// is fixed at 1 of 1. Other types stack onto a row with the
									// same [0] and [1].
									if (cellData[index][0] > 1 && cellData[index][0] < 6) {
										// the scans stop on the match, so the index keeps pointing at it
										while (slot < 30 && result == 0) {
											if (inventory[slot][1] == 0) {
												result = 1;
												target = slot;
												bonusStats[0] = 1;
												bonusStats[1] = 1;
												bonusStats[2] = 1;
											} else
												slot++;
										}
										if (result != 1)
											result = 2;
									} else {
										// Types above 10 take their stack size from blocks[type -
										// 11] at this cell; other types take it from itemTable
										// field 4.
										if (cellData[index][0] > 10)
											mapHeader[4] = blocks[cellData[index][0] - 11][index][1];
										else
											mapHeader[4] = itemTable[cellData[index][1]][4];
										while (slot < 30 && result == 0) {
											if (inventory[slot][0] == mapHeader[0] && inventory[slot][1] == mapHeader[1]) {
												target = slot;
												result = 1;
											} else
												slot++;
										}
										if (result == 1) {
											bonusStats[0] = mapHeader[4];
											bonusStats[1] = 1;
											// Stacks are capped at 99. Example: a row holding 95
											// with 10 offered gives a limit of 4; a row already at
											// 99 gives result 2.
											if (inventory[slot][4] + mapHeader[4] > 99) {
												if (inventory[slot][4] == 99)
													result = 2;
												else {
													bonusStats[2] = 99 - inventory[slot][4];
													result = 1;
												}
											} else {
												bonusStats[2] = mapHeader[4];
												result = 1;
											}
										} else {
											// No matching stack, so the first free row takes the
											// whole offered amount as its limit.
											int free = 0;
											bonusStats[0] = mapHeader[4];
											bonusStats[1] = 1;
											while (free < 30 && result == 0) {
												if (inventory[free][1] == 0) {
													bonusStats[2] = mapHeader[4];
													target = free;
													result = 1;
												} else
													free++;
											}
											if (result != 1)
												result = 2;
										}
									}
								}
								// Records the found row for the later commit. It stays 0 when no
								// row was found.
								bottomMargin = target;
								actionCode = 6;
								if (result == 2)
									showScreen(23);
								else if (result == 4)
									showScreen(25);
								else if (result == 1) {
									// Success opens quantity dialog 3 with focus on the amount.
									selectedRow = 3;
									choice = 0;
								}
							} else {
								selectedRow = 0;
								actionSub = 0;
								choice = 0;
							}
						} else if (selectedRow == 3) {
							// The first fire moves focus from the amount to the confirm button.
							// Fire on button 1 commits and fire on button 2 cancels.
							if (choice == 0)
								choice = 1;
							else if (choice == 1) {
								// The commit repeats the slot search, because inventory may have
								// changed since the dialog opened, and this time it writes the
								// row.
								setPattern(cellData[index][0], cellData[index][1], 0);
								int slot = 0;
								if (cellData[index][0] > 1 && cellData[index][0] < 6) {
									while (slot < 30 && result == 0) {
										if (inventory[slot][1] == 0) {
											for (int field = 0; field < 12; field++)
												inventory[slot][field] = mapHeader[field];
											result = 1;
										} else
											slot++;
									}
									if (result != 1)
										result = 2;
								} else {
									if (cellData[index][0] > 10)
										mapHeader[4] = blocks[cellData[index][0] - 11][index][1];
									else
										mapHeader[4] = itemTable[cellData[index][1]][4];
									while (slot < 30 && result == 0) {
										if (inventory[slot][0] == mapHeader[0] && inventory[slot][1] == mapHeader[1])
											result = 1;
										else
											slot++;
									}
									if (result == 1) {
										// Adds the chosen amount, not the offered one. A total
										// above 99 gives result 3 instead.
										if (inventory[slot][4] + bonusStats[1] <= 99) {
											inventory[slot][4] += bonusStats[1];
											result = 1;
										} else
											result = 3;
									} else {
										int free = 0;
										while (free < 30 && result == 0) {
											if (inventory[free][1] == 0) {
												// The new row gets every mapHeader field except the
												// count, which is the chosen amount.
												for (int field = 0; field < 12; field++) {
													if (field == 4)
														inventory[free][4] = bonusStats[1];
													else
														inventory[free][field] = mapHeader[field];
												}
												result = 1;
											} else
												free++;
										}
										if (result != 1)
											result = 2;
									}
								}
								// Results 2 and 3 both lead to screen 23 and result 4 to screen
								// 25. Only success sends actionCode 6.
								if (result == 1) {
									actionCode = 6;
									buildPacket(actionCode);
									screenId = 45;
									loadText(11, 3);
									confirmState = 0;
								} else if (result == 2 || result == 3)
									showScreen(23);
								else if (result == 4)
									showScreen(25);
							} else if (choice == 2) {
								selectedRow = 0;
								actionSub = 0;
								choice = 0;
							}
						} else if (selectedRow == 4) {
							if (choice == 0)
								choice = 1;
							else if (choice == 1) {
								// Dialog 4 sends only a non-zero amount, and it uses bottomMargin
								// 100 because no inventory row is involved.
								if (bonusStats[1] != 0) {
									bottomMargin = 100;
									actionCode = 6;
									buildPacket(actionCode);
									screenId = 45;
									loadText(11, 3);
									confirmState = 0;
								}
							} else if (choice == 2) {
								selectedRow = 0;
								actionSub = 0;
								choice = 0;
							}
						}
					} else if (level == 1) {
						if (selectedRow == 0) {
							// buildingTable[i][1] is an inventory row index, so the level-1 steps
							// below read the item through inventory.
							if (buildingTable[index][0] > 0)
								selectedRow = 1;
						} else if (selectedRow == 1 && actionSub != 3) {
							bonusStats = new int[3];
							// Available amount is inventory field 4, except for type-10 items
							// under menu entry 0: item 37 gives 0 when entityCount is 50, and any
							// item above 33 gives 1.
							if (inventory[buildingTable[cursorRow * 5 + col][1]][1] == 10) {
								if (inventory[buildingTable[cursorRow * 5 + col][1]][0] == 37 && entityCount == 50 && actionSub == 0)
									bonusStats[0] = 0;
								else {
									if (inventory[buildingTable[cursorRow * 5 + col][1]][0] > 33 && actionSub == 0)
										bonusStats[0] = 1;
									else
										bonusStats[0] = inventory[buildingTable[cursorRow * 5 + col][1]][4];
								}
							} else
								bonusStats[0] = inventory[buildingTable[cursorRow * 5 + col][1]][4];
							bonusStats[1] = 1;
							// Entry 0 checks room in the destination: itemTable (entityCount rows)
							// for ordinary types, or blocks[type - 11] (15 slots) for types above
							// 10.
							if (actionSub == 0) {
								bottomMargin = buildingTable[cursorRow * 5 + col][1];
								bonusStats[2] = 0;
								if (inventory[bottomMargin][1] > 1 && inventory[bottomMargin][1] < 6) {
									int slot = 0;
									result = 0;
									while (slot < entityCount && result == 0) {
										if (itemTable[slot][1] == 0) {
											bonusStats[0] = 1;
											bonusStats[1] = 1;
											bonusStats[2] = 1;
											result = 1;
										} else
											slot++;
									}
									if (result != 1)
										result = 2;
								} else {
									int slot = 0;
									if (inventory[bottomMargin][1] > 10) {
										while (slot < 15 && result == 0) {
											if (blocks[inventory[bottomMargin][1] - 11][slot][0] == inventory[bottomMargin][0])
												result = 1;
											else
												slot++;
										}
										if (result != 1) {
											int free = 0;
											while (free < 15 && result == 0) {
												if (blocks[inventory[bottomMargin][1] - 11][free][0] == 0) {
													bonusStats[2] = bonusStats[0];
													result = 1;
												} else
													free++;
											}
										} else {
											// The limit is the room left in the matching stack,
											// clamped to what is available. Example: a stack of 90
											// with 20 available gives 9.
											bonusStats[2] = 99 - blocks[inventory[bottomMargin][1] - 11][slot][1];
											if (bonusStats[2] > bonusStats[0])
												bonusStats[2] = bonusStats[0];
										}
									} else {
										while (slot < entityCount && result == 0) {
											if (itemTable[slot][0] == inventory[bottomMargin][0] && itemTable[slot][1] == inventory[bottomMargin][1])
												result = 1;
											else
												slot++;
										}
										if (result != 1) {
											int free = 0;
											while (free < entityCount && result == 0) {
												if (itemTable[free][1] == 0) {
													bonusStats[2] = bonusStats[0];
													result = 1;
												} else
													free++;
											}
										} else {
											bonusStats[2] = 99 - itemTable[slot][4];
											if (bonusStats[2] > bonusStats[0])
												bonusStats[2] = bonusStats[0];
										}
									}
								}
							} else {
								// Other entries allow the whole available amount, or exactly 1 for
								// types 2..5.
								bottomMargin = buildingTable[cursorRow * 5 + col][1];
								if (inventory[bottomMargin][1] > 1 && inventory[bottomMargin][1] < 6) {
									bonusStats[0] = 1;
									bonusStats[1] = 1;
									bonusStats[2] = 1;
								} else
									bonusStats[2] = bonusStats[0];
							}
							selectedRow = 3;
							choice = 0;
							// Nothing available or no room: the press resolves here as actionCode
							// 7 and returns to the grid. Screen 26 shows when the search failed or
							// the limit is 0, and screen 31 otherwise.
							if (bonusStats[0] == 0 || bonusStats[2] == 0) {
								actionCode = 7;
								if (result == 2 || bonusStats[2] == 0)
									showScreen(26);
								else
									showScreen(31);
								selectedRow = 0;
								choice = 0;
							}
						} else if (selectedRow == 1 && actionSub == 3) {
							selectedRow = 0;
							actionSub = 0;
							choice = 0;
						} else if (selectedRow == 2) {
							// Key 53 is both digit 5 and an alias for fire. In the field it
							// appends 5; on button 1 it submits, but only with at least 10 digits,
							// otherwise screen 30 shows.
							if (choice == 0 && key == 53) {
								if (codeLength < 11) {
									inputText += Integer.toString(5);
									codeLength++;
								}
							} else if (choice == 1) {
								actionCode = 8;
								if (codeLength >= 10) {
									// actionSub 1 marks entry from dialog 4 (no slot, 100).
									// actionSub 0 marks entry from dialog 3 and targets the
									// selected building's row.
									if (actionSub == 1)
										bottomMargin = 100;
									else if (actionSub == 0)
										bottomMargin = buildingTable[cursorRow * 5 + col][1];
									buildPacket(actionCode);
									screenId = 45;
									loadText(11, 3);
									confirmState = 0;
								} else
									showScreen(30);
							} else if (choice == 2) {
								selectedRow = 0;
								choice = 0;
							}
						} else if (selectedRow == 3) {
							if (choice == 0)
								choice = 1;
							else if (choice == 1) {
								// Commit per menu entry: 0 sends actionCode 7 only if the slot
								// helper returns a non-negative result; 1 switches to digit entry
								// with an empty code; 2 sends actionCode 9 straight away.
								if (actionSub == 0) {
									bottomMargin = buildingTable[cursorRow * 5 + col][1];
									actionCode = 7;
									int slot = 0;
									int slotResult;
									if (inventory[bottomMargin][1] > 10)
										slotResult = findStackSlot(inventory[bottomMargin][1],
												inventory[bottomMargin][0], bonusStats[1]);
									else
										slotResult = findEntrySlot(inventory[bottomMargin][1],
												inventory[bottomMargin][0], bonusStats[1]);
									if (slotResult > -1) {
										buildPacket(actionCode);
										screenId = 45;
										loadText(11, 3);
										confirmState = 0;
									} else
										showScreen(26);
								} else if (actionSub == 1) {
									selectedRow = 2;
									actionSub = 0;
									choice = 0;
									inputText = "";
									codeLength = 0;
								} else if (actionSub == 2) {
									bottomMargin = buildingTable[cursorRow * 5 + col][1];
									actionCode = 9;
									buildPacket(actionCode);
									screenId = 45;
									loadText(11, 3);
									confirmState = 0;
								}
							} else if (choice == 2) {
								selectedRow = 0;
								actionSub = 0;
								choice = 0;
							}
						} else if (selectedRow == 4) {
							if (choice == 0)
								choice = 1;
							else if (choice == 1) {
								if (bonusStats[1] != 0) {
									// From dialog 4, entry 0 sends actionCode 7 directly, and
									// entry 1 opens digit entry with actionSub 1 so the later
									// submit keeps bottomMargin 100.
									if (actionSub == 0) {
										bottomMargin = 100;
										actionCode = 7;
										buildPacket(actionCode);
										screenId = 45;
										loadText(11, 3);
										confirmState = 0;
									} else if (actionSub == 1) {
										bottomMargin = 100;
										selectedRow = 2;
										actionSub = 1;
										choice = 0;
										inputText = "";
										codeLength = 0;
									}
								}
							} else if (choice == 2) {
								selectedRow = 0;
								actionSub = 0;
								choice = 0;
							}
						}
					} else if (level == 2) {
						if (selectedRow == 0) {
							if (recipeGrid[index][0] > 0)
								selectedRow = 1;
						} else if (selectedRow == 1) {
							if (actionSub == 0) {
								bottomMargin = recipeGrid[cursorRow * 5 + col][1];
								// Type 100 skips the inventory search and sends with target 100;
								// its amount comes from recipeTable field 4.
								if (recipeGrid[index][0] == 100) {
									mapHeader[1] = 100;
									mapHeader[4] = recipeTable[recipeGrid[index][1]][4];
									result = 4;
								} else if (recipeGrid[index][0] > 10)
									loadMap(recipeTable[bottomMargin][1], recipeTable[bottomMargin][0], 0);
								else
									setPattern(recipeGrid[index][0], recipeGrid[index][1], 2);

								if (result != 4) {
									int slot = 0;
									// Level 2 writes to inventory immediately, with no quantity
									// dialog. Types 2..5 take a free row, and other types stack.
									if (recipeTable[bottomMargin][1] > 1 && recipeTable[bottomMargin][1] < 6) {
										while (slot < 30 && result == 0) {
											if (inventory[slot][1] == 0) {
												for (int field = 0; field < 12; field++)
													inventory[slot][field] = mapHeader[field];
												target = slot;
												result = 1;
											} else
												slot++;
										}
										if (result != 1)
											result = 2;
									} else {
										mapHeader[4] = recipeTable[bottomMargin][4];
										while (slot < 30 && result == 0) {
											if (inventory[slot][0] == mapHeader[0] && inventory[slot][1] == mapHeader[1])
												result = 1;
											else
												slot++;
										}
										if (result == 1) {
											// This cap is strict: the total must stay below 99.
											// Example: 90 + 9 = 99 is refused with result 3.
											if (inventory[slot][4] + mapHeader[4] < 99) {
												inventory[slot][4] += mapHeader[4];
												target = slot;
												result = 1;
											} else
												result = 3;
										} else {
											int free = 0;
											while (free < 30 && result == 0) {
												if (inventory[free][1] == 0) {
													for (int field = 0; field < 12; field++)
														inventory[free][field] = mapHeader[field];
													target = free;
													result = 1;
												} else
													free++;
											}
											if (result != 1)
												result = 2;
										}
									}
								} else {
									result = 1;
									target = 100;
								}
								// On success actionCode 10 is sent and the grid returns to
								// browsing. Results 2 and 3 show screen 23.
								actionCode = 10;
								if (result == 1) {
									bottomMargin = target;
									buildPacket(actionCode);
									screenId = 45;
									loadText(11, 3);
									confirmState = 0;
									selectedRow = 0;
									actionSub = 0;
									choice = 0;
								} else if (result == 2 || result == 3)
									showScreen(23);
							} else if (actionSub == 1) {
								selectedRow = 0;
								actionSub = 0;
							}
						}
					}
				}
				break;
			case 32:
				// Back from the tab row with no menu open leaves this screen: screenId becomes 49
				// and the enemyImages are released.
				if (active3 == 0) {
					if (selectedRow == 0) {
						facing = 2;
						actionCode = 0;
						phase2 = 0;
						phase = 0;
						screenId = 49;
						enemyImages = null;
					} else if (selectedRow == 1)
						selectedRow = 0;
				} else if (active3 == 1) {
					// Back is handled in priority order: first close the scroll view, then close a
					// dialog, then delete a digit, then close a menu, and finally return to the
					// tabs.
					if (spawnCount == 1) {
						scrollOffset = 0;
						spawnCount = 0;
					} else if ((level == 0 || level == 1) && selectedRow == 4) {
						selectedRow = 0;
						actionSub = 0;
						choice = 0;
					} else if (level == 1 && selectedRow == 2) {
						if (codeLength > 0) {
							// Removes the last digit. codeLength is kept equal to inputText's
							// length, so it is used as the cut point.
							inputText = inputText.substring(0, codeLength - 1);
							codeLength--;
						}
					} else if ((level == 0 || level == 1) && selectedRow == 3) {
						selectedRow = 0;
						actionSub = 0;
						choice = 0;
					} else if (level == 2 && selectedRow == 0)
						active3 = 0;
					else if ((level == 0 || level == 1 || level == 2) && selectedRow == 1) {
						selectedRow = 0;
						actionSub = 0;
						choice = 0;
					} else
						active3 = 0;
				}
				break;
			// Digits 0, 7 and 9 have no movement role, so they only feed digit entry. The other
			// digits append inside their own movement branches.
			case 48:
			case 55:
			case 57:
				if (active3 == 1 && spawnCount == 0 && level == 1 && selectedRow == 2 && choice == 0 && codeLength < 11) {
					inputText += Integer.toString(key - 48);
					codeLength++;
				}
				break;
			// Keys 1 and 3 cycle flagState downward or upward through 0..2 in the level-0 grid and
			// reload bagCount. Filter 0 uses getCaption(5); filters 1 and 2 use getCaption(11) and
			// getCaption(12).
			case 49:
				if (active3 == 1 && spawnCount == 0) {
					if (level == 0 && selectedRow == 0) {
						if (flagState > 0)
							flagState--;
						else
							flagState = 2;
						col = 0;
						cursorRow = 0;
						prevSelected = 0;
						if (flagState == 0)
							bagCount = getCaption(5);
						else if (flagState == 1 || flagState == 2)
							bagCount = getCaption(flagState + 10);
						result = 1;
					} else if (level == 1 && selectedRow == 2 && choice == 0 && codeLength < 11) {
						inputText += Integer.toString(1);
						codeLength++;
					}
				}
				break;
			case 51:
				if (active3 == 1 && spawnCount == 0) {
					if (level == 0 && selectedRow == 0) {
						if (flagState < 2)
							flagState++;
						else
							flagState = 0;
						col = 0;
						cursorRow = 0;
						prevSelected = 0;
						if (flagState == 0)
							bagCount = getCaption(5);
						else if (flagState == 1 || flagState == 2)
							bagCount = getCaption(flagState + 10);
						result = 1;
					} else if (level == 1 && selectedRow == 2 && choice == 0 && codeLength < 11) {
						inputText += Integer.toString(3);
						codeLength++;
					}
				}
				break;
			// Opens the scroll view for the cell under the cursor, but only while browsing a
			// non-empty cell.
			case 256:
				if (active3 == 1) {
					if (selectedRow == 0) {
						if ((level == 0 && cellData[index][0] > 0)
								|| (level == 1 && buildingTable[index][0] > 0)
								|| (level == 2 && recipeGrid[index][0] > 0)) {
							if (spawnCount == 0) {
								result = 1;
								spawnCount = 1;
							}
						}
					}
				}
				break;
			case 512:
				// Toggles actionSub between 0 and 1 while dialog 4 of level 1 is showing, which
				// picks what its confirm does.
				if (level == 1 && selectedRow == 4) {
					if (actionSub != 0)
						actionSub = 0;
					else
						actionSub = 1;
				}
				break;
			default:
				break;
		}
		// Recomputed after the switch so the reload below reads the cell the cursor now points at.
		index = cursorRow * 5 + col;
		if (result == 1) {
			if (level == 0)
				setPattern(cellData[index][0], cellData[index][1], 0);
			else if (level == 1) {
				// Level-1 cells of type above 10 load through loadMap with the item id from their
				// inventory row; other types use setPattern with mode 1.
				if (buildingTable[index][0] > 10)
					loadMap(buildingTable[index][0], inventory[buildingTable[index][1]][0], 0);
				else
					setPattern(buildingTable[index][0], buildingTable[index][1], 1);
			} else if (level == 2) {
				if (recipeGrid[index][0] == 100) {
					mapHeader[1] = 100;
					mapHeader[4] = recipeTable[recipeGrid[index][1]][4];
				} else if (recipeGrid[index][0] > 10)
					loadMap(recipeGrid[index][0], recipeTable[recipeGrid[index][1]][0], 0);
				else
					setPattern(recipeGrid[index][0], recipeGrid[index][1], 2);
			}
		}
	}
}
