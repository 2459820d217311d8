/*
 * Paints one tabbed menu panel from this screen's fields. The panel is a 160 by 160 frame, centred
 * horizontally on anchor[0] and vertically on half of screenSize2[1], with a row of six tabs and a
 * page chosen by levelIndex. Every shape and number goes through drawing helpers inherited from
 * ScreenPainter. The values come from stats2, attributes, skillLevels, itemCounts, enemyCards,
 * slotData and itemTable, so these must be filled before painting. detailOpen, selectedRow,
 * subState, actionSub, col and spawnCount pick which box is highlighted, and animTick2 and
 * iconFrame drive the blinking.
 */
package game;
import javax.microedition.lcdui.Image;

final class GameScreen extends ScreenPainter implements Runnable {
	private Thread thread;
	private byte phase2;
	private Image[] attackFrames;
	private Image[] barImages;
	private Image[] hintImages;
	private Image[] uiImages;
	private Image[] portraitImages;
	private Image[] iconImages3;
	private Image[] uiImages2;
	private Image[] digitImages;
	private Image[] iconImages4;
	private int animTick2;
	private int nextScreen;
	private int aimed;
	/**
	 * Read as a flag: 0 draws the selected tab in its focused style, and 1 lets the row, slot and
	 * list highlights inside the page appear.
	 */
	private int detailOpen;
	/**
	 * Index of the selected tab, 0 to 5; it also picks the page drawn below the tabs.
	 */
	private int levelIndex;
	private int subState;
	private int selectedRow;
	private int actionSub;
	private int col;
	private int iconFrame;
	/**
	 * Picks which sub-page tab 3 shows: 0, 1, 2 or 3.
	 */
	private int spawnCount;
	private int screenId;
	private int[] screenSize2;
	private int[] anchor;
	int difficulty2;
	private int[] stats2;
	private int maxHp;
	private int maxMp;
	private int attackBonus;
	private int agility;
	private int[][] slotData;
	private int[][] enemyCards;
	private int[] itemCounts;
	private int animState;
	private int selectedIndex;
	private int[][] skillLevels;
	private int[][] itemTable;
	private int[][] attributes;

