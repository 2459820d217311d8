/*
 * Loads and drops the image sets for each screen phase chosen by prevScreenId. It also recomputes
 * maximum HP and MP, and tracks a formation bonus chain in bonusData. loadPhaseImages holds mode3
 * at 1 while it runs and fans out to helpers that fill arrays it has just allocated.
 * releasePhaseImages mirrors it by nulling references, so both should see the same prevScreenId,
 * cursorIndex, bonusFlag2, spriteCount and enemyCount. Every loader swallows exceptions, so a
 * failed image leaves the rest of its batch null.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

final class GameScreen extends ScreenPainter implements Runnable {

	private Thread thread;
	private int number;
	private int mode3; // 1 while images are loading
	private byte mode2;
	private boolean active;
	private Image backdrop;
	private int chrOffset;
	private Image[] tileImages;
	private Image[] cardImages;
	/**
	 * Slots 0-3 hold base character frames, 4-11 character skill frames, and 12-15 skill images;
	 * each range is loaded and cleared separately.
	 */
	private Image[] attackFrames;
	private Image[] bubbleImages;
	private Image[] iconImages;
	private Image[] barImages;
	private Image[] hintImages;
	private Image[] tileImages2;
	private Image[] bossImages;
	private Image[] enemyImages;
	private Image[] effectImages;
	private Image[] iconImages2;
	private Image[] panelImages;
	private Image[] logoImages;
	private Image[] itemImages;
	private Image[] iconImages3;
	private Image[] effectImages2;
	private Image[] digitImages;
	private Image[] iconImages4;
	private Image[] battleImages;
	private Image[] fontFrames;
	private Image[] badgeFrames;
	private int[] palette;
	private int[] mapNumbers;
	private int battleCount;
	private long lastEventTime;
	private int soundId;
	private int animTimer;
	private int soundPending;
	private int frameCounter;
	private int cursorIndex;
	private int cooldown;
	private int spawnCount;
	private int eventId;
	private int[] bgIndexById; // background id -> index in tileImages
	private int[] objIndexById; // object id -> index in cardImages
	private int bgSet; // Background image set
	private int homeY; // Object image set
	private int bgCount;
	private int[] bgIds; // Background ids to load
	private int objCount;
	private int[] objIds; // Object ids to load
	private int[] chrData; // 40 values per enemy slot, read from /WineData.dat
	private int[][] mapLayers;
	private int[] triggers;
	private int[] links;
	private int spriteCount;
	private Unit[] units;
	private int enemyCount;
	private int[] enemyGroup; // enemy type per slot, replaced by its first index in enemyImages once loaded
	private Enemy[] enemies;
	private int enemySlotCount;
	private int[] enemySlotData; // five values per enemy slot
	private int[] drops;
	private int[] candidates;
	private int[] catalogA;
	private int[] catalogB;
	private int[] catalogC;
	private int[] catalogD;
	private int prevScreenId; // Previous screen ID
	int bonusFlag2;
	private int chrReleaseMode;
	int difficulty2;
	/**
	 * Index 0 is used in both maximum formulas, 2 and 3 are current HP and MP, and 6 and 7 feed
	 * maximum HP and MP.
	 */
	private int[] stats2;
	private int maxHp;
	private int maxMp;
	private int[][] slotData;
	private int selectedIndex;
	private int[][] skillLevels;
	private int[][] itemTable;
	private int[] itemAvailable;
	private int[][] attributes;
	/**
	 * Entry 0 is the last formation plus one, 2 is its group and 3 is a state; state 2 freezes the
	 * chain.
	 */
	private int[] bonusData;
	private InputStream resourceStream;
	private DataInputStream dataStream;

	/**
	 * Each attribute point adds 5 percent of the base stat, truncated separately. For example,
	 * stats2[0]=10, stats2[6]=20, attributes[2][1]=2 and attributes[4][1]=0 give 20*10/100=2, so
	 * maxHp = 40 + (20+2+0)*12 = 304. MP multiplies by 8 instead of 12. The method always returns
	 * 0.
	 */
	private int updateMaxStats(int mode) {
		int tmpMaxHP = maxHp;
		int tmpMaxMP = maxMp;
		maxHp = ((stats2[0] << 2) + (stats2[6] + (stats2[6] * attributes[2][1] * 5) / 100 + ((stats2[6] * attributes[4][1] * 5) / 100)) * 12);
		maxMp = ((stats2[0] << 2) + ((stats2[7] + (stats2[7] * attributes[3][1] * 5) / 100 + ((stats2[7] * attributes[4][1] * 5) / 100)) << 3));
		// In mode 1 the current values grow by the same amount as the maximums; a maximum going
		// from 250 to 304 adds 54 to current HP.
		if (mode == 1) {
			stats2[2] += maxHp - tmpMaxHP;
			stats2[3] += maxMp - tmpMaxMP;
		}
		// The clamp runs in every mode, so a lower maximum also lowers the current value.
		if (stats2[2] > maxHp) {
			stats2[2] = maxHp;
		}
		if (stats2[3] > maxMp) {
			stats2[3] = maxMp;
		}
		return 0;
	}

	/**
	 * Formations 0-3 map to group 1, 4-5 to 2, 6-7 to 3, and 8 or more to 4; negative values also
	 * land in group 1.
	 */
	private void updateFormation(int formation) {
		int setForm = 0;
		if (formation < 4) {
			setForm = 1;
		} else {
			if (formation < 6) {
				setForm = 2;
			} else {
				if (formation < 8) {
					setForm = 3;
				} else {
					setForm = 4;
				}
			}
		}
		if (bonusData[3] != 2) {
			boolean OK = false;
			// Repeating the same formation sets state [3] to 0 and keeps the recorded formation
			// and group.
			if (bonusData[0] == formation + 1) {
				if (bonusData[0] == formation + 1) {
					bonusData[3] = 0;
				} else {
					OK = true;
				}
			} else {
				// A different formation keeps the chain when its group equals the stored one, or
				// the stored group is 0 or 1. Stored 2 also accepts groups 1 or 3, stored 3
				// accepts 1 or 4, and stored 4 accepts 1 or 2. For example, stored group 2 with
				// formation 8 gives group 4, which sets OK and resets everything.
				if (bonusData[2] == setForm) {
					OK = false;
				} else {
					if (bonusData[2] == 1) {
						OK = false;
					} else {
						if (bonusData[2] == 2) {
							if (setForm == 1 || setForm == 3) {
								OK = false;
							} else {
								OK = true;
							}
						} else {
							if (bonusData[2] == 3) {
								if (setForm == 1 || setForm == 4) {
									OK = false;
								} else {
									OK = true;
								}
							} else {
								if (bonusData[2] == 4) {
									if (setForm == 1 || setForm == 2) {
										OK = false;
									} else {
										OK = true;
									}
								} else {
									if (bonusData[2] == 0) {
										OK = false;
									} else {
										OK = true;
									}
								}
							}
						}
					}
				}
				// State 3 keeps its group, so only the formation is recorded; any other state
				// moves to 1 with the new group.
				if (OK == false) {
					bonusData[0] = formation + 1;
					if (bonusData[3] == 3) {
					} else {
						bonusData[3] = 1;
						bonusData[2] = setForm;
					}
				}
			}
			if (OK == true) {
				bonusData[0] = 0;
				bonusData[1] = 0;
				bonusData[2] = 0;
				bonusData[3] = 0;
			}
		}
	}

	/**
	 * Walks forward from current, wrapping 3 to 0, for at most four steps; starting at 2 it checks
	 * 3, 0, 1, then 2. The first index with a positive skillLevels[i][0] becomes selectedIndex.
	 * Only then are slots 4-15 cleared and reloaded, because loadChrSkillImages and
	 * loadSkillImages read selectedIndex. An input above 3 wraps straight to 0.
	 */
	private void nextChapter(int current) {

		int seekC = 0;
		boolean OK1 = false;
		seekC = 0;
		while (seekC < 4 && OK1 == false) {
			if (current < 3) {
				current++;
			} else {
				current = 0;
			}
			if (skillLevels[current][0] <= 0) {
				seekC++;
			} else {
				seekC++;
				selectedIndex = current;
				OK1 = true;
			}
		}
		if (OK1 == true) {
			releaseSkillImages();
			int i = 0;
			for (i = 4; i < 12; i++) {
				attackFrames[i] = null;
			}
			int chrBase = 0;
			if (difficulty2 == 0) {
				chrBase = 12;
			}
			loadChrSkillImages(chrBase);
			loadSkillImages();
		}
	}

	// Little-endian 32-bit value
	private static int readInt(byte data[], int offset) {
		// The 0xff masks stop negative bytes from sign-extending; bytes 01 02 00 00 give 513.
		return ((data[offset + 3] & 0xff) << 24) | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff);
	}

	// Little-endian 16-bit value
	private static int readShort(byte data[], int offset) {
		// Bytes FF 00 give 255, not -1, because of the mask.
		return ((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff);
	}

	/**
	 * An unmatched prevScreenId loads nothing, but mode3 still returns to 0.
	 */
	private void loadPhaseImages() { 

		mode3 = 1;
		switch (prevScreenId) {
		case 1:
			logoImages = new Image[4];
			try {
				for (int i = 0; i < logoImages.length; i++) {
					logoImages[i] = Image.createImage("/logo/" + i + ".png");
				}
			} catch (Exception c) {
			}
			break;
		case 3:
			iconImages2 = new Image[3];
			try {
				iconImages2[0] = Image.createImage("/menu/0.png");
				iconImages2[1] = Image.createImage("/menu/1.png");
				iconImages2[2] = Image.createImage("/menu/24.png");
			} catch (Exception c) {
			}
			break;
		// The arrays are allocated before the helpers run because the helpers write into them;
		// attackFrames must exist before loadChrImages.
		case 23:
			barImages = new Image[6];
			iconImages = new Image[6];
			hintImages = new Image[3];
			fontFrames = new Image[2];
			effectImages = new Image[14];
			badgeFrames = new Image[23];
			digitImages = new Image[6];
			effectImages2 = new Image[22];
			attackFrames = new Image[16];
			bubbleImages = new Image[4];
			loadBgObjImages();
			try {
				for (int i = 0; i < 6; i++) {
					barImages[i] = Image.createImage("/skill/" + (i + 29) + ".png");
				}
				for (int i = 0; i < 2; i++) {
					iconImages[i] = Image.createImage("/skill/" + (i + 20) + ".png");
				}
				for (int i = 0; i < 3; i++) {
					hintImages[i] = Image.createImage("/skill/" + (i + 26) + ".png");
				}
				// Without bonusFlag2, iconImages 2-5 and both fontFrames stay null.
				if (bonusFlag2 == 1) {
					for (int i = 2; i < 6; i++) {
						iconImages[i] = Image.createImage("/skill/" + (i + 20) + ".png");
					}
					fontFrames[0] = Image.createImage("/skill/59.png");
					fontFrames[1] = Image.createImage("/skill/60.png");
				}
				for (int i = 0; i < 13; i++) {
					effectImages[i] = Image.createImage("/ui/" + i + ".png");
				}
				effectImages[13] = Image.createImage("/ui/r7.png");
				for (int i = 0; i < 7; i++) {
					badgeFrames[i] = Image.createImage("/game/" + (i + 2) + ".png");
				}
				for (int i = 0; i < 15; i++) {
					badgeFrames[i + 7] = Image.createImage("/game/" + (i + 14) + ".png");
				}
				badgeFrames[22] = Image.createImage("/game/31.png");
				for (int i = 0; i < 4; i++) {
					digitImages[i] = Image.createImage("/game/" + (i + 10) + ".png");
				}
				digitImages[4] = Image.createImage("/game/29.png");
				digitImages[5] = Image.createImage("/game/30.png");
				for (int i = 0; i < 22; i++) {
					effectImages2[i] = Image.createImage("/info/" + (i + 1) + ".png");
				}
				// With difficulty2 at 0 the base frames come from chr files 13-16; otherwise they
				// come from files 1-4.
				int chrBase = 0;
				if (difficulty2 == 0) {
					chrBase = 12;
				}
				loadChrImages(chrBase);
				// releasePhaseImages tests the same cursorIndex and bonusFlag2 pair before
				// clearing these frames.
				if (cursorIndex == 0 && bonusFlag2 == 1) {
					for (int f = 0; f < 4; f++) {
						bubbleImages[f] = Image.createImage("/chr/" + (f + 25) + ".png");
					}
					loadChrSkillImages(chrBase);
				}
				if (cursorIndex == 0 && bonusFlag2 == 1) {
					loadSkillImages();
				}
			} catch (Exception e) {
			}
			// The enemy and item loaders sit outside the try, so they still run when an earlier
			// image fails.
			if (spriteCount > 0) {
				loadEnemyImages();
			}
			if (enemyCount > 0) {
				loadEnemyChrImages();
			}
			// cursorIndex 1 loads every item icon and swaps iconImages2 for the 16-slot array from
			// loadExtraMenuImages.
			if (cursorIndex == 1) {
				loadItemImages(1);
				loadExtraMenuImages();
			} else {
				loadItemImages(0);
			}
			break;
		case 4:
			loadMenuImages();
			break;
		}
		mode3 = 0; 
	}

	/**
	 * Resets cooldown. Only slots 0-23 of the 31-slot iconImages2 are filled. The last two digit
	 * images use game files 19 and 20, unlike the 29 and 30 used on screen 23.
	 */
	private void loadMenuImages() {
		cooldown = 0;
		try {
			iconImages2 = new Image[31];
			for (int i = 0; i < 24; i++) {
				iconImages2[i] = Image.createImage("/menu/" + i + ".png");
			}
			digitImages = new Image[6];
			for (int i = 0; i < 4; i++) {
				digitImages[i] = Image.createImage("/game/" + (i + 10) + ".png");
			}
			digitImages[4] = Image.createImage("/game/19.png");
			digitImages[5] = Image.createImage("/game/20.png");
			effectImages2 = new Image[14];
			effectImages2[0] = Image.createImage("/info/14.png");
			effectImages2[1] = Image.createImage("/info/15.png");
			effectImages2[2] = Image.createImage("/info/16.png");
			effectImages2[3] = Image.createImage("/info/10.png");
			effectImages2[4] = Image.createImage("/info/2.png");
			effectImages2[5] = Image.createImage("/info/4.png");
			effectImages2[6] = Image.createImage("/info/20.png");
			effectImages2[7] = Image.createImage("/info/11.png");
			effectImages2[8] = Image.createImage("/info/13.png");
			effectImages2[9] = Image.createImage("/info/6.png");
			effectImages2[10] = Image.createImage("/info/9.png");
			effectImages2[11] = Image.createImage("/info/7.png");
			effectImages2[12] = Image.createImage("/info/21.png");
			effectImages2[13] = Image.createImage("/info/5.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Ids index 255-entry lookup tables, so they must stay below 255. bgCount and objCount must
	 * fit 100 and 150. Background ids of 160 or more come from set bgSet, as id-160+100*bgSet; id
	 * 165 with bgSet 2 reads file 205. Object ids of 150 or more use id-150+100*homeY, and lower
	 * ids add 0x225, so id 3 reads file 552. The id lists are dropped only when every image loads.
	 */
	private void loadBgObjImages() {

		tileImages = new Image[100]; 
		cardImages = new Image[150]; 

		bgIndexById = new int[0xff];
		objIndexById = new int[0xff];
		int bgIndex;

		try {
			for (bgIndex = 0; bgIndex < bgCount; bgIndex++) {
				int fileNo = 0;
				fileNo = bgIds[bgIndex] - 1 + 1;
				if (fileNo >= 0x00a0) { 
					fileNo -= 0x00a0; 
					fileNo += 100 * bgSet; 
				}

				tileImages[bgIndex] = Image.createImage("/bg/" + fileNo + ".png");
				bgIndexById[bgIds[bgIndex]] = bgIndex;
			}
			for (int objIndex = 0; objIndex < objCount; objIndex++) {
				int fileNo = 0;
				fileNo = objIds[objIndex] - 1 + 1;
				if (fileNo >= 0x0096) { 
					fileNo -= 0x0096; 
					fileNo += 100 * homeY;
				} else {
					fileNo += 0x225;
				}
				cardImages[objIndex] = Image.createImage("/obj/" + fileNo + ".png");
				objIndexById[objIds[objIndex]] = objIndex;
			}
			bgIds = null;
			objIds = null;
		} catch (Exception c) {
		}
	}

	/**
	 * Fills slots 0-3 from chr files chrBase+1 to chrBase+4.
	 */
	private void loadChrImages(int chrBase) {
		try {
			for (int i = 0; i < 4; i++) {
				attackFrames[i] = Image.createImage("/chr/" + (i + 1 + chrBase) + ".png");
			}
		} catch (Exception c) {
		}
	}

	/**
	 * loadWineData runs for selectedIndex before slots 4-11 are filled from chr files chrBase+5 to
	 * chrBase+12 in mode 2.
	 */
	private void loadChrSkillImages(int chrBase) {
		loadWineData(selectedIndex, 0, 1);
		int i = 4;
		try {
			for (i = 4; i < 12; i++) {
				loadImage("/chr/" + (i + 1 + chrBase) + ".png", attackFrames, i, 2);
			}
		} catch (Exception c) {
		}
	}

	/**
	 * selectedIndex 0 loads nothing. Otherwise (selectedIndex-1)%3 picks the group: selectedIndex
	 * 5 gives 1, which loads skill files 9 and 10 and leaves slot 14 empty. A difficulty2 other
	 * than 0 or 1 loads nothing.
	 */
	private void loadSkillImages() {
		if (selectedIndex > 0) {
		try {
			if (difficulty2 == 0) {
				if ((selectedIndex - 1) % 3 == 0) {
					attackFrames[12] = Image.createImage("/skill/0.png");
					attackFrames[13] = Image.createImage("/skill/1.png");
					attackFrames[14] = Image.createImage("/skill/2.png");
				} else {
					if ((selectedIndex - 1) % 3 == 1) {
						attackFrames[12] = Image.createImage("/skill/9.png");
						attackFrames[13] = Image.createImage("/skill/10.png");
					} else {
						if ((selectedIndex - 1) % 3 == 2) {
							attackFrames[12] = Image.createImage("/skill/5.png");
							attackFrames[13] = Image.createImage("/skill/6.png");
							attackFrames[14] = Image.createImage("/skill/7.png");
						}
					}
				}
			} else {
				if (difficulty2 == 1) {
					if ((selectedIndex - 1) % 3 == 0) {
						attackFrames[12] = Image.createImage("/skill/3.png");
						attackFrames[13] = Image.createImage("/skill/1.png");
						attackFrames[14] = Image.createImage("/skill/4.png");
					} else {
						if ((selectedIndex - 1) % 3 == 1) {
							attackFrames[12] = Image.createImage("/skill/9.png");
							attackFrames[13] = Image.createImage("/skill/10.png");
						} else {
							if ((selectedIndex - 1) % 3 == 2) {
								attackFrames[12] = Image.createImage("/skill/5.png");
								attackFrames[13] = Image.createImage("/skill/6.png");
								attackFrames[14] = Image.createImage("/skill/8.png");
							}
						}
					}
				}
			}
		} catch (Exception c) {
		}
		}
	}

	/**
	 * Replaces iconImages2 with a new array in which only slots 14 and 15 are filled.
	 */
	private void loadExtraMenuImages() {
		
		iconImages2 = new Image[16];
		int i = 14;
		try {
			for (i = 14; i < 16; i++) {
				iconImages2[i] = Image.createImage("/menu/" + i + ".png");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each slot reads five values: [0] enemy type from 1, [1] a frame-count code, [2] an
	 * image-mode selector, and [3] a boss image number. Codes 0-3 give 4, 8, 12 or 2 frames; any
	 * other code keeps the previous count. Slot s, frame f, type t goes to tileImages2[s*12+f]
	 * from file (t-1)*12+f. For example, slot 1, type 3, frame 5 reads file 29 into index 17. The
	 * 48 and 4 capacities allow four slots.
	 */
	private void loadEnemyImages() {
		
		int NO = 0;
		int float1 = 0;
		int floatT = 0;
		byte[] byte1 = new byte[40];
		try {
			tileImages2 = new Image[48];
			bossImages = new Image[4];
			battleImages = new Image[3];
			for (int slot = 0; slot < enemySlotCount; slot++) {
				int int1 = enemySlotData[slot * 5];
				int int2 = enemySlotData[slot * 5 + 1];
				int int3 = enemySlotData[slot * 5 + 2];
				int int5 = enemySlotData[slot * 5 + 3];
				switch (int2) {
				case 0:
					NO = 4;
					break;
				case 1:
					NO = 8;
					break;
				case 2:
					NO = 12;
					break;
				case 3:
					NO = 2;
					break;
				}
				if (int1 > 0) {
					int int4;
					// Selector 0 gives mode 0 and 4 gives mode 3; any other positive selector
					// calls loadWineData first, then uses mode 2.
					if (int3 > 0) {
						if (int3 == 4) {
							int4 = 3;
						} else {
							int4 = 2;
							loadWineData(int3, int1, 0);
						}
					} else {
						int4 = 0;
					}
					for (int frame = 0; frame < NO; frame++) {
						loadImage("/enemy/" + ((int1 - 1) * 12 + frame) + ".png", tileImages2, slot * 12 + frame, int4);
					}
				}
				if (int5 > 0) {
					bossImages[slot] = Image.createImage("/enemy/" + (301 + (int5 - 1)) + ".png");
				}
			}
			// The tens digit picks the offset: 1 or 3 gives 3, 2 or 4 gives 0. Below 3 the files
			// start at skill 43, otherwise at 69. eventId 25 reads 43-45, and eventId 31 reads
			// 72-74.
			if (eventId > 0) {
				switch (eventId / 10) {
				case 1:
					float1 = 3;
					break;
				case 2:
					float1 = 0;
					break;
				case 3:
					float1 = 3;
					break;
				case 4:
					float1 = 0;
					break;
				default:
					// the offset shares its variable with the frame count above
					float1 = NO;
					break;
				}
				for (int frame = 0; frame < 3; frame++) {
					if (eventId / 10 < 3) {
						battleImages[frame] = Image.createImage("/skill/" + (float1 + 43 + frame) + ".png");
					} else {
						battleImages[frame] = Image.createImage("/skill/" + (float1 + 69 + frame) + ".png");
					}
				}
			}
			// For each slot, 40 bytes at 1306+(type-1)*40 fill chrData[slot*40 .. slot*40+39],
			// each stored as the signed byte plus 28. A byte of -28 becomes 0, so chrData needs
			// enemySlotCount*40 entries.
			resourceStream = getClass().getResourceAsStream("/WineData.dat");
			dataStream = new DataInputStream(resourceStream);
			int int7 = 0;
			for (int slot = 0; slot < enemySlotCount; slot++) {
				int offset = 1306 + (enemySlotData[slot * 5] - 1) * 40;
				resourceStream.skip(offset);
				resourceStream.read(byte1, 0, 40);
				for (int i = 0; i < 40; i++) {
					chrData[slot * 40 + i] = byte1[i] + 128 - 100;
				}
				dataStream.reset();
			}
		} catch (Exception c) {
		}
	}

	/**
	 * Packs images for up to ten enemyGroup entries into enemyImages and overwrites each entry
	 * with its first index. Types 1-13 take four files from a fixed base, with types 10 and 11
	 * read from chr files. Type 14 takes enemy files 400-403, and type 15 or more takes the single
	 * file type+400. For example, groups {5, 0, 16} become {0, 0, 4}, with enemy files 96-99 in
	 * slots 0-3 and file 416 in slot 4.
	 */
	private void loadEnemyChrImages() {
		
		int NO = 0;
		int float1 = 0;
		int floatT = 0;
		enemyImages = new Image[20];
		try {
			for (int slot = 0; slot < 10; slot++) {
				int int7= 0;
				int imageMode = 0;
				int useChr = 0;
				// A type 0 entry loads nothing, stays 0 and does not advance NO.
				if (enemyGroup[slot] > 0) {
					if (enemyGroup[slot] < 14) {
						int int9 = NO;
						switch (enemyGroup[slot]) {
						case 1:
							int7= 144;
							imageMode = 2;
							loadWineData(3, 13, 0);
							break;
						case 2:
							int7= 144;
							imageMode = 2;
							loadWineData(1, 13, 0);
							break;
						case 3:
							break;
						case 4:
							break;
						case 5:
							int7= 96;
							break;
						case 6:
							break;
						case 7:
							int7= 108;
							break;
						case 8:
							int7= 84;
							break;
						case 9:
							int7= 60;
							break;
						case 10:
							useChr = 1;
							int7= 13;
							break;
						case 11:
							useChr = 1;
							int7= 1;
							break;
						case 12:
							int7= 168;
							break;
						case 13:
							int7= 180;
							break;
						}
						if (useChr == 0) {
							for (int i = 0; i < 4; i++) {
								loadImage("/enemy/" + (int7+ i) + ".png", enemyImages, NO + i, imageMode);
							}
						} else {
							for (int i = 0; i < 4; i++) {
								enemyImages[NO + i] = Image.createImage("/chr/" + (int7+ i) + ".png");
							}
						}
						// int9 was taken before NO advanced, so the entry holds the start of this
						// block.
						enemyGroup[slot] = int9;
						NO += 4;
					} else {
						if (enemyGroup[slot] < 15) {
							int int4 = NO;
							for (int i = 0; i < 4; i++) {
								// Subtraction binds before the shift, so the offset is
								// (type-14)*4, which is 0 for type 14.
								enemyImages[NO + i] = Image.createImage(
										"/enemy/" + (400 + (enemyGroup[slot] - 14 << 2) + i) + ".png");
							}
							enemyGroup[slot] = int4;
							NO += 4;
						} else {
							int int4 = NO;
							enemyImages[NO] = Image.createImage("/enemy/" + (enemyGroup[slot] + 400) + ".png");
							enemyGroup[slot] = int4;
							NO += 1;
						}
					}
				}
			}
		} catch (Exception c) {
		}
	}

	/**
	 * Kind 1 slots mark itemTable[id][7] as an item number, and other non-zero kinds mark extra
	 * index slotData[i][1], which must be below 10. loadAll 1 marks items 1-64 and every extra.
	 * Items keep their number as their index in iconImages4, and extras map to files 69-78. Index
	 * 0 of itemAvailable is never loaded.
	 */
	private void loadItemImages(int loadAll) {
		
		int[] extraAvailable = new int[10];

		itemAvailable = new int[65];
		iconImages4 = new Image[65];
		itemImages = new Image[10];
		iconImages3 = new Image[4];
		try {
			for (int i = 0; i < 5; i++) {
				if (slotData[i][0] != 0) {
					if (slotData[i][0] == 1) {
						int itemid = itemTable[slotData[i][1]][7];
						itemAvailable[itemid] = 1;
					} else {
						extraAvailable[slotData[i][1]] = 1;
					}
				}
			}
			if (loadAll == 1) {
				for (int i = 1; i < 65; i++) {
					itemAvailable[i] = 1;
				}
				for (int i = 0; i < 10; i++) {
					extraAvailable[i] = 1;
				}
			}
			for (int i = 0; i < 4; i++) {
				iconImages3[i] = Image.createImage("/item/" + (i + 65) + ".png");
			}
			for (int i = 0; i < 10; i++) {
				if (extraAvailable[i] != 0) {
					itemImages[i] = Image.createImage("/item/" + (i + 69) + ".png");
				}
			}
			for (int i = 1; i < 65; i++) {
				if (itemAvailable[i] != 0) {
					iconImages4[i] = Image.createImage("/item/" + i + ".png");
				}
			}
		} catch (Exception c) {
		}
	}

	/**
	 * Clears each array with the branch that matches its loader, so the flags and counts must be
	 * unchanged since loading.
	 */
	private void releasePhaseImages() {

		switch (prevScreenId) {
		case 1:
			releaseImageArray(logoImages);
			break;
		case 3:
			releaseImageArray(logoImages);
			releaseImageArray(iconImages2);
			break;
		case 4:
			releaseImageArray(iconImages2);
			releaseImageArray(digitImages);
			releaseImageArray(effectImages2);
			releaseImageArray(panelImages);
			break;
		case 23:
			releaseImageArray(tileImages);
			releaseImageArray(cardImages);
			hintImages = null;
			barImages = null;
			// Outside chrReleaseMode 1, attackFrames keeps all its frames for the next phase.
			if (chrReleaseMode == 1) {
				for (int i = 0; i < 4; i++) {
					attackFrames[i] = null;
				}
				if (cursorIndex == 0 && bonusFlag2 == 1) {
					bubbleImages = null;
					releaseChrImages();
					releaseSkillImages();
				}
			}
			iconImages = null;
			if (spriteCount > 0) {
				releaseImageArray(tileImages2);
				releaseImageArray(bossImages);
				releaseImageArray(battleImages);
			}
			if (enemyCount > 0) {
				releaseImageArray(enemyImages);
			}
			effectImages = null;
			digitImages = null;
			effectImages2 = null;
			badgeFrames = null;
			fontFrames = null;
			releaseItemImages();
			releaseImageArray(iconImages2);
			// The level's map, unit, enemy and catalog data go as well, so it must be rebuilt
			// before screen 23 runs again.
			mapLayers = null;
			triggers = null;
			links = null;
			enemySlotData = null;
			units = null;
			enemies = null;
			drops = null;
			candidates = null;
			catalogA = null;
			catalogB = null;
			catalogC = null;
			catalogD = null;
			bgIds = null;
			objIds = null;
			break;
		}
	}

	/**
	 * A null array, or one whose first slot is null, is returned untouched even if later slots
	 * hold images.
	 */
	private static void releaseImageArray(Image[] images) {
		if (images == null || images[0] == null) {
			return;
		}
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	/**
	 * Pairs with loadChrSkillImages, which fills the same slots 4-11.
	 */
	private void releaseChrImages() {
		for (int i = 4; i < 12; i++) {
			attackFrames[i] = null;
		}
	}

	/**
	 * Pairs with loadSkillImages, which writes slots 12-14; slot 15 is cleared too.
	 */
	private void releaseSkillImages() {
		for (int i = 12; i < 16; i++) {
			attackFrames[i] = null;
		}
	}

	private void releaseMenuImages() {
		releaseImageArray(iconImages2);
	}

	/**
	 * Covers the three arrays that loadItemImages allocates.
	 */
	private void releaseItemImages() {
		releaseImageArray(iconImages4);
		releaseImageArray(iconImages3);
		releaseImageArray(itemImages);
	}

}
