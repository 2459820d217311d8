/*
 * Turns key presses and releases into changes of the game's screen state. keyPressed maps the raw
 * code with KeyCodeMap.mapKey and passes it through gates in a fixed order: the state after
 * a confirmed quit, the quit confirmation (dir), a pending sound resume (mode2), the first sound
 * choice (phase2), and then a switch on screenId. That switch runs only while nextScreen is 0 and
 * no queued message (autoNext) is being paged. Screen handlers share cursor fields such as active,
 * facing, selectedRow, cursorRow and col, so each screen change resets them, and many screens pass
 * the key to helper methods. keyReleased acts only on screen 23, where it stops movement and
 * completes or cancels a held slot action that keyPressed armed.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

final class GameScreen extends ScreenPainter implements Runnable
{
	/**
	 * Receives the website and exit calls once the quit has been confirmed.
	 */
	private main midlet;
	private Thread thread;
	public SoundPlayer sound;
	private int stage;
	private int level2;
	/**
	 * While 1, every key except 32 is ignored; 32 clears it and may resume sound.
	 */
	private byte mode2;
	private int timer;
	private boolean paused;
	/**
	 * Stays 0 until the first sound choice is made; until then no screen handler runs.
	 */
	private byte phase2;
	private boolean gameOver;
	private int mode3;
	private boolean paused2;
	/**
	 * While 1, only the quit confirmation keys are handled and all other input is swallowed.
	 */
	private byte dir;
	/**
	 * Set true once the quit is confirmed; from then on keys 16 and 32 go to the midlet.
	 */
	private boolean unitsAlive;
	private Image backdrop;
	private Image[] tileImages2;
	private Image[] enemyImages;
	private Image[] uiImages;
	private Image[] iconImages2;
	private Image cursorImage;
	private Image backgroundImage;
	private Image[] effectImages;
	private Image[] effectImages2;
	private Image[] panelImages;
	private Image[] iconImages3;
	private Image[] uiImages2;
	private Image[] digitImages;
	private Image[] iconImages4;
	private Image[] battleImages;
	private Image[] fontFrames;
	private Image[] badgeFrames;
	private int[] tileTypes;
	private int[] stats;
	private long lastEventTime;
	private int animTimer;
	private int extraState;
	private int chapter;
	private String inputText;
	private int frameTick2;
	/**
	 * Screen handlers run only while this is 0; non-zero values name a pending screen change.
	 */
	private int nextScreen;
	private int panelOffset;
	private int actionType;
	/**
	 * Used as the number of entries in the current vertical list: cursors wrap at facing - 1, and
	 * each screen switch sets it (6, 3 or 2).
	 */
	private int facing;
	private int active;
	private int cooldown;
	private int actionTimer;
	private int actionPhase;
	private int accumulated;
	private int aimed;
	private int scrollOffset;
	private int lineCount;
	private int active3;
	private int detailOpen;
	private int levelIndex;
	private int subState;
	private int selectedRow;
	private int actionSub;
	private int col;
	private int choice;
	private int confirmState;
	private int iconFrame;
	private int spawnCount;
	private int listExpanded;
	private int cursorRow;
	private int flagState;
	private int doorIndex;
	private int[] dataTable;
	private int[] mapHeader;
	private int mapOffsetX;
	private int actionType2;
	private int[] battleParams;
	private int dialogType;
	private int exitFlag;
	private int actionCode;
	private int[] cameraOffset;
	/**
	 * Selects which branch of the key switch handles the current key.
	 */
	private int screenId;
	private int prevScreenId;
	private int prevScreen;
	private int[] screenSize2;
	private int nextState;
	private int moveState;
	private int dialogHold;
	private int flagA;
	int bonusFlag2;
	private int animationBlock;
	private int count;
	private int actionFlag;
	private int autoNext;
	/**
	 * Text id that loadText shows when a failed action queues a message through autoNext.
	 */
	private int encounterId;
	private int itemIndex;
	private int optionCount;
	private int ctr;
	/**
	 * Key that armed a held slot action; keyReleased only completes the action on this same key.
	 */
	private int lastKeyCode;
	private int difficulty;
	int difficulty2;
	private int[] stats2;
	private int agility;
	/**
	 * One row per number-key slot: column 0 is the kind (0 for empty), column 1 the index, and
	 * column 2 a gate that kind 7 requires.
	 */
	private int[][] slotData;
	private int[][] enemyCards;
	private int[] itemCounts;
	private int selectedIndex;
	private int entityCount;
	private int healTimer;
	/**
	 * Cell grid with five columns; row i = cursorRow * 5 + col supplies the two setPattern
	 * arguments.
	 */
	private int[][] cellData;
	private int bagCount;
	private int facing2;
	private int attackPower;
	private int actionCode2;
	private int choiceLocked;
	private int moveActive;
	private int moveSteps;
	private int flagFp;
	private int phase;
	private int bonusRound;
	/**
	 * Path cells are appended at row pathLength as x, y, 0, 1.
	 */
	private int[][] entities;
	private int attackBase;
	private int damageCap;
	private int damageDiv;
	private int active4;
	private int actionIndex;
	private int actionKind;
	private int actionSlot;
	private int pathLength;
	/**
	 * Current head of the drawn path, in tiles.
	 */
	private int[] anchor2;
	private int flagC;
	private InputStream resourceStream;
	private DataInputStream dataStream;
	private int[][] actionTable;
	/**
	 * Number of five-value records in each row of actionTable.
	 */
	private int[] rowCounts;
	private int[][] inventory;
	/**
	 * Compacted list of occupied inventory rows, each stored as value and source row.
	 */
	private int[][] buildingTable;
	private int[][] recipeTable;
	private int[][] recipeGrid;
	private int bottomMargin;
	private int saleResult;

	/**
	 * Each call handles one key and may return early at any gate, so later gates see the key only
	 * if earlier ones let it pass.
	 */
	public final void keyPressed(int keyCode)
	{
		int i = 0, j = 0;
		int key2 = unnamed.KeyCodeMap.mapKey(keyCode);

		// Handling still continues below after these calls.
		if (unitsAlive) {
			if (key2 == 16) midlet.openWebsite();
			if (key2 == 32) midlet.exitGame();
		}

		if (dir == 1) { //quit confirmation
			if (key2 == 32) {
				// Keeps trying until the closing image is created; only after that does unitsAlive
				// route keys to the exit calls.
				while (backdrop == null) {
					try {
						backdrop = Image.createImage("/logo/last.png");
					} catch (Exception e) {
					}
				}
				unitsAlive = true;
				return;
			}
			// Key 16 cancels the confirmation; any other key is ignored while it is shown.
			if (key2 == 16) dir = 0;
			return;
		}

		if (mode2 == 1)
		{
			if (key2 == 32)
			{
				// Resumes sound id timer, with paused as the second argument, unless timer is one
				// of the listed ids. mode2 is cleared either way, so normal input resumes.
				if (paused && timer != 4 && timer != 5 && timer != 6 && timer != 10 && timer != 12 && timer != 16 && timer != 20
						&& timer != 21 && timer != 42)
					sound.playSound(timer, paused);
				mode2 = 0;
			}
			return;
		}

		if (phase2 == 0)
		{ //sound on/off choice before start
			// Key 16 starts with volume 3 and key 32 with volume 0.
			if (key2 == 16)
			{
				phase2 = 1;
				sound.volume = 3;
			}
			else if (key2 == 32)
			{
				phase2 = 1;
				sound.volume = 0;
			}
		}
		else if (nextScreen == 0)
		{
			//toggle music volume
			if (key2 == -13 || key2 == -14)
			{
				// Both codes flip volume between 0 and 3 and apply it. The screen is then cleared
				// and the key consumed, so no screen handler sees it.
				if (key2 == -14) {
					sound.volume = (sound.volume == 0 ? 3 : 0);
					sound.applyVolume();
				}
				else if (key2 == -13)
				{
					sound.volume = (sound.volume == 0 ? 3 : 0);
					sound.applyVolume();
				}

				clearScreen();
				return;
			}

			// Per-screen handling runs only while no message is queued; otherwise the final else
			// branch pages through that message.
			if (autoNext == 0) {
				switch (screenId) {
				// Any key leaves screen 3: its images are released and the main menu, screen 4, is
				// prepared with nextScreen 1.
				case 3:
					releasePhaseImages();

					screenId = 4;
					prevScreenId = 4;
					resetMenu();
					nextScreen = 1;
					break;
				case 4:
					switch (key2) {
					// actionType cycles through 0..facing-1 with wrap-around; with facing 6,
					// moving back from 0 lands on 5.
					case 1:
					case 50:
						if (actionType > 0) {
							actionType--;
						}
						else {
							actionType = facing - 1;
						}
						break;
					case 2:
					case 56:
						if (actionType < facing - 1) {
							actionType++;
						}
						else {
							actionType = 0;
						}
						break;
					case 16:
					case 53:
					case 64:
						active = 0;
						// Each entry sets the next screenId and the entry count facing for that
						// submenu. Entry 4 acts only when chapter is 1, and entry 5 raises the
						// quit confirmation.
						switch (actionType) {
						case 0:
							screenId = 5;
							// With extraState 1 the cursor starts on entry 1.
							if (extraState == 1) active = 1;
							facing = 2;
							break;
						case 1:
							midlet.openWebsite();
							break;
						case 2:
							screenId = 6;
							facing = 3;
							break;
						case 3:
							screenId = 9;
							cooldown = 0;
							break;
						case 4:
							if (chapter == 1) {
								screenId = 7;
								facing = 3;
							}
							break;
						case 5:
							dir = 1;
							break;
						}
						break;
					}
					break;
				case 5:
				case 6:
				case 8:
					// While animationBlock is non-zero, every key on these screens is ignored.
					if (animationBlock == 0) {
						switch (key2) {
						case 1:
						case 50:
							// On screen 5, moving back from entry 3 jumps to 1 rather than 2.
							if (screenId == 5 && active == 3) {
								active = 1;
							}
							else {
								if (active > 0) {
									active--;
								}
								else {
									active = facing - 1;
								}
							}
							break;
						case 2:
						case 56:
							if (active < facing - 1) {
								active++;
							}
							else {
								active = 0;
							}
							break;
						case 16:
						case 53:
						case 64:
							switch (screenId) {
							case 5:
								if (active == 0) {
									drawRow(0);
									screenId = 11;
									selectedRow = 0;
									sound.playSound(38, true);
								}
								else if (active == 1) {
									// After loadProgress, a save with stats2[0] above 4 in chapter
									// 0 stays here with saleResult and cooldown reset. Otherwise
									// play starts through nextScreen 13 with the action timer
									// restarted.
									if (extraState == 1) { //continue is available
										loadProgress();
										if (stats2[0] > 4 && chapter == 0) {
											saleResult = 0;
											cooldown = 0;
										}
										else {
											nextScreen = 13;
											actionTimer = 1;
											actionPhase = 0;
										}
									}
									else {
										// Without saved progress, nextScreen 11 is scheduled
										// instead.
										nextScreen = 11;
									}
								}
								break;
							case 6:
								cooldown = 0;
								// Each entry picks the text block id that loadText fills for
								// screen 10.
								switch (active) {
								case 0:
									screenId = 10;
									i = 5;
									break;
								case 1:
									screenId = 10;
									i = 4;
									break;
								case 2:
									screenId = 10;
									i = 6;
									break;
								case 3:
									screenId = 10;
									i = 7;
									break;
								case 4:
									screenId = 10;
									i = 9;
									break;
								}
								loadText(i, 3);
								// Integer division turns lineCount into six-line pages, so 14
								// becomes 2; entries 0 and 3 get one page more.
								lineCount /= 6;
								if (active == 3 || active == 0) {
									lineCount++;
								}
								break;
							case 8:
								screenId = 4;
								facing = 6;
								break;
							default:
								break;
							}
							break;
						case 32:
							// Backing out with entry 1 selected and no save clears paused2.
							if (screenId == 5 && active == 1 && extraState != 1) {
								paused2 = false;
							}
							screenId = 4;
							facing = 6;
							break;
						case 49:
							if (screenId == 5) {
								if (active == 3) {
									drawRow(0);
									screenId = 11;
									selectedRow = 1;
								}
							}
							break;
						default:
							break;
						}
					}
					break;
				case 7:
					switch (key2) {
					case 32:
						screenId = 4;
						facing = 6;
						break;
					default:
						break;
					}
					break;
				case 9: //settings
					switch (key2) {
					case 1:
					case 50:
						// cooldown is the settings cursor and cycles 0..1 with wrap-around.
						if (cooldown > 0) {
							cooldown--;
						}
						else {
							cooldown = 1;
						}
						break;
					case 2:
					case 56:
						if (cooldown < 1) {
							cooldown++;
						}
						else {
							cooldown = 0;
						}
						break;
					case 4:
					case 52:
						if (cooldown == 0) {
							// On row 0, turning sound off stops playback and turning it on zeroes
							// animTimer. On row 1, count cycles through 0..9.
							sound.volume = (sound.volume == 0 ? 3 : 0);
							if (sound.volume == 0) SoundPlayer.stopSound();
							else animTimer = 0;
						}
						else if (cooldown == 1) {
							if (count > 0) count--;
							else count = 9;
						}
						else {
							i = 1;
						}
						break;
					case 8:
					case 54:
						if (cooldown == 0) {
							sound.volume = (sound.volume == 0 ? 3 : 0);
							if (sound.volume == 0) SoundPlayer.stopSound();
							else animTimer = 0;
						}
						else if (cooldown == 1) {
							if (count < 9) count++;
							else count = 0;
						}
						else {
							i = 1;
						}
						break;
					case 32:
						screenId = 4;
						facing = 6;
						clearScreen();
						break;
					default:
						break;
					}
					// Reached only when cooldown is outside 0 and 1: cooldown 2 flips flagA and
					// cooldown 3 flips flagC.
					if (i == 1) { //toggle the selected on/off setting
						switch (cooldown) {
						case 2:
							if (flagA == 0) {
								flagA = 1;
							}
							else {
								flagA = 0;
							}
							break;
						case 3:
							if (flagC == 0) {
								flagC = 1;
							}
							else {
								flagC = 0;
							}
							break;
						}
					}
					// Runs after every key on this screen, whether or not a setting changed.
					setFrameDelay();
					break;
				case 10:
					switch (key2) {
					case 4:
					case 52:
						if (screenId == 10) {
							// scrollOffset walks through 0..lineCount-1 with wrap-around.
							if (scrollOffset > 0) {
								scrollOffset--;
							}
							else {
								scrollOffset = lineCount - 1;
							}
						}
						break;
					case 8:
					case 54:
						if (screenId == 10) {
							if (scrollOffset < lineCount - 1) {
								scrollOffset++;
							}
							else {
								scrollOffset = 0;
							}
						}
						break;
					case 32:
						screenId = 6;
						facing = 3;
						break;
					default:
						break;
					}
					break;
				case 11:
					switch (key2) {
					case 8:	case 4:
					case 52:
					case 54:
						// On row 1, the side keys flip difficulty2 between 0 and 1.
						if (selectedRow == 1) {
							if (difficulty2 == 0) {
								difficulty2 = 1;
							}
							else {
								difficulty2 = 0;
							}
						}
						break;
					case 16:
					case 53:
					case 64:
						if (selectedRow == 1) {
							// exitFlag stores the opposite of difficulty2, so difficulty2 0 gives
							// exitFlag 1. Sound then stops and nextScreen 10 is scheduled.
							if (difficulty2 == 0) {
								exitFlag = 1;
							}
							else {
								exitFlag = 0;
							}
							nextScreen = 10;
							SoundPlayer.stopSound();
							animTimer = 0;
							nextState = 0;
							actionTimer = 1;
							actionPhase = 0;
						}
						break;
					case 256:
						// Code 256 on row 0 loads text 49 and three images, then advances to row
						// 1. A failed image load stops the try, leaving that slot and later slots
						// null.
						if (selectedRow == 0) {
							SoundPlayer.stopSound();
							animTimer = 3;
							loadText(49, 0);
							effectImages = new Image[3];
							try {
								effectImages[0] = Image.createImage("/chr/2.png");
								effectImages[1] = Image.createImage("/chr/14.png");
								effectImages[2] = Image.createImage("/info/10.png");
							}
							catch (Exception e) {
							}
							selectedRow = 1;
						}
						break;
					case 512:
						// Code 512 on row 0 goes straight to nextScreen 11.
						if (selectedRow == 0) {
							nextScreen = 11;
							SoundPlayer.stopSound();
							animTimer = 0;
							nextState = 0;
							actionTimer = 1;
							actionPhase = 0;
						}
						break;
					default:
						break;
					}
					break;
				case 12:
					switch (key2) {
					case 32:
						screenId = 7;
						facing = 3;
						break;
					default:
						break;
					}
					break;
				case 13:
					// While accumulated is 1, every key goes to handleQuestKey instead.
					if (accumulated == 1) {
						handleQuestKey(key2);
						break;
					}
					switch (key2) {
					case 4:
					case 52:
						// levelIndex cycles through tabs 0..5 with wrap-around; ctr is zeroed on
						// each move.
						if (levelIndex > 0) {
							levelIndex--;
						}
						else {
							levelIndex = 5;
						}
						ctr = 0;
						break;
					case 8:
					case 54:
						if (levelIndex < 5) {
							levelIndex++;
						}
						else {
							levelIndex = 0;
						}
						ctr = 0;
						break;
					case 16:
					case 53:
					case 64:
						// Tab 4 cannot be opened while aimed is 1.
						if (aimed == 1 && levelIndex == 4) {
							break;
						}
						detailOpen = 1;
						// Tab 2 opens screen 20. The others open 14 + levelIndex, so tab 0 gives
						// 14, tab 3 gives 17 and tab 5 gives 19 with cursorRow cleared.
						if (levelIndex == 2) {
							subState = 2;
							screenId = 20;
							col = 0;
						}
						else {
							subState = 0;
							screenId = 13 + levelIndex + 1;
							if (levelIndex == 5) cursorRow = 0;
						}
						ctr = 0;
						break;
					case 32:
						nextScreen = 2;
						break;
					default:
						break;
					}
					// Runs after every key handled here, the back key included. It prepares the
					// highlighted tab (names for tab 4 when aimed is 0; caption and first cell
					// pattern for tab 2) and resets every cursor field.
					if (levelIndex == 4) {
						subState = 0;
						if (aimed == 0) {
							loadAllNames();
						}
					}
					else if (levelIndex == 2) {
						flagState = 0;
						bagCount = getCaption(5);
						setPattern(cellData[0][0], cellData[0][1], 0);
					}
					selectedRow = 0;
					actionSub = 0;
					col = 0;
					iconFrame = 0;
					cursorRow = 0;
					break;
				case 14: //stat point allocation on a 2x2 grid
					// selectedRow indexes a 2x2 grid, with 0 and 1 on top and 2 and 3 below.
					// Vertical keys add or subtract 2, so 0 moving up gives 2 and 3 moving down
					// gives 1; horizontal keys step by one across 0..3 with wrap-around.
					switch (key2) {
					case 1:
					case 50:
						if (selectedRow > 0) {
							selectedRow -= 2;
						}
						else {
							selectedRow += 2;
						}
						break;
					case 2:
					case 56:
						if (selectedRow < 2) {
							selectedRow += 2;
						}
						else {
							selectedRow -= 2;
						}
						break;
					case 4:
					case 52:
						if (selectedRow > 0) {
							selectedRow--;
						}
						else {
							selectedRow = 3;
						}
						break;
					case 8:
					case 54:
						if (selectedRow < 3) {
							selectedRow++;
						}
						else {
							selectedRow = 0;
						}
						break;
					case 16:
					case 53:
					case 64:
						// Marks the key as held; keyReleased clears it.
						iconFrame = 1;
						// Spending needs agility above 0. It raises stats2[4 + selectedRow] and
						// recomputes attack, defense and maxima. Cell 0 also resets healTimer, so
						// stats2[4] of 3 gives 260.
						if (agility > 0) {
							stats2[selectedRow + 4]++;
							computeAttack(difficulty2);
							computeDefense(difficulty2);
							updateMaxStats(1);
							if (selectedRow == 0) {
								healTimer = 200 + stats2[4] * 20;
							}
							agility--;
							ctr = 0;
						}
						break;
					case 32:
						screenId = 13;
						detailOpen = 0;
						break;
					default:
						break;
					}
					break;
				case 15:
					handleMenuKey(key2);
					break;
				case 17:
					if (accumulated == 1) {
						handleQuestKey(key2);
						break;
					}
					handleSlotKey(key2);
					break;
				case 18:
					handleDetailKey(key2);
					break;
				case 19:
					handleRowKey(key2);
					break;
				case 20:
				case 35:
					handleBoardKey(key2);
					break;
				case 21:
				case 29:
					switch (key2)
					{
					case 1:
					case 50:
						// The list scrolls only while expanded and shows six rows, so scrolling
						// stops once offset + 6 reaches lineCount.
						if (listExpanded == 1) {
							if (scrollOffset > 0)
								scrollOffset--;
						}
						break;
					case 2:
					case 56:
						if (listExpanded == 1) {
							if ((scrollOffset + 6) < lineCount)
								scrollOffset++;
						}
						break;
					case 4:
					case 52:
					case 8:
					case 54:
						// Expansion toggles only when mapHeader[1] is 2 to 5, 11 or 12.
						if ((mapHeader[1] > 1 && mapHeader[1] < 6) || mapHeader[1] == 11 || mapHeader[1] == 12) {
							if (listExpanded == 0) {
								listExpanded = 1;
							}
							else {
								listExpanded = 0;
							}
						}
						break;
					case 32:
						// Back returns to the screen stored in prevScreen.
						screenId = prevScreen;
						ctr = 0;
						break;
					default:
						break;
					}
					break;
				case 22:
				case 24:
					handleQuestKey(key2);
					break;
				case 23:
					// actionFlag picks the message kind: 1 pages through optionCount entries, 2 is
					// a scrolling window of five lines, and 3 to 5 close on any confirm.
					if (actionFlag > 0) { //a message is shown
						switch (key2) {
						case 1:
						case 50:
							if (actionFlag == 2) {
								if (scrollOffset > 0)
									scrollOffset--;
								ctr = 0;
							}
							break;
						case 2:
						case 56:
							if (actionFlag == 2) {
								// Scrolling stops at lineCount - 5, which is the last full window.
								if (scrollOffset < lineCount - 5)
									scrollOffset++;
								ctr = 0;
							}
							break;
						case 32:
						case 53:
						case 64:
							if (actionFlag == 1) {
								if (itemIndex < optionCount - 1) {
									itemIndex++;
									ctr = 0;
								}
								else {
									actionFlag = 0;
									animationBlock = 0;
									ctr = 0;
									// When doorIndex is -1, closing also flips facing2 through
									// swapPairIndex; otherwise only doorIndex is reset to -1.
									if (doorIndex == -1) {
										facing2 = swapPairIndex(facing2);
									}
									else {
										doorIndex = -1;
									}
								}
							}
							else if (actionFlag == 2) {
								// A scrolled message closes only from its last window.
								if (scrollOffset == lineCount - 5) {
									actionFlag = 0;
									animationBlock = 0;
									ctr = 0;
								}
							}
							else if (actionFlag == 3 || actionFlag == 4 || actionFlag == 5) {
								actionFlag = 0;
								animationBlock = 0;
								ctr = 0;
								animTimer = 0;
							}
							break;
						}
					}
					else
					{
						int next = 0;
						// Keys 49, 51, 55 and 57 select slots 0 to 3, key 48 selects slot 4, and
						// other keys go to handleCommand. The break below stops path drawing and
						// facing input from running while nextState is 1.
						if (nextState == 1) { //number keys pick a card slot
							switch (key2) {
							case 48:	next = 5;	actionIndex = 0;	break;
							case 49:	next = 1;	actionIndex = 1;	break;
							case 51:	next = 2;	actionIndex = 2;	break;
							case 55:	next = 3;	actionIndex = 3;	break;
							case 57:	next = 4;	actionIndex = 4;	break;
							default: handleCommand(key2); next = 0; break;
							}
							if (next > 0) {
								actionKind = slotData[next - 1][0];
								// A slot with kind 0 is empty. Kind 7 also needs a non-zero gate
								// in column 2, difficulty equal to difficulty2, a non-zero
								// enemyCards[0][0] and bonusFlag2 1, or it is dropped.
								if (actionKind > 0) {
									actionIndex = slotData[next - 1][1];
									actionSlot = next - 1;
									if (actionKind == 7 && (slotData[next - 1][2] == 0 || difficulty != difficulty2 || enemyCards[0][0] == 0
											|| bonusFlag2 != 1)) {
										actionKind = 0;
									}
									if (actionKind > 0) {
										lastKeyCode = key2;
										applyItemEffect(actionKind, actionIndex, 1);
									}
								}
							}
							break;
						}
						// Each direction key extends the path by one tile from anchor2, but only
						// while bonusRound is 8 and phase is 1.
						if (flagFp == 1 && bonusRound == 8 && phase == 1) { //path drawing
							i = -1;
							switch (key2)
							{
							case 1:
							case 50:
								i = 0;
								break;
							case 2:
							case 56:
								i = 1;
								break;
							case 4:
							case 52:
								i = 2;
								break;
							case 8:
							case 54:
								i = 3;
								break;
							}
							if (i != -1) {
								int v = anchor2[0], w = anchor2[1];
								switch (i) {
								case 0:
									w = w - 1;
									break;
								case 1:
									w = w + 1;
									break;
								case 2:
									v = v - 1;
									break;
								case 3:
									v = v + 1;
									break;
								}
								// Tiles are 20 pixels, so v 5 with cameraOffset[0] 40 gives mx 60.
								// The y test uses the tile's lower edge, (w + 1) * 20, and both
								// bounds are inclusive.
								int mx = v * 20 - cameraOffset[0], my = (w + 1) * 20 - cameraOffset[1];
								if (mx >= 0 && mx <= screenSize2[0] && my >= 0 && my <= screenSize2[1]) { //stay on screen
									anchor2[0] = v;
									anchor2[1] = w;
									entities[pathLength][0] = anchor2[0];
									entities[pathLength][1] = anchor2[1];
									entities[pathLength][2] = 0;
									entities[pathLength][3] = 1;
									pathLength++;

									// When pathLength reaches itemCounts[8], phase advances and
									// drawing ends.
									if (pathLength == itemCounts[8]) {
										phase++;
									}
								}

								// moveSteps is reset even when the step was refused.
								moveSteps = 0;
							}
							break;
						}
						// For a locked choice whose selectedIndex gives (selectedIndex - 1) % 3 ==
						// 1, such as 2, 5 or 8, direction keys set facing2 to 0..3 and copy it
						// into attackPower.
						if (moveActive == 1 && choiceLocked == 1 && (selectedIndex - 1) % 3 == 1) {
							switch (key2) {
							case 1:
							case 50:
								facing2 = 0;
								break;
							case 2:
							case 56:
								facing2 = 1;
								break;
							case 4:
							case 52:
								facing2 = 2;
								break;
							case 8:
							case 54:
								facing2 = 3;
								break;
							}
							attackPower = facing2;
						}
					}
					break;
				case 25:
				case 31:
					handleSelectKey(key2);
					break;
				case 26:
					handleOptionsKey(key2);
					break;
				case 27:
				case 28:
					onGameKey(key2);
					break;
				case 30:
					onBattleKey(key2);
					break;
				case 32:
					onOptionKey(key2);
					break;
				case 33:
					onTitleKey(key2);
					break;
				case 36:
					switch (key2) {
					case 16:
					case 53:
					case 64:
						screenId = 26;
						ctr = 0;
						break;
					default:
						break;
					}
					break;
				case 37:
					handleBattleSubKey(key2);
					break;
				case 39:
					onMenuKey(key2);
					break;
				case 40:
					// Codes 64, 32 and 53 all close this dialog; dialogType decides where it
					// leads.
					if (key2 == 64 || key2 == 32 || key2 == 53) {
						col = 0;
						cursorRow = 0;
						ctr = 0;
						if (dialogType == 0 || dialogType == 2) {
							if (dialogType == 0) {
								screenId = 27;
							}
							else {
								screenId = 39;
							}
							// dialogType 2 also copies battleParams[2] into mapHeader[4] and sets
							// mapOffsetX to ten times battleParams[4].
							loadMap(battleParams[0], battleParams[1], 0);
							if (screenId == 39) {
								mapHeader[4] = battleParams[2];
								mapOffsetX = battleParams[4] * 10;
							}
						}
						else if (dialogType == 1) {
							screenId = 28;
							// flagState 0 uses caption 5, and flagState 1 or 2 uses caption 11 or
							// 12.
							if (flagState == 0) {
								bagCount = getCaption(5);
							}
							else {
								if (flagState == 1 || flagState == 2) {
									bagCount = getCaption(flagState + 10);
								}
							}
							// With five columns per row, row 2 column 3 is cell 13.
							i = cursorRow * 5 + col;
							setPattern(cellData[i][0], cellData[i][1], 0);
						}
						else if (dialogType == 3) {
							screenId = 26;
							actionType2 = 1;
						}
					}
					break;
				case 41:
					switch (key2) {
					case 4:
					case 8:
					case 52:
					case 54:
						// The side keys toggle a two-way choice: 0 attempts the action and 1
						// returns to screen 26.
						if (spawnCount == 0) {
							spawnCount = 1;
						}
						else {
							spawnCount = 0;
						}
						break;
					case 53:
					case 64:
						if (spawnCount == 0) {
							// The lookup depends on dataTable[57]. Above 10 it finds a stack slot.
							// For kind 6, ids 73 and 74 fail with -4 when entityCount is above 40
							// or equals 50. Anything else uses a copy of mapHeader, with column 4
							// zeroed for types 2 to 5.
							if (dataTable[57] > 10) {
								i = findStackSlot(dataTable[57], dataTable[58] + 1, dataTable[59]);
							}
							else if (dataTable[57] == 6 && dataTable[58] > 71) {
								if (dataTable[57] == 6 && dataTable[58] == 73) {
									if (entityCount > 40) {
										i = -4;
									}
								}
								else if (dataTable[57] == 6 && dataTable[58] == 74) {
									if (entityCount == 50) {
										i = -4;
									}
								}
							}
							else {
								int[] entry = new int[12];
								for (j = 0; j < 12; j++) {
									entry[j] = mapHeader[j];
								}
								if (mapHeader[1] > 1 && mapHeader[1] < 6) {
									entry[4] = 0;
								}
								else {
									entry[4] = dataTable[59];
								}
								i = findEntrySlot(entry[1], entry[0], entry[4]);
							}
							// A negative result queues a message: -1, -2, -3 and -4 show texts 1,
							// 2, 10 and 37. Any other result opens yes/no screen 45 with
							// actionCode 4.
							if (i < 0) { //failure message follows
								autoNext = 1;
							}
							if (i == -1) {
								encounterId = 1;
							}
							else if (i == -2) {
								encounterId = 2;
							}
							else if (i == -3) {
								encounterId = 10;
							}
							else if (i == -4) {
								encounterId = 37;
							}
							else {
								actionCode = 4;
								screenId = 45;
								confirmState = 0;
								loadText(11, 3);
							}
						}
						else {
							screenId = 26;
							actionType2 = 1;
						}
						break;
					}
					break;
				case 45: //yes/no decision
					switch (key2) {
					case 4:
					case 8:
					case 52:
					case 54:
						if (confirmState == 0) {
							confirmState = 1;
						}
						else {
							confirmState = 0;
						}
						break;
					// Code 32 forces the second choice, then falls through into the confirm
					// handling.
					case 32:
						confirmState = 1;
					case 53:
					case 64:
						// The first choice runs the action: most codes go to screen 44 with
						// cooldown -1. Codes 1, 2 and 11 need extraState 1 and load progress
						// first, or else showScreen(27) is called.
						if (confirmState == 0) {
							cooldown = 0;
							confirmState = 0;
							switch (actionCode) {
								case 0:
								case 4: case 5: case 6: case 7: case 8:
								case 9: case 10:
									screenId = 44;
									cooldown = -1;
									break;
								case 1:
								case 2: case 11:
									if (extraState == 1) {
										loadProgress();
										buildPacket(actionCode);
										screenId = 44;
										cooldown = -1;
									}
									else
									{
										showScreen(27);
									}
									break;
								case 3:
									buildPacket(actionCode);
									screenId = 44;
									cooldown = -1;
									break;
							}
						}
						else {

							// The second choice backs out to the screen the action came from.
							switch (actionCode) {
								case 0:
									screenId = 7;
									panelOffset = 0;
									facing = 3;
									break;
								case 1:
									screenId = 7;
									active = 1;
									facing = 3;
									break;
								// Codes 2 and 3 reopen screen 50 with the cursor on entry 0 or 1.
								case 2: case 3:	facing = 2;	active = actionCode - 2; screenId = 50; break;
								case 4:
								case 5:
									if (actionCode == 4) {
										j = 0;
										// Row bottomMargin of inventory is cleared first. The 30
										// inventory rows with column 1 above 0 are then packed
										// into buildingTable, so filled rows 3 and 7 give
										// {inventory[3][1], 3} and {inventory[7][1], 7}.
										for (i = 0; i < 12; i++) {
											inventory[bottomMargin][i] = 0;
										}
										buildingTable = new int[30][2];
										for (i = 0; i < 30; i++) {
											if (inventory[i][1] > 0) {
												buildingTable[j][0] = inventory[i][1];
												buildingTable[j][1] = i;
												j++;
											}
										}
									}
									screenId = 52;
									selectedRow = 0;
									actionSub = 0;
									break;
								case 6:
									i = 0;
									for (j = 0; j < 12; j++) {
										inventory[bottomMargin][j] = 0;
									}
									buildingTable = new int[30][2];
									for (j = 0; j < 30; j++) {
										if (inventory[j][1] > 0) {
											buildingTable[i][0] = inventory[j][1];
											buildingTable[i][1] = j;
											i++;
										}
									}
									screenId = 51;
									selectedRow = 0;
									actionSub = 0;
									break;
								case 7:
								case 8:
								case 10:
									screenId = 51;
									selectedRow = 0;
									actionSub = 0;
									break;
								case 11:
									screenId = 7;
									active = 0;
									facing = 3;
									break;
								case 12:
									screenId = 7;
									facing = 3;
									break;
								default:
									break;
							}
						}
						break;
					default:
						break;
					}
					break;
				case 47:
					switch (key2) {
					case 32:
					case 53:
					case 64:
						// Leaving screen 47 returns to the list that matches actionCode; unlisted
						// codes reopen yes/no screen 45.
						if (actionCode == 2) {
							facing = 2;
							actionCode = 2;
							active = 0;
							screenId = 50;
						}
						else if (actionCode == 3) {
							facing = 2;
							actionCode = 3;
							active = 1;
							screenId = 50;
						}
						else if (actionCode == 4) {
							screenId = 52;
							selectedRow = 0;
							actionSub = 0;
						}
						else if (actionCode == 5) {
							screenId = 52;
							inputText = "";
							choice = 0;
						}
						else if (actionCode == 6 || actionCode == 7 || actionCode == 8
								|| actionCode == 9 || actionCode == 10) {
							screenId = 51;
							// For code 8, the list cursor is kept when selectedRow is 2 and choice
							// is 1.
							if (actionCode != 8 || selectedRow != 2 || choice != 1) {
								selectedRow = 0;
								actionSub = 0;
							}
						}
						else if (actionCode == 11) {
							screenId = 7;
							active = 0;
							facing = 3;
						}
						else if (actionCode == 1) {
							active = 1;
							screenId = 7;
						}
						else {
							screenId = 45;
							confirmState = 0;
							loadText(11, 3);
						}
						break;
					}
					break;
				case 48:
					switch (key2) {
					case 32:
					case 53:
					case 64:
						// Codes 4 and 5 return to screen 52 and codes 6 to 10 to screen 51; others
						// stay put.
						if (actionCode == 4 || actionCode == 5) {
							screenId = 52;
						}
						else if (actionCode >= 6 && actionCode <= 10) {
							screenId = 51;
						}
						break;
					default:
						break;
					}
					break;
				case 49:
					switch (key2) {
					case 1:
					case 50:
						if (active > 0) {
							active--;
						}
						else {
							active = facing - 1;
						}
						break;
					case 2:
					case 56:
						if (active < facing - 1) {
							active++;
						}
						else {
							active = 0;
						}
						break;
					case 16:
					case 53:
					case 64:
						// Only entries 0 and 1 open a list.
						if (active != 0 && active != 1) {
							break;
						}
						// Item images 1 to 64 are loaded. Slot 0 stays null, and a failed load
						// ends the loop, leaving later slots null.
						iconImages4 = new Image[65];
						try {
							for (i = 1; i < 65; i++) {
								iconImages4[i] = Image.createImage(new StringBuffer("/item/").append(i).append(".png").toString());
							}
						}
						catch (Exception e) {
						}
						active3 = 0;
						levelIndex = 0;
						listExpanded = 0;
						cooldown = 0;
						selectedRow = 0;
						actionSub = 0;
						col = 0;
						choice = 0;
						confirmState = 0;
						if (active == 0) {
							screenId = 51;
						}
						else if (active == 1) {
							screenId = 52;
							// 30 records of five bytes fill the 150-byte buffer and an actionTable
							// row exactly.
							rowCounts[0] = 30;
							rowCounts[1] = 10;
							rowCounts[2] = 12;
							rowCounts[3] = 7;
							rowCounts[4] = 8;
							try {
								resourceStream = getClass().getResourceAsStream("/WineData.dat");
								dataStream = new DataInputStream(resourceStream);
								dataStream.skip(10210);
								actionTable = new int[5][150];
								byte[] buffer2 = new byte[150];
								for (i = 0; i < 5; i++) {
									dataStream.read(buffer2, 0, rowCounts[i] * 5);
									for (j = 0; j < rowCounts[i] * 5; j++) {
										// Java bytes are signed, so adding 128 maps -128..127 to
										// 0..255. The second value of each record gets 127
										// instead, giving -1..254.
										if (j % 5 == 1)
											actionTable[i][j] = buffer2[j] + 127;
										else
											actionTable[i][j] = buffer2[j] + 128;
									}
								}
								// A read failure skips everything after it, closeStreams included.
								closeStreams();
							}
							catch (Exception e) {
							}
						}
						// Shows the first cell of the chosen list. levelIndex picks the source
						// table: values above 10 go to loadMap and smaller ones to setPattern.
						i = cursorRow * 5 + col;
						if (active == 0) {
							if (levelIndex == 0) {
								setPattern(cellData[i][0], cellData[i][1], 0);
							}
							else {
								if (levelIndex == 1) {
									if (buildingTable[i][0] > 10) {
										loadMap(buildingTable[i][0], inventory[buildingTable[i][1]][0], 0);
									}
									else {
										setPattern(buildingTable[i][0], buildingTable[i][1], 1);
									}
								}
								else if (levelIndex == 2) {
									// The marker 100 in recipeGrid fills mapHeader directly with
									// type 100.
									if (recipeGrid[i][0] == 100) {
										mapHeader[1] = 100;
										mapHeader[4] = recipeTable[recipeGrid[i][1]][4];
									}
									else if (recipeGrid[i][0] > 10) {
										loadMap(recipeGrid[i][0], recipeTable[recipeGrid[i][1]][0], 0);
									}
									else {
										setPattern(recipeGrid[i][0], recipeGrid[i][1], 2);
									}
								}
							}
						}
						else if (active == 1) {
							// Record k starts at k * 5 in actionTable; cells beyond rowCounts are
							// skipped.
							if (i < rowCounts[levelIndex]) {
								loadMap(actionTable[levelIndex][(cursorRow * 5 + col) * 5], actionTable[levelIndex][(cursorRow * 5 + col) * 5 + 1], 1);
							}
						}
						break;
					case 32:
						screenId = 7;
						active = 0;
						facing = 3;
						break;
					default:
						break;
					}
					break;
				case 50:
					switch (key2) {
					case 1:
					case 50:
						// Entry 2 returns to screen 7 on any vertical key; entries 0 and 1 cycle.
						if (active == 2) {
							screenId = 7;
							active = 2;
							facing = 3;
						}
						else if (active < 2) {
							if (active > 0) {
								active--;
							}
							else {
								active = facing - 1;
							}
						}
						break;
					case 2:
					case 56:
						if (active == 2) {
							screenId = 7;
							active = 2;
							facing = 3;
						}
						else if (active < 2) {
							if (active < facing - 1) {
								active++;
							}
							else {
								active = 0;
							}
						}
						break;
					case 16:
					case 53:
					case 64:
						// Confirming entry 0 moves to step 3. Confirming step 3 asks with
						// actionCode 2 when extraState is 1, and otherwise shows screen 13.
						if (active == 0) {
							active = 3;
						}
						else if (active == 1) {
							actionCode = 3;
							screenId = 45;
							confirmState = 0;
							loadText(11, 3);
						}
						else if (active == 2) {
							screenId = 7;
							active = 2;
							facing = 3;
						}
						else if (active == 3) {
							if (extraState == 1) {
								actionCode = 2;
								screenId = 45;
								confirmState = 0;
								loadText(11, 3);
							}
							else {
								showScreen(13);
							}
						}
						break;
					case 32:
						screenId = 7;
						active = 2;
						facing = 3;
						break;
					default:
						break;
					}
					break;
				case 51:
					handleItemListKey(key2);
					break;
				case 52:
					handleActionListKey(key2);
					break;
				}
				// A failure above queued a message; it is loaded now and the key is consumed.
				if (autoNext == 1) { //show the pending message
					loadText(encounterId, 0);
					return;
				}
			}
			else { //message pages are stepped through before input resumes
				switch (key2) {
				case 53:
				case 64:
					// Codes 53 and 64 step itemIndex up to optionCount - 1; one more press clears
					// autoNext and normal input resumes.
					if (itemIndex < optionCount - 1) {
						itemIndex++;
						return;
					}
					autoNext = 0;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Acts only on screen 23 while nextScreen is 0; every release first clears iconFrame.
	 */
	public final void keyReleased(int keyCode)
	{
		int key2 = unnamed.KeyCodeMap.mapKey(keyCode);
		int i = 0;
		iconFrame = 0;

		if (nextScreen == 0)
		{
			switch (screenId) {
			case 23:
				if (flagA == 1) {
					dialogHold = 0;
				}

				// During slot selection with flagA 1, releasing a direction key zeroes moveState,
				// level2 and stage, and all other handling is skipped.
				if (nextState == 1 && flagA == 1) {
					switch (key2) {
					case 1:
					case 50:
					case 2:
					case 56:
					case 4:
					case 52:
					case 8:
					case 54:
						moveState = 0;
						level2 = 0;
						stage = 0;
						break;
					}
					return;
				}

				// A held action is pending while bonusFlag2 is 1, flagFp is 0 and active4 is
				// non-zero. Any release other than the completing one cancels it, stops sound and
				// returns to slot selection.
				if (bonusFlag2 == 1 && flagFp == 0 && active4 != 0) {
					switch (key2) {
					case 48:
					case 49:
					case 51:
					case 55:
					case 57:
						if (actionKind == 7) {
							// The tick difference is taken modulo 9999: attackBase 9990 and
							// frameTick2 5 give -9985 + 9999 = 14.
							i = frameTick2 - attackBase;
							if (i < 0) { //counter wraps around
								i = i + 9999;
							}
							// The action completes only for kind 7, when held longer than
							// damageDiv ticks on the same key that armed it.
							if (i > damageDiv && lastKeyCode == key2) {
								sound.playSound(15, false);
								bonusRound = actionIndex;
								flagFp = 1;
								phase = 0;
								moveState = 0;
								nextState = 0;
								active4 = 0;
								// Unless aimed is 1, the action costs damageCap from stats2[3],
								// floored at 0, so 7 minus 10 gives 0.
								if (aimed == 0) {
									stats2[3] -= damageCap;
									if (stats2[3] < 0) {
										stats2[3] = 0;
									}
								}
								// bonusRound takes the slot's actionIndex; keyPressed draws a path
								// only once bonusRound is 8 and phase is 1.
								updateFormation(bonusRound);
								return;
							}
							// A wrong key or too short a hold returns to slot selection with
							// nextState 1.
							actionCode2 = 0;
							nextState = 1;
							active4 = 0;
							SoundPlayer.stopSound();
							return;
						}
						break;
					default:
						actionCode2 = 0;
						nextState = 1;
						active4 = 0;
						SoundPlayer.stopSound();
						break;
					}
				}
				break;
			default:
				break;
			}
		}
	}
}