	// Draws the tabbed menu panel and the page of the selected tab.
	private void drawPanel3() {
		boolean passedTab = false;
		// Example: with a screen height of 208, top is 24 and the frame spans rows 24 to 184.
		int top = screenSize2[1] / 2 - 80;
		drawBox(anchor[0] - 80, top, 160, 160, 12246672, 12246672);
		drawBox(anchor[0] - 77, top + 22, 154, 136, 10010215, 16777184);
		// Below 140 pixels of height the tab strip is skipped, but the page body is still drawn.
		if (screenSize2[1] >= 140) {
			for (int i = 0; i < 6; i++) {
				// The selected tab is 54 pixels wide and the others are 18. With levelIndex 2, tab
				// 2 starts at offset 40 and ends at 94, so tab 3 must start at 60 + 36 = 96.
				if (i == levelIndex) {
					// detailOpen 0 means focus is on the tab strip, so the tab gets a different
					// fill and an extra line one pixel higher.
					if (detailOpen == 0) {
						drawBox(anchor[0] - 77 + i * 20, top + 3, 54, 21, 9748326, 15785215);
						fillRectAlpha(anchor[0] - 76 + i * 20, top + 3 + 19, 52, 1, 14853375);
					} else {
						drawBox(anchor[0] - 77 + i * 20, top + 3, 54, 21, 9748326, 16777184);
					}
					// This one-pixel line in the body's inner colour covers the tab's bottom edge,
					// so the tab opens into the body box below it.
					fillRectAlpha(anchor[0] - 76 + i * 20, top + 3 + 20, 52, 1, 16777184);
					// uiImages2[1] is a strip of 10-pixel tab icons indexed by x, and uiImages2[3]
					// holds 10-pixel-high tab captions indexed by y.
					drawClippedImage(uiImages2[1], anchor[0] - 77 + i * 20 + 2, top + 8, 10, 12, i * 10, 0);
					drawClippedImage(uiImages2[3], anchor[0] - 77 + i * 20 + 12, top + 9, 40, 10, 0, i * 10);
					passedTab = true;
				} else {
					// tabs after the selected one are shifted right by the wide selected tab
					drawBox(anchor[0] - 77 + i * 20 + (passedTab ? 36 : 0), top + 3, 18, 18, 9748326, 15066035);
					drawBox(anchor[0] - 76 + i * 20 + (passedTab ? 36 : 0), top + 4, 16, 16, 15066035, 16711647);
					drawClippedImage(uiImages2[1], anchor[0] - 77 + i * 20 + (passedTab ? 36 : 0) + 4, top + 6, 10, 12, i * 10, 0);
				}
			}

		}
		// On screens 20 and 21 only the frame and tabs are painted, with no page contents.
		if (screenId != 21 && screenId != 20) {
			// Scratch buffer that every splitDigits call below overwrites before its digits are
			// drawn.
			int[] digit = new int[10];
			switch (levelIndex) {
			case 0: // '\0'
				drawBox(anchor[0] - 73, top + 26, 33, 73, 15000501, 15987653);
				drawBox(anchor[0] - 37, top + 26, 110, 73, 15000501, 15987653);
				drawBox(anchor[0] - 73, top + 96 + 5, 147, 40, 12246672, 12246672);
				drawBox(anchor[0] + 1, top + 135 + 5, 73, 15, 12246672, 12246672);
				fillRectAlpha(anchor[0], top + 135, 74, 2, 12246672);
				// With aimed 0 a badge is added, taken from column difficulty2 * 20 of
				// uiImages2[9]; otherwise the figure is drawn 5 pixels lower with no badge.
				if (aimed == 0) {
					drawClippedImage(uiImages2[9], anchor[0] - 56 - 8 - 4, top + 61 + 15, 20, 10, difficulty2 * 20, 0);
					// attackFrames[1] holds three equal frames side by side; only the first third
					// is cut out and centred on anchor[0] - 56.
					drawClippedImage(attackFrames[1], anchor[0] - 56 - attackFrames[1].getWidth() / 3 / 2, top + 56 + 15
							- attackFrames[1].getHeight(), attackFrames[1].getWidth() / 3, attackFrames[1].getHeight(), 0, 0);
				} else {
					drawClippedImage(attackFrames[1], anchor[0] - 56 - attackFrames[1].getWidth() / 3 / 2, top + 56 + 20
							- attackFrames[1].getHeight(), attackFrames[1].getWidth() / 3, attackFrames[1].getHeight(), 0, 0);
				}
				// Six stat rows 12 pixels apart. Each row has a caption from row k of
				// uiImages2[5], a separator glyph and a number right-aligned to anchor[0] + 25.
				for (int k = 0; k < 6; k++) {
					drawClippedImage(uiImages2[5], anchor[0] - 27, top + 27 + k * 12, 20, 10, 0, k * 10);
					drawClippedImage(uiImages2[8], anchor[0] - 8, top + 32 + k * 12, 5, 5, 10, 0);
					int value;
					switch (k) {
					case 0: // '\0'
						value = stats2[0];
						break;

					case 1: // '\001'
						value = stats2[1];
						break;

					case 2: // '\002'
						// Only the remainder below 10000 of the bonus entry is added. Example:
						// stats2[9] = 40 and stats2[13] = 10012 give 52.
						value = stats2[9] + stats2[13] % 10000;
						break;

					case 3: // '\003'
						value = stats2[10] + stats2[16] % 10000 + stats2[17] % 10000;
						break;

					case 4: // '\004'
						value = stats2[2];
						break;

					case 5: // '\005'
						value = stats2[3];
						break;

					default:
						value = 0;
						break;
					}
					int count = splitDigits(digit, value);
					for (int d = 0; d < count; d++) {
						// Digit d is drawn 4 pixels left of digit d - 1, so digit[0] sits
						// rightmost. Each glyph is 3 pixels wide, taken from column digit * 3 of
						// digitImages[2].
						drawClippedImage(digitImages[2], anchor[0] + 25 - (d << 2), top + 28 + k * 12, 3, 5, digit[d] * 3, 0);
					}

					// Rows 1, 2, 4 and 5 show a second number after a separator, right-aligned to
					// anchor[0] + 64; rows 0 and 3 show only one.
					if (k != 0 && k != 3) {
						switch (k) {
						case 1: // '\001'
							value = attackBonus;
							break;

						case 2: // '\002'
							// Unlike the first value of this row, stats2[12] is added whole, with
							// no modulo.
							value = stats2[9] + stats2[12];
							break;

						case 4: // '\004'
							value = maxHp;
							break;

						case 5: // '\005'
							value = maxMp;
							break;

						default:
							value = 0;
							break;
						}
						drawClippedImage(uiImages2[8], anchor[0] + 30, top + 28 + k * 12, 5, 5, 0, 0);
						int extraCount = splitDigits(digit, value);
						for (int d = 0; d < extraCount; d++) {
							drawClippedImage(digitImages[2], anchor[0] + 64 - (d << 2), top + 28 + k * 12, 3, 5, digit[d] * 3, 0);
						}

					}
				}

				// The four boxes form a 2 by 2 grid. l 0 and 1 go in the top row; l 2 and 3 go in
				// the bottom row with column l - 2. Example: l = 3 gives i = 1 and j = 1, a box at
				// anchor[0] + 4, top + 122.
				for (int l = 0; l < 4; l++) {
					int i = l % 4 > 1 ? l - 2 : l % 4;
					int j;
					if (l % 4 > 1) {
						j = 1;
					} else {
						j = 0;
					}
					// Only the focused box's marker animates, through iconFrame stepping in
					// 7-pixel columns; the other boxes use the fixed column 14.
					if (l == selectedRow && detailOpen == 1) {
						drawBox(anchor[0] - 70 + i * 74, top + 98 + j * 19 + 5, 66, 17, 14853375, 15785215);
						drawClippedImage(uiImages2[7], anchor[0] - 15 + i * 74, top + 103 + j * 19 + 5, 7, 7, 7 * iconFrame, 0);
					} else {
						drawBox(anchor[0] - 70 + i * 74, top + 98 + j * 19 + 5, 66, 17, 14934965, 15987653);
						drawClippedImage(uiImages2[7], anchor[0] - 15 + i * 74, top + 103 + j * 19 + 5, 7, 7, 14, 0);
					}
					drawClippedImage(uiImages2[6], anchor[0] - 68 + i * 74, top + 102 + j * 19 + 5, 20, 10, 0, l * 10);
					drawClippedImage(uiImages2[8], anchor[0] - 68 + 22 + i * 74, top + 105 + j * 19 + 5, 5, 5, 10, 0);
					int value = 0;
					switch (l) {
					case 0: // '\0'
						// Each level in attributes[l][1] and attributes[4][1] adds 5 percent of
						// the base, truncated per term. Example: base 60, levels 2 and 1: 60 + 6 +
						// 3 = 69.
						value = stats2[l + 4] + stats2[l + 4] * attributes[0][1] * 5 / 100 + stats2[l + 4] * attributes[4][1] * 5 / 100;
						break;

					case 1: // '\001'
						// Entry 1 also adds the part of stats2[15] below 10000, unscaled by the
						// percentages.
						value = stats2[l + 4] + stats2[l + 4] * attributes[1][1] * 5 / 100 + stats2[l + 4] * attributes[4][1] * 5 / 100 + stats2[15] % 10000;
						break;

					case 2: // '\002'
						value = stats2[l + 4] + stats2[l + 4] * attributes[2][1] * 5 / 100 + stats2[l + 4] * attributes[4][1] * 5 / 100;
						break;

					case 3: // '\003'
						value = stats2[l + 4] + stats2[l + 4] * attributes[3][1] * 5 / 100 + stats2[l + 4] * attributes[4][1] * 5 / 100;
						break;

					case 4: // '\004'
					default:
						value = 0;
						break;
					}
					int count = splitDigits(digit, value);
					for (int d = 0; d < count; d++) {
						drawClippedImage(digitImages[2], anchor[0] - 27 + i * 74 - (d << 2), top + 104 + j * 19 + 5, 3, 5, digit[d] * 3, 0);
					}

				}

				// agility is drawn as a fifth value in the bottom-right. Its caption is the fifth
				// 10-pixel row (y 40) of the same strip that labels the grid.
				drawClippedImage(uiImages2[6], anchor[0] + 6, top + 87 + 27 + 25 + 5 - 2, 20, 10, 0, 40);
				drawClippedImage(uiImages2[8], anchor[0] + 28, top + 87 + 29 + 25 + 5 - 2, 5, 5, 10, 0);
				int agilityValue = agility;
				int agilityCount = splitDigits(digit, agilityValue);
				for (int d = 0; d < agilityCount; d++) {
					drawClippedImage(digitImages[2], anchor[0] + 48 - (d << 2), top + 87 + 29 + 25 + 5 - 2, 3, 5, digit[d] * 3, 0);
				}
				break;

			case 1: // '\001'
				// key numbers shown on the quick-use slots
				int[] keyLabels = {1, 3, 7, 9, 0};
				drawBox(anchor[0] - 74, top + 26, 39, 14, 12246672, 12246672);
				drawBox(anchor[0] - 74, top + 38, 148, 52, 12246672, 12246672);
				drawBox(anchor[0] - 73, top + 27, 37, 12, 14934965, 15987653);
				drawClippedImage(uiImages2[12], anchor[0] - 71, top + 28, 30, 10, 0, 0);
				drawClippedImage(attackFrames[1], anchor[0] - attackFrames[1].getWidth() / 6, top + 64 - attackFrames[1].getHeight() / 2, attackFrames[1].getWidth() / 3, attackFrames[1].getHeight(), 0, 0);
				// Eight equipment slots: indices 0, 3, 1, 2 on the left and 4 to 7 on the right.
				// Each column pair sits in two rows 25 pixels apart, around the central figure.
				for (int slot = 0; slot < 8; slot++) {
					int index = slot;
					int x = 0;
					int y = top + 40;
					String label = "";
					if (index == 0) {
						x = anchor[0] - 64;
						label = "\u6b66\u5668";
					} else if (index == 3) {
						x = anchor[0] - 40;
						label = "\u5934\u76d4";
					} else if (index == 1) {
						x = anchor[0] - 70;
						y += 25;
						label = "\u76d4\u7532";
					} else if (index == 2) {
						x = anchor[0] - 48;
						y += 25;
						label = "\u978b";
					} else if (index == 4) {
						x = anchor[0] + 16;
						label = "\u9879\u94fe";
					} else if (index == 5) {
						x = anchor[0] + 40;
						label = "\u6212\u6307";
					} else if (index == 6) {
						x = anchor[0] + 24;
						y += 25;
						label = "\u624b\u956f";
					} else if (index == 7) {
						x = anchor[0] + 48;
						y += 25;
						label = "\u8170\u5e26";
					}
					drawImage(uiImages2[13], x, y);
					// The cursor is in the equipment grid only when subState is 0, and selectedRow
					// then names the slot. The caption box is drawn at alpha 180, and alpha is set
					// back to 255 so the rest of the panel stays opaque.
					if (detailOpen == 1 && subState == 0 && selectedRow == index) {
						drawImage(uiImages2[14], x, y);
						setAlpha(180);
						drawBox(anchor[0] - 20, top + 68, 40, font.getHeight(), 12972275, 11919587);
						setAlpha(255);
						drawString(label, anchor[0], top + 69, 5977069, 1);
					}
					// A nonzero enemyCards[index][0] marks a filled slot. Entry [1] picks an
					// itemTable row, whose column 7 indexes iconImages4. Empty slots show a
					// placeholder from column 12 * slot of uiImages2[21].
					if (enemyCards[index][0] != 0) {
						Image icon = iconImages4[itemTable[enemyCards[index][1]][7]];
						drawImage(icon, x + 2, y + 3);
					} else {
						drawClippedImage(uiImages2[21], x + 5, y + 6, 12, 12, 12 * slot, 0);
					}
				}

				drawBox(anchor[0] - 74, top + 93, 39, 14, 12246672, 12246672);
				drawBox(anchor[0] - 74, top + 105, 148, 32, 12246672, 12246672);
				drawBox(anchor[0] - 73, top + 94, 37, 12, 14934965, 15987653);
				drawClippedImage(uiImages2[12], anchor[0] - 71, top + 95, 30, 10, 0, 10);
				// Five quick-use slots 27 pixels apart. subState 1 moves the cursor here, and
				// actionSub names the slot.
				for (int slot = 0; slot < 5; slot++) {
					drawImage(uiImages2[13], anchor[0] - 66 + slot * 27, top + 110);
					if (slot == actionSub && subState == 1 && detailOpen == 1) {
						drawImage(uiImages2[14], anchor[0] - 66 + slot * 27, top + 110);
					}
					if (slotData[slot][0] != 0) {
						Image image;
						// Kind 7 uses entry [1] directly as a portraitImages index; every other
						// nonzero kind goes through itemTable column 7, as the equipment slots do.
						if (slotData[slot][0] == 7) {
							image = portraitImages[slotData[slot][1]];
						} else {
							image = iconImages4[itemTable[slotData[slot][1]][7]];
						}
						drawImage(image, anchor[0] - 64 + slot * 27, top + 113);
					}
					// Each slot's key number is a 5-pixel glyph at column keyLabels[slot] * 5 of
					// digitImages[1]; for example, slot 2 shows 7.
					drawClippedImage(digitImages[1], anchor[0] - 64 + slot * 27, top + 112, 5, 7, keyLabels[slot] * 5, 0);
				}

				drawBox(anchor[0] - 74, top + 140, 148, 14, 15722429, 15987653);
				drawClippedImage(uiImages2[12], anchor[0] - 71, top + 142, 30, 10, 0, 40);
				// stats2[11] is printed right-aligned to anchor[0] + 68 on the bottom strip.
				int bottomValue = stats2[11];
				int bottomCount = splitDigits(digit, bottomValue);
				for (int d = 0; d < bottomCount; d++) {
					drawClippedImage(digitImages[2], anchor[0] + 68 - (d << 2), top + 145, 3, 5, digit[d] * 3, 0);
				}

				break;

			case 2: // '\002'
				// Tab 2 is painted by drawScreen, given x 0 and this panel's top.
				drawScreen(0, top);
				break;

			case 3: // '\003'
				// Sub-pages of tab 3: 0 is a three-option menu, 1 has four rows with bars, 2 is a
				// scrolling list showing four entries and 3 is one showing five.
				if (spawnCount == 0) {
					drawBox(anchor[0] - 44, top + 46, 88, 88, 12246672, 12246672);
					fillRectAlpha(anchor[0] - 42, top + 48, 2, 2, 16777184);
					fillRectAlpha(anchor[0] + 40, top + 48, 2, 2, 16777184);
					fillRectAlpha(anchor[0] - 42, top + 119 + 11, 2, 2, 16777184);
					fillRectAlpha(anchor[0] + 40, top + 119 + 11, 2, 2, 16777184);
					for (int option = 0; option < 3; option++) {
						if (option == selectedRow && detailOpen == 1) {
							// The highlight switches to its alternate colours on every fifth tick
							// of animTick2, while the side arrows swap between two 15-pixel frames
							// on every tick.
							if (animTick2 % 5 == 0) {
								drawBox(anchor[0] - 27, top + 57 + option * 24, 54, 18, 14853375, 15785215);
							} else {
								drawBox(anchor[0] - 27, top + 57 + option * 24, 54, 18, 16770560, 16777100);
							}
							drawClippedImage(uiImages2[0], anchor[0] - 27 - 15, top + 58 + option * 24, 15, 15, (animTick2 % 2) * 15, 0);
							drawClippedImage(uiImages2[0], anchor[0] + 27, top + 58 + option * 24, 15, 15, (animTick2 % 2) * 15, 0);
						} else {
							drawBox(anchor[0] - 27, top + 57 + option * 24, 54, 18, 13891751, 13167773);
						}
						drawClippedImage(uiImages2[11], anchor[0] - 21, top + 61 + option * 24, 41, 10, 0, option * 10);
					}

				} else if (spawnCount == 1) {
					fillRectAlpha(anchor[0] - 76, top + 23, 152, 134, 16777199);
					for (int row = 0; row < 4; row++) {
						drawBox(anchor[0] - 56 - 16, top + 20 + row * (7 + 18 + 4) - 1 + 9, 24, 26, 12246672, 12246672);
						drawBox(anchor[0] - 56 - 16 + 2, top + 20 + row * (7 + 18 + 4) + 16 + 11, 117, 7, 12246672, 12246672);
						drawBox(anchor[0] - 33 - 16 + 2, top + row * (7 + 18 + 4) + 37 + 11, 88, 5, 15987653, 16775118);
						if (skillLevels[row][2] > 0) {
							// Bar width is progress over maximum, scaled to 86 pixels; 30 of 120
							// gives 21. The guard above avoids dividing by a zero maximum.
							int barWidth = skillLevels[row][1] * 86 / skillLevels[row][2];
							fillRectAlpha(anchor[0] - 32 - 16 + 2, top + row * 29 + 38 + 11, barWidth, 3, 16723427);
						}
						drawBox(anchor[0] - 26 - 7 + 71 + 17 - 16 + 6, top + 20 + row * (7 + 19 + 3) + 17 + 9 - 13, 28, 21, 12443548, 13891751);
						drawBox(anchor[0] - 26 - 7 + 71 + 17 - 16 + 8, top + 20 + row * (7 + 19 + 3) + 17 + 9 - 13 + 10, 24, 1, 12443548, 13891751);
						drawClippedImage(uiImages2[5], anchor[0] - 26 + 71 + 18 - 16 + 3, top + 20 + row * (7 + 19 + 3) + 17 + 9 - 11, 20, 10, 0, 100);
						// skillLevels[row][0] is drawn as a single glyph, followed by a separator
						// and the fixed glyph at column 18, which is digit 6 of the strip.
						drawClippedImage(digitImages[2], anchor[0] - 26 + 71 + 18 - 16 + 6, top + 20 + row * (7 + 19 + 3) + 17 + 9, 3, 5, 3 * skillLevels[row][0], 0);
						drawClippedImage(uiImages2[8], anchor[0] - 26 + 71 + 18 + 4 - 16 + 6, top + 20 + row * (7 + 19 + 3) + 17 + 9, 5, 5, 0, 0);
						drawClippedImage(digitImages[2], anchor[0] - 26 + 71 + 18 + 10 - 16 + 6, top + 20 + row * (7 + 19 + 3) + 17 + 9, 3, 5, 18, 0);
						String label;
						if (row == 0) {
							label = "\u8d64\u706b\u8840\u529f";
						} else if (row == 1) {
							label = "\u706b\u4e4b\u7cbe\u7075";
						} else if (row == 2) {
							label = "\u6c34\u4e4b\u7cbe\u7075";
						} else {
							label = "\u98ce\u4e4b\u7cbe\u7075";
						}
						if (row == actionSub && detailOpen == 1) {
							if (animTick2 % 5 == 0) {
								drawBox(anchor[0] - 26 - 7 - 16 + 2, top + 20 + row * (7 + 19 + 3) + 8, 91, 19, 14853375, 15785215);
							} else {
								drawBox(anchor[0] - 26 - 7 - 16 + 2, top + 20 + row * (7 + 19 + 3) + 8, 91, 19, 16770560, 16777100);
							}
						} else {
							drawBox(anchor[0] - 26 - 7 - 16 + 2, top + 20 + row * (7 + 19 + 3) + 8, 91, 19, 12246672, 15987653);
						}
						// Row selectedIndex gets the uiImages2[14] frame, and every other row gets
						// uiImages2[13].
						if (row == selectedIndex) {
							drawImage(uiImages2[14], anchor[0] - 55 - 16, top + 20 + row * (7 + 19 + 3) + 9);
						} else {
							drawImage(uiImages2[13], anchor[0] - 55 - 16, top + 20 + row * (7 + 19 + 3) + 9);
						}
						drawImage(iconImages3[row], anchor[0] - 55 + 2 - 16, top + 22 + row * (7 + 19 + 3) + 9 + 1);
						// A row whose maximum is 0 gets the uiImages[9] overlay on its icon and
						// its caption in the other text colour.
						if (skillLevels[row][2] > 0) {
							drawString(label, anchor[0] + 9 - 16 + 2, top + 22 + row * (7 + 19 + 3) + 9 - 3, 8479307, 1);
						} else {
							drawImage(uiImages[9], anchor[0] - 55 + 2 - 15, top + 22 + row * (7 + 19 + 3) + 9 + 1);
							drawString(label, anchor[0] + 9 - 16 + 2, top + 22 + row * (7 + 19 + 3) + 9 - 3, 11908485, 1);
						}
					}

				} else if (spawnCount == 2) {
					fillRectAlpha(anchor[0] - 76, top + 23, 152, 134, 16777199);
					drawBox(anchor[0] - 73, top + 27, 146, 116, 12246672, 12246672);
					for (int row = 0; row < 4; row++) {
						// row + actionSub - col is the list index shown in this row. It equals
						// actionSub exactly when row == col, so col is the cursor's visible row.
						// Example: actionSub 6 and col 2 show entries 4 to 7, with row 2
						// highlighted. itemCounts and portraitImages must reach index actionSub -
						// col + 3.
						if (row + actionSub - col == actionSub) {
							if (animTick2 % 5 == 0) {
								drawBox(anchor[0] - 51, top + 31 + row * (15 + 13), 115, 24, 14853375, 15785215);
							} else {
								drawBox(anchor[0] - 51, top + 31 + row * (15 + 13), 115, 24, 16770560, 16777100);
							}
							drawImage(uiImages2[14], anchor[0] - 72, top + 31 + row * (15 + 13));
						} else {
							drawBox(anchor[0] - 51, top + 31 + row * (15 + 13), 115, 24, 9879143, 15987653);
							drawImage(uiImages2[13], anchor[0] - 72, top + 31 + row * (15 + 13));
						}
						drawImage(portraitImages[row + actionSub - col], anchor[0] - 70, top + 31 + 3 + row * (15 + 13));
						drawBox(anchor[0] - 48, top + 37 + row * (15 + 13), 34, 11, 9879143, 15987653);
						// Six pips per entry; pip p is filled while itemCounts exceeds p, so
						// counts 0 to 6 are shown.
						for (int pip = 0; pip < 6; pip++) {
							if (itemCounts[row + actionSub - col] > pip) {
								drawClippedImage(uiImages2[16], anchor[0] - 46 + pip * (7 - 2), top + 37 + 2 + row * (15 + 13), 5, 7, 0, 0);
							} else {
								drawClippedImage(uiImages2[16], anchor[0] - 46 + pip * (7 - 2), top + 37 + 2 + row * (15 + 13), 5, 7, 5, 0);
							}
						}
						String label;
						if (row + actionSub - col == 0) {
							label = "\u6708\u534e\u5a18\u5a18";
						} else if (row + actionSub - col == 1) {
							label = "\u5929\u9a6c\u4e4b\u5fc3";
						} else if (row + actionSub - col == 2) {
							label = "\u5929\u9a6c\u4e4b\u97f3";
						} else if (row + actionSub - col == 3) {
							label = "\u62a4\u8eab\u5f3a\u6c14";
						} else if (row + actionSub - col == 4) {
							label = "\u70c8\u706b\u638c";
						} else if (row + actionSub - col == 5) {
							label = "\u70c8\u706b\u7403";
						} else if (row + actionSub - col == 6) {
							label = "\u6c34\u6c14\u672f";
						} else if (row + actionSub - col == 7) {
							label = "\u51b0\u7070\u5c18";
						} else if (row + actionSub - col == 8) {
							label = "\u9739\u96f3\u706b";
						} else {
							label = "\u9b54\u98ce";
						}
						// An entry with a count of 0 gets the uiImages[9] overlay and the other
						// text colour.
						if (itemCounts[row + actionSub - col] == 0) {
							drawImage(uiImages[9], anchor[0] - 69, top + 34 + row * (15 + 13));
							drawString(label, anchor[0] - 12 - 5 + 2, top + 36 - 3 + 1 + row * (15 + 13), 11908485, 0);
						} else {
							drawString(label, anchor[0] - 12 - 5 + 2, top + 36 - 3 + 1 + row * (15 + 13), 8479307, 0);
						}
					}

					drawClippedImage(uiImages2[15], anchor[0] + 66, top + 29, 5, 3, 0, 0);
					drawBox(anchor[0] + 66, top + 33, 5, 103, 8102476, 9879143);
					// The scrollbar thumb moves 8 pixels per actionSub step. At actionSub 9 it
					// spans top + 106 to top + 135, inside a track that ends at top + 136.
					drawBox(anchor[0] + 67, top + 34 + (actionSub << 3), 3, 29, 14474404, 15790263);
					drawClippedImage(uiImages2[15], anchor[0] + 66, top + 137, 5, 3, 0, 2);
				} else if (spawnCount == 3) {
					fillRectAlpha(anchor[0] - 76, top + 23, 152, 134, 16777199);
					drawBox(anchor[0] - 73, top + 27, 146, 116, 12246672, 12246672);
					// Same window arithmetic as the previous sub-page, but with five rows 22
					// pixels apart and captions for indices 0 to 14.
					for (int row = 0; row < 5; row++) {
						if (row + actionSub - col == actionSub) {
							if (animTick2 % 5 == 0) {
								drawBox(anchor[0] - 57, top + 29 + row * 22, 119, 21, 14853375, 15785215);
							} else {
								drawBox(anchor[0] - 57, top + 29 + row * 22, 119, 21, 16770560, 16777100);
							}
							drawClippedImage(uiImages2[0], anchor[0] - 57 - 15, top + 30 + row * 22, 15, 15, (animTick2 % 2) * 15, 0);
						} else {
							// Unselected rows start further left, at -65, because only the
							// selected row draws its arrow in that space, at -72.
							drawBox(anchor[0] - 65, top + 29 + row * 22, 127, 21, 9879143, 15987653);
						}
						drawBox(anchor[0] + 37, top + 33 + row * 22, 21, 11, 9879143, 12246672);
						for (int pip = 0; pip < 3; pip++) {
							// Up to three pips show attributes[index][1], the same level that adds
							// 5 percent per step to the grid values on tab 0.
							if (attributes[row + actionSub - col][1] > pip) {
								drawClippedImage(uiImages2[16], anchor[0] + 39 + pip * (7 - 1), top + 33 + 2 + row * 22, 5, 7, 0, 0);
							} else {
								drawClippedImage(uiImages2[16], anchor[0] + 39 + pip * (7 - 1), top + 33 + 2 + row * 22, 5, 7, 5, 0);
							}
						}

						// An attribute whose entry [0] is 0 is drawn in the other text colour.
						int color = attributes[row + actionSub - col][0] == 0 ? 11908485 : 8479307;
						String label;
						if (row + actionSub - col == 0) {
							label = "\u718a\u7684\u529b\u91cf";
						} else if (row + actionSub - col == 1) {
							label = "\u8c79\u7684\u901f\u5ea6";
						} else if (row + actionSub - col == 2) {
							label = "\u4f53\u529b\u5145\u6c9b";
						} else if (row + actionSub - col == 3) {
							label = "\u5355\u7eaf\u7684\u5fc3";
						} else if (row + actionSub - col == 4) {
							label = "\u795e\u4e4b\u795d\u798f";
						} else if (row + actionSub - col == 5) {
							label = "\u81f4\u547d\u5f31\u70b9";
						} else if (row + actionSub - col == 6) {
							label = "\u9632\u5fa1\u6280\u80fd";
						} else if (row + actionSub - col == 7) {
							label = "\u8fbd\u9614\u89c6\u91ce";
						} else if (row + actionSub - col == 8) {
							label = "\u6297\u6bd2\u672f";
						} else if (row + actionSub - col == 9) {
							label = "\u51b6\u70bc\u672f";
						} else if (row + actionSub - col == 10) {
							label = "\u5236\u4f5c\u672f";
						} else if (row + actionSub - col == 11) {
							label = "\u5f3a\u5316\u672f";
						} else if (row + actionSub - col == 12) {
							label = "\u706b\u4e4b\u529b";
						} else if (row + actionSub - col == 13) {
							label = "\u6c34\u4e4b\u529b";
						} else {
							label = "\u98ce\u4e4b\u529b";
						}
						// The caption of the selected row is moved 8 pixels right.
						if (row + actionSub - col == actionSub) {
							drawString(label, anchor[0] - 50 + 8 - 5 + 2, top + 32 - 3 + 1 + row * 22, color, 0);
						} else {
							drawString(label, anchor[0] - 50 - 5 + 2, top + 32 - 3 + 1 + row * 22, color, 0);
						}
					}

					drawClippedImage(uiImages2[15], anchor[0] + 66, top + 29, 5, 3, 0, 0);
					drawBox(anchor[0] + 66, top + 33, 5, 103, 8102476, 9879143);
					// Here the thumb moves 5 pixels per step and is 32 high. Index 14 puts it at
					// top + 104 to top + 136, the end of the track.
					drawBox(anchor[0] + 67, top + 34 + actionSub * 5, 3, 32, 14474404, 15790263);
					drawClippedImage(uiImages2[15], anchor[0] + 66, top + 137, 5, 3, 0, 2);
				}
				drawClippedImage(uiImages2[6], anchor[0] + 33, top + 144, 20, 10, 0, 40);
				drawClippedImage(uiImages2[8], anchor[0] + 55, top + 146, 5, 5, 10, 0);
				// animState is printed in the bottom-right on every tab-3 sub-page, after the
				// caption at row 40 of uiImages2[6].
				int pointCount = splitDigits(digit, animState);
				for (int d = 0; d < pointCount; d++) {
					drawClippedImage(digitImages[2], anchor[0] + 65 - (d << 2), top + 146, 3, 5, digit[d] * 3, 0);
				}

				// Every sub-page except the three-option menu also draws the second row of
				// uiImages2[10] at the bottom-left.
				if (spawnCount != 0) {
					drawClippedImage(uiImages2[10], anchor[0] - 73, top + 145, 30, 10, 0, 10);
				}
				break;

			case 4: // '\004'
				// Tabs 4 and 5 are painted by drawTaskPanel and drawSlotPanel, which get only the
				// panel's top; any levelIndex outside 0 to 5 leaves the body empty.
				drawTaskPanel(top);
				break;

			case 5: // '\005'
				drawSlotPanel(top);
				break;
			}
		}
	}
}
