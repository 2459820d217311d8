/*
 * Loads a stage from bundled data files and resets the state the game loop reads each frame.
 * loadLevel reads an "MD" record file chosen by keyCode and turns its bytes into ints. It unpacks
 * count-prefixed blocks into the trigger, link, unit, enemy, drop, chest, candidate, catalog,
 * decoration and exit fields. It then reads the "Map" file named by that record into four tile
 * layers, rebases timers, resets per-stage counters and patches map cells from the links and
 * triggers. advanceStage clears per-stage combat and dialog state and reloads text through
 * loadMessages. All loaders share resourceStream and dataStream and release them through
 * closeStreams.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class GameScreen extends ScreenPainter implements Runnable {
	private main midlet;
	private Thread thread;
	private int stage;
	private int level2;
	private byte mode2;
	private boolean paused;
	private byte phase2;
	private int animTimer;
	private int frameCounter;
	private int frameTick2;
	private int animTick2;
	private int pushState;
	private int savedIndex;
	private int panelX;
	private int panelWidth;
	private int lineY;
	private int headerHeight;
	private int accumulated;
	private int bonus;
	private int aimed;
	private int ghostState;
	private int level;
	private int fadeStep;
	private int[] baseStats;
	private int[] bigTable;
	private int cameraX;
	private int cameraY;
	private int animFrame;
	private int scrollOffset;
	private int active2;
	private int lineCount;
	private int battleFrame;
	private int battleStep;
	private int hits;
	private int active3;
	private int spawnCount;
	private int currentQuest;
	private int doorIndex;
	private int npcIndex;
	private int pressTimer;
	private int pendingJump;
	private int blockFlag;
	private int cameraX2;
	private int cameraY2;
	private int hasEvent;
	private int enemyTimer;
	private int eventIndex;
	private int exitFlag;
	private int bgSet;
	private int homeY;
	private int bgCount;
	private int[] bgIds;
	private int objCount;
	private int[] objIds;
	private int[][] mapLayers;
	private int[] blinkTimers;
	private int dialogState;
	private int dialogStartTime;
	private int dialogStep;
	private int triggerCount;
	private int[] triggers;
	private int linkCount;
	private int[] links;
	private int spriteCount;
	private Unit[] units;
	private int enemyCount;
	private int[] enemyGroup;
	private Enemy[] enemies;
	private int messageCount;
	private int enemySlotCount;
	private int[] enemySlotData;
	private int[] drops;
	private int dropCount;
	private int chestCount;
	private int candidateCount;
	private int[] candidates;
	private int[] listSizes;
	private int[] catalogA;
	private int[] catalogB;
	private int[] catalogC;
	private int[] catalogD;
	private int decoCount;
	private int[] decos;
	private GameFont[] chests;
	private Actor[] bullets;
	private Effect[] projectiles;
	private int[] exitData;
	private int[] screenSize2;
	private int[] mapSize;
	private int nextState;
	private int moveState;
	private int dialogHold;
	int bonusFlag2;
	private int ctr;
	private int lastCard;
	private int keyCode;
	int difficulty2;
	private int targetX;
	private int targetY;
	private int gridX;
	private int gridY;
	private int[][] slotData;
	private int[][] enemyTimers;
	private int alertType;
	private int fallSpeed;
	private int effectType2;
	private int controlLock;
	private int attackFlag;
	private int actionCode2;
	private int choiceLocked;
	private int lockFlag;
	private int actionResult;
	private int[][] bubbles;
	private int totalDamage;
	private int damageFlag;
	private int fadeTimer;
	private int[][] choiceRecord;
	private int effectTimer;
	private int bonusTimer;
	private int flagFp;
	private int phase;
	private int idle;
	private int active4;
	private int actionIndex;
	private int blocked;
	private int[][] bossTable;
	private int[] bossStartTime;
	private int altFrame;
	private int bossX;
	private int[][] bonusSlots;
	private int lastTile;
	private int flashBlock;
	private InputStream resourceStream;
	private DataInputStream dataStream;
	private int bottomMargin;
	private int bgmId;
	private int tileIndex;

	/**
	 * Builds the whole stage in one pass: record file first, then the map file it names, then
	 * timer rebasing, then the reset of counters. The map edits from links and triggers come last
	 * because they need both mapLayers and the level data.
	 */
	private void loadLevel() {
		byte[] src = new byte[8];
		int[] sz = new int[2];
		int[] in = null;
		
		hasEvent = 0;
		hits = 0;

		try {
			// The record file is chosen by keyCode; for example, keyCode 12 opens "/MD12.dat".
			String fname = "/MD" + keyCode + ".dat";
			resourceStream = getClass().getResourceAsStream(fname);
			dataStream = new DataInputStream(resourceStream);
			// The first four bytes hold the payload length, decoded by readInt; the payload that
			// follows is read in a single call.
			dataStream.read(src, 0, 4);
			sz[0] = readInt(src, 0);
			byte[] data = new byte[sz[0]];
			in = new int[sz[0]];
			dataStream.read(data, 0, sz[0]);
			closeStreams();
			for (int i = 0; i < data.length; i++) {
				// Each signed byte is shifted up by 127, so a stored -127 becomes 0 and 127
				// becomes 254; every later count and value is in this shifted form.
				in[i] = data[i] + 127;
			}
			
			triggerCount = 0;
			linkCount = 0;
			spriteCount = 0;
			messageCount = 0;
			enemySlotCount = 0;
			enemyCount = 0;
			bottomMargin = 0;
			bgmId = -1;
			tileIndex = 0;
			for (int i = 0; i < enemyGroup.length; i++) {
				enemyGroup[i] = 0;
			}
			
			// the first 17 values are counts; the records follow them
			int i = 0;
			// Values 0 to 16 are header counts and records start at index 17; i counts the record
			// values used so far, so each block is copied from i + 17. in[0] names the map file
			// loaded below.
			lastCard = in[0];
			
			triggerCount = in[1];
			if (triggerCount > 0) {
				triggers = new int[triggerCount * 9];
				System.arraycopy(in, 17, triggers, 0, triggers.length);
				i = triggerCount * 9;
			}
			
			linkCount = in[2];
			if (linkCount > 0) {
				links = new int[linkCount * 10];
				System.arraycopy(in, i + 17, links, 0, linkCount * 10);
				i += linkCount * 10;
			}
			
			// The part and enemy-slot blocks are read only when in[5] is positive; otherwise their
			// counts in[3] and in[4] are ignored and those blocks are assumed absent.
			spriteCount = in[5];
			if (spriteCount > 0) {
				messageCount = in[3];
				int partDataSize = messageCount * 12;
				int[] partData = new int[partDataSize];
				System.arraycopy(in, i + 17, partData, 0, messageCount * 12);
				i += messageCount * 12;

				enemySlotCount = in[4];
				enemySlotData = new int[enemySlotCount * 5];
				System.arraycopy(in, i + 17, enemySlotData, 0, enemySlotCount * 5);
				i += enemySlotCount * 5;
				if (level == 11 && keyCode == 60) {
					enemySlotData[2] = 4;
				}

				int unitDataSize = spriteCount * 7;
				int[] unitData = new int[unitDataSize];
				System.arraycopy(in, i + 17, unitData, 0, unitDataSize);
				i += spriteCount * 7;
				
				units = new Unit[spriteCount];
				loadUnits(unitData, partData);
				
				// New pools of 40 Actor and 10 Effect objects are made on each load that has
				// units, so nothing from the previous stage survives in them.
				bullets = new Actor[40];
				for (int j = 0; j < 40; j++) {
					bullets[j] = new Actor();
				}
				projectiles = new Effect[10];
				for (int j = 0; j < 10; j++) {
					projectiles[j] = new Effect();
				}
			}

			enemyCount = in[6];
			if (enemyCount > 0) {
				int enemyDataSize = enemyCount * 30;
				int[] enemyData = new int[enemyDataSize];
				System.arraycopy(in, i + 17, enemyData, 0, enemyCount * 30);
				i += enemyCount * 30;
				
				// Ten group values follow the 30-value enemy records. enemyGroup was zeroed above,
				// so a stage with no enemies leaves it all zeros.
				System.arraycopy(in, i + 17, enemyGroup, 0, 10);
				i += 10;
				
				enemies = new Enemy[enemyCount];
				loadObjects(enemyData);
			}

			dropCount = in[8];
			if (dropCount > 0) {
				drops = new int[dropCount * 7];
				System.arraycopy(in, i + 17, drops, 0, dropCount * 7);
				i += dropCount * 7;
			}
			
			chestCount = in[9];
			// Ten chest slots are always made, even when chestCount is 0. loadDrops gets its own
			// copy of the records, so advancing i afterwards has no effect on it.
			chests = new GameFont[10];
			for (int j = 0; j < 10; j++) {
				chests[j] = new GameFont();
			}
			if (chestCount > 0) {
				int chestDataSize = chestCount * 6;
				int[] chestData = new int[chestDataSize];
				System.arraycopy(in, i + 17, chestData, 0, chestCount * 6);
				loadDrops(chestData);
				i += chestCount * 6;
			}
			
			candidateCount = in[10];
			if (candidateCount > 0) {
				candidates = new int[candidateCount << 2];
				System.arraycopy(in, i + 17, candidates, 0, candidateCount << 2);
				i += candidateCount << 2;
				for (int j = 0; j < candidateCount; j++) {
					// The second value of each 4-value candidate record is lowered by one; a
					// stored 1 becomes 0.
					int q = (j << 2) + 1;
					candidates[q] = candidates[q] - 1;
				}
			}

			// Header values 11 to 14 give the sizes of four 5-value catalogs, read in order. Each
			// catalog has its second value lowered by one, the same way as the candidates.
			for (int j = 0; j < 4; j++) {
				listSizes[j] = in[j + 11];
				if (listSizes[j] > 0) {
					if (j == 0) {
						catalogA = new int[listSizes[j] * 5];
						System.arraycopy(in, i + 17, catalogA, 0, listSizes[j] * 5);
						for (int m = 0; m < listSizes[j]; m++) {
							catalogA[m * 5 + 1]--;
						}
					} else if (j == 1) {
						catalogB = new int[listSizes[j] * 5];
						System.arraycopy(in, i + 17, catalogB, 0, listSizes[j] * 5);
						for (int m = 0; m < listSizes[j]; m++) {
							catalogB[m * 5 + 1]--;
						}
					} else if (j == 2) {
						catalogC = new int[listSizes[j] * 5];
						System.arraycopy(in, i + 17, catalogC, 0, listSizes[j] * 5);
						for (int m = 0; m < listSizes[j]; m++) {
							catalogC[m * 5 + 1]--;
						}
					} else if (j == 3) {
						catalogD = new int[listSizes[j] * 5];
						System.arraycopy(in, i + 17, catalogD, 0, listSizes[j] * 5);
						for (int m = 0; m < listSizes[j]; m++) {
							catalogD[m * 5 + 1]--;
						}
					}
					i += listSizes[j] * 5;
				}
			}
			
			decoCount = in[15];
			if (decoCount > 0) {
				decos = new int[decoCount << 3];
				System.arraycopy(in, i + 17, decos, 0, decoCount << 3);
				i += decoCount << 3;
			}
			
			// in[16] gives the number of exit pairs. The first exit value alone sets bonusFlag2.
			// With in[16] at 0 the index throws, and the catch ends the load before the map is
			// read.
			exitData = new int[in[16] << 1];
			System.arraycopy(in, i + 17, exitData, 0, exitData.length);
			
			if (exitData[0] == 1) {
				bonusFlag2 = 1;
			} else {
				bonusFlag2 = 0;
			}

			String filename = "/Map" + lastCard + ".dat";
			resourceStream = getClass().getResourceAsStream(filename);
			dataStream = new DataInputStream(resourceStream);
			dataStream.read(src, 0, 4);
			sz[0] = readInt(src, 0);
			data = new byte[sz[0]];
			in = new int[sz[0]];
			dataStream.read(data, 0, sz[0]);
			closeStreams();
			for (int i2 = 0; i2 < data.length; i2++) {
				in[i2] = data[i2] + 127;
			}
			
			// The map file starts with width and height, then four layers of width × height cells
			// stored one after another; a cell at column x and row y is index y * width + x. For
			// example, a 16 × 12 map has msize 192, and layer 2 begins at in[386].
			mapSize = new int[2];
			mapSize[0] = in[0];
			mapSize[1] = in[1];
			
			int msize = mapSize[0] * mapSize[1];
			mapLayers = new int[4][msize];
			for (int j = 0; j < 4; j++) {
				System.arraycopy(in, 2 + (msize * j), mapLayers[j], 0, msize);
			}
			
			bgSet = in[2 + (msize << 2)];
			homeY = in[2 + (msize << 2) + 1];
			
			bgCount = in[2 + (msize << 2) + 2];
			// After the layers come bgSet, homeY, bgCount, the bgCount ids, the object count and
			// the object ids. objCount is the file's count plus 2, and ids 24 and 25 are appended
			// after the file's ids. For example, a count of 3 gives objCount 5, ids at 0 to 2, 24
			// at 3 and 25 at 4.
			objCount = in[2 + (msize << 2) + 3 + (bgCount)] + 2;  
			bgIds = new int[bgCount];
			objIds = new int[objCount+2];
			
			System.arraycopy(in, 5 + (msize << 2), bgIds, 0, bgCount);
			System.arraycopy(in, 5 + (msize << 2) + 1 + bgCount, objIds, 0, objCount-2);
			
			objIds[objCount-2] = 24;
			objIds[objCount-1] = 25;

			markRegions();
			
			bossStartTime = new int[10];
			bossTable = new int[10][5];
			blocked = 0;
			
			// Rebases pending timers for slot type 7 with flag 0 to 9999 minus their distance from
			// frameTick2. For example, a timer of 100 with frameTick2 at 300 becomes 9799. This
			// must run before frameTick2 is reset to 0 below.
			for (int j = 0; j < 5; j++) {
				if (slotData[j][0] == 7 && slotData[j][2] == 0) {
					if (enemyTimers[j][0] <= frameTick2) {
						enemyTimers[j][0] = 9999 - (frameTick2 - enemyTimers[j][0]);
					} else {
						enemyTimers[j][0] = 9999 - (enemyTimers[j][0] - frameTick2);
					}
				}
			}
			// bossX is rebased the same way only when both altFrame and bonusFlag2 are 1; in every
			// other case altFrame is cleared.
			if (altFrame == 1 && bonusFlag2 == 1) {
				if (bossX <= frameTick2) {
					bossX = 9999 - (frameTick2 - bossX);
				} else {
					bossX = 9999 - (bossX - frameTick2);
				}
			} else {
				altFrame = 0;
				effectType2 = 10;
			}
			
			if (spriteCount > 0) {
				for (int j = 0; j < 10; j++) {
					projectiles[j].state = 0;
				}
			}

			ctr = 0;
			frameTick2 = 0;
			animTick2 = 0;
			moveState = 0;
			dialogHold = 0;
			pushState = 0;
			savedIndex = 0;
			
			// The start point comes from 20-pixel grid cells: x is the cell's centre and y its
			// bottom edge. For example, gridX 3 and gridY 5 give (70, 120).
			targetX = gridX * 20 + 10;
			targetY = (gridY + 1) * 20;
			fallSpeed = 0;
			effectType2 = 10;
			fadeTimer = 0;
			fadeTo(targetX, targetY);
			if (ghostState == 0 && accumulated == 0) {
				nextState = 1;
			}
			
			controlLock = 0;
			attackFlag = 0;
			actionCode2 = 0;
			choiceLocked = 0;
			bonusTimer = 0;
			active4 = 0;
			actionIndex = 0;
			totalDamage = 0;
			damageFlag = 0;
			alertType = 0;
			lastTile = -1;
			currentQuest = -1;
			doorIndex = -1;
			npcIndex = -1;
			pendingJump = 0;
			pressTimer = 0;
			blockFlag = 0;
			enemyTimer = 0;
			eventIndex = 0;
			active3 = 0;
			exitFlag = 0;
			flagFp = 0;
			phase = 0;
			idle = 0;
			effectTimer = 0;
			
			for (int j = 0; j < blinkTimers.length; j++) {
				blinkTimers[j] = 0;
			}
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 2; k++) {
					choiceRecord[j][k] = 0;
				}
			}
			for (int j = 0; j < 5; j++) {
				for (int k = 0; k < 4; k++) {
					bubbles[j][k] = 0;
				}
			}
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 6; k++) {
					bonusSlots[j][k] = 0;
				}
			}
			
			loadText(keyCode, 1);
			// Dialog starts unless either flag is 1. dialogStartTime takes frameTick2, which was
			// reset to 0 above.
			if (ghostState != 1 && accumulated != 1) {
				dialogState = 1;
				dialogStartTime = frameTick2;
			}
			
			dialogStep = 0;
			updateEnemyStates();
			stopThread();
			
			// Both camera pairs snap to the start point so the first frame does not scroll.
			cameraX = cameraX2 = targetX;
			cameraY = cameraY2 = targetY;
			
			if (level > 51 && keyCode == 52) {
				mapLayers[1][11 * mapSize[0] + 6] = 155;
				mapLayers[2][11 * mapSize[0] + 6] = 10;
				mapLayers[1][11 * mapSize[0] + 7] = 156;
				mapLayers[2][11 * mapSize[0] + 7] = 10;
			}
			
			// A link whose fourth value is 99 copies its third value into it. If its ninth value
			// is above level and the layer-3 cell at (first value, third value) is 5 mod 20, that
			// cell drops by 5 and its layer-1 tile is cleared.
			for (int j = 0; j < linkCount; j++) {
				if (links[j * 10 + 3] == 99) {
					links[j * 10 + 3] = links[j * 10 + 2];
					if (links[j * 10 + 8] > level && mapLayers[3][links[j * 10 + 2] * mapSize[0] + links[j * 10]] % 20 == 5) {
						mapLayers[3][links[j * 10 + 2] * mapSize[0] + links[j * 10]] -= 5;
						mapLayers[1][links[j * 10 + 2] * mapSize[0] + links[j * 10]] = 0;
					}
				}
			}
			int xi = 0;
			int yi = 0;
			
			int checkLevel;
			if (aimed == 1) {
				checkLevel = bonus;
			} else {
				checkLevel = level;
			}
			
			// A trigger applies when its ninth value is 0 or level lies strictly between its
			// eighth and ninth values. Its first value picks the edge: 0 top row, 1 bottom row, 2
			// left column, 3 right column.
			for (int j = 0; j < triggerCount; j++) {
				boolean blockTrigger = false;
				if (triggers[j * 9 + 8] == 0 || triggers[j * 9 + 7] < level && triggers[j * 9 + 8] > level) {
					switch (triggers[j * 9]) {
					case 0:
						xi = triggers[j * 9 + 1];
						yi = 0;
						break;
					case 1:
						xi = triggers[j * 9 + 1];
						yi = mapSize[1] - 1;
						break;
					case 2:
						xi = 0;
						yi = triggers[j * 9 + 1];
						break;
					case 3:
						xi = mapSize[0] - 1;
						yi = triggers[j * 9 + 1];
						break;
					}
					
					// A drop rectangle blocks the trigger if it holds the trigger's start cell. A
					// first value below 100 uses the checkLevel window and one above 100 uses
					// bigTable. Exactly 100 passes both tests, so it always applies.
					for (int k = 0; k < dropCount; k++) {
						int ixmin = drops[k * 7] % 100;
						int ixmax = drops[k * 7 + 2];
						int iymin = drops[k * 7 + 1];
						int iymax = drops[k * 7 + 3];
						
						if ((drops[k * 7] >= 100 || drops[k * 7 + 4] > checkLevel && drops[k * 7 + 6] < checkLevel)
								&& (drops[k * 7] <= 100 || bigTable[drops[k * 7 + 4]] < drops[k * 7 + 6])) {
							if (ixmin <= xi && xi <= ixmax && iymin <= yi && yi <= iymax) {
								blockTrigger = true;
							}
						}
					}
					if (!blockTrigger) {
						int end1_start;
						int end1_end;
						
						// A span of 0 or 1 cells beyond the start is opened in full; longer spans
						// open only the middle. For example, 2..7 opens 4..5 and 2..6 opens 4
						// only.
						if (triggers[j * 9 + 2] - triggers[j * 9 + 1] == 0) {
							end1_start = triggers[j * 9 + 1];
							end1_end = triggers[j * 9 + 2];
						} else if (triggers[j * 9 + 2] - triggers[j * 9 + 1] == 1){
							end1_start = triggers[j * 9 + 1];
							end1_end = triggers[j * 9 + 2];
						} else {
							if ((triggers[j * 9 + 2] - triggers[j * 9 + 1]) % 2 == 1) {
								end1_start = triggers[j * 9 + 1] + (triggers[j * 9 + 2] - triggers[j * 9 + 1]) / 2;
								end1_end = end1_start + 1;
							} else {
								end1_start = (triggers[j * 9 + 1] + (triggers[j * 9 + 2] - triggers[j * 9 + 1]) / 2);
								end1_end = (triggers[j * 9 + 1] + (triggers[j * 9 + 2] - triggers[j * 9 + 1]) / 2);
							}
						}
						for (int k = end1_start; k <= end1_end; k++) {
							switch (triggers[j * 9]) {
							case 0:
								xi = k;
								yi = 0;
								break;
							case 1:
								xi = k;
								yi = mapSize[1] - 1;
								break;
							case 2:
								xi = 0;
								yi = k;
								break;
							case 3:
								xi = mapSize[0] - 1;
								yi = k;
								break;
							}
							
							// 20 is added to layer 3 unless its value divided by 20 is already 1,
							// which keeps repeated triggers from adding twice.
							if (mapLayers[3][yi * mapSize[0] + xi] / 20 != 1) {
								mapLayers[3][yi * mapSize[0] + xi] += 20;
							}
							mapLayers[1][yi * mapSize[0] + xi] = 24;
						}
					}
				}
			}
			return;
		} 
		catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Row 0 also resets the scroll state and loads text set (1, 3). The panel height steps with
	 * screen height: under 150 gives 20, under 300 gives 30, otherwise 50. For a height of 240,
	 * size is 30, panelX and lineY are 220, and panelWidth is 10.
	 */
	private void drawRow(int n) {
		int r = 0;
		if (n == 0) {
			animFrame = 0;
			scrollOffset = 0;
			loadText(1, 3);
		}
		
		int size;

		if (screenSize2[1] < 150) {
			size = 20;
		} else if (screenSize2[1] < 300) {
			size = 30;
		} else {
			size = 50;
		}

		panelX = screenSize2[1] - size + 10;
		panelWidth = size - 20;
		lineY = panelX;
		headerHeight = size;
	}
	
	/**
	 * Clears per-stage action and dialog flags, each unit's part and box grids, the pooled shots,
	 * and enemies of kind 0. If baseStats[10] is positive, it restarts the frame counter from it.
	 */
	private void advanceStage() {	
		loadMessages(level, 0);
		controlLock = 0;
		actionResult = 0;
		effectTimer = 0;
		attackFlag = 0;
		actionCode2 = 0;
		flagFp = 0;
		choiceLocked = 0;
		nextState = 0;
		fadeStep = 0;
		dialogState = 0;
		active4 = 0;
		lockFlag = 0;
		eventIndex = 0;
		flashBlock = 0;
		
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 6; j++) {
				bonusSlots[i][j] = 0;
			}
		}

		for (int i = 0; i < spriteCount; i++) {
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 2; k++) {
					units[i].parts[j][k] = 0;
				}
			}
			for (int j = 0; j < 5; j++) {
				for (int k = 0; k < 4; k++) {
					units[i].boxes[j][k] = 0;
				}
			}
		}

		if (spriteCount > 0) {
			for (int j = 0; j < 20; j++) {
				bullets[j].state = 0;
			}
			for (int j = 0; j < 10; j++) {
				projectiles[j].state = 0;
			}
		}

		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i].kind == 0) {
				enemies[i].state = 0;
			}
		}

		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 4; j++) {
				bubbles[i][j] = 0;
			}
		}

		if (baseStats[10] > 0) {
			animTimer = 0;
			frameCounter = baseStats[10];
		}
	}

	/**
	 * Set 0 reads "/MT1.dat" and set 1 reads "/MT2.dat", where an index above 2 is lowered by one
	 * (3 becomes 2). Any other set opens "/MT.dat".
	 */
	private void loadMessages(int index, int fileSet) {
		String str = "/MT";
		int[] sz = new int[2];

		if (fileSet == 0) {
			str = str + "1";
		} else if (fileSet == 1) {
			if (index > 2) {
				index--;
			}
			str = str + "2";
		}

		try {
			resourceStream = getClass().getResourceAsStream(str + ".dat");
			dataStream = new DataInputStream(resourceStream);
			// The file begins with a table of 8-byte entries, each holding a length and an
			// absolute offset. The skip before reading subtracts the (index + 1) × 8 bytes already
			// consumed. For example, index 2 with offset 100 skips 76 more bytes.
			dataStream.skip(index << 3);

			byte[] header = new byte[8];
			dataStream.read(header, 0, 8);
			
			sz[0] = readInt(header, 0);
			sz[1] = readInt(header, 4);

			byte[] code = new byte[sz[0]];

			int charset = sz[1] - ((index + 1) << 3);
			dataStream.skip(charset);
			dataStream.read(code, 0, sz[0]);

			closeStreams();

			String s = new String(code, "UTF-8");
			// The UTF-8 text is split into pages, and lineCount takes half the value
			// splitPageTexts returns. The counters after it reset only when the read succeeds.
			int tmp = splitPageTexts(s, 0);
			lineCount = tmp / 2;

			active2 = 0;
			animFrame = 0;
			battleFrame = 0;
			battleStep = 0;
			animTick2 = 0;

			return;

		} catch (IOException p) {
			return;
		}

	}
}
