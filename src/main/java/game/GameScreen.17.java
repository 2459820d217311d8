/*
 * Draws the intro animation and the menu-type screens of the game onto a shared graphics context,
 * one frame per call, using image arrays loaded elsewhere and helpers inherited from
 * ScreenPainter. drawIntro runs a two-page animation driven by pageState, panelOffset and
 * stepCounter. It then fades to white, releases its images, switches screenId to 3 and calls
 * loadPhaseImages. drawMenu dispatches on screenId to paint row lists, text pages, a settings
 * panel, a digit table read from a byte record, and choice or confirmation texts over a dimmed
 * backdrop, with drawPanel supplying the common frame. Both drawing methods share fadeLevel,
 * fading, cooldown and frameTick2, so the order in which callers change these fields decides which
 * fade runs.
 */
package game;
import javax.microedition.lcdui.Image;

final class GameScreen extends ScreenPainter implements Runnable
{
    private Thread thread;
    public SoundPlayer sound;
    private byte phase2;
    private Image[] bossImages;
    private Image[] iconImages2;
    private Image[] effectImages2;
    private Image[] uiImages2;
    private Image[] digitImages;
    private Image[] iconImages4;
    private int frameTick;
    private int prevScreenId2;
    private int extraState;
    private int chapter;
    private int frameTick2;
    private int panelOffset;
    private int actionType;
    private int facing;
    private int active;
    /**
     * Value 4 marks the intro fade-out as running; on the settings screen it is the selected row,
     * and on screen 50 it picks the prompt verb.
     */
    private int cooldown;
    private String[] messages;
    private int scrollOffset;
    private int lineCount;
    private int pageState;
    private int selectedRow;
    private int actionSub;
    private int col;
    /**
     * Overlay strength from 0 to 255 shared by the intro and menu fades; each fade clamps it to
     * 255 when it overshoots.
     */
    private int fadeLevel;
    /**
     * Set to 1 while an overlay fade is being painted and cleared to 0 when that fade ends.
     */
    private int fading;
    private int screenId;
    private int prevScreenId;
    /** [0] = screen width, [1] = screen height. */
    private int[] screenSize2;
    /**
     * Reference point that intro and menu coordinates are offset from; [0] is x and [1] is y.
     */
    private int[] anchor;
    private int flagA;
    private int animationBlock;
    private int count;
    private int flagC;
    private int stepCounter;
    private int alphaIntro;

	/**
	 * Paints one intro frame and advances its state, so it must be called once per frame because
	 * every timing below counts calls. Page 0 grows three diagonal sprite strokes one after
	 * another, fades in a second image, then fades to white; page 1 reveals a banner image in
	 * widening clip slices and finally hands over to screen 3.
	 */
	private void drawIntro()
	{
		int frame = 0;
		fillRectAlpha(0, 0, screenSize2[0], screenSize2[1], 16777215);
		// The current stroke (panelOffset 0 to 2) uses stepCounter as its length unit and finished
		// strokes use 2. stepCounter climbs 0, 1 and on reaching 2 advances panelOffset, so the
		// first stroke shows 0, 5, then 10 sprites over three frames, and the second shows 0, 4,
		// 8.
		if (pageState == 0) {
			if (panelOffset == 0) {
				selectedRow = stepCounter;
			} else {
				selectedRow = 2;
			}

			if (panelOffset == 1) {
				actionSub = stepCounter;
			} else {
				actionSub = 2;
			}
			if (panelOffset == 2) {
				col = stepCounter;
			} else {
				col = 2;
			}

			for (int i = 0; i < selectedRow * 5; ++i) {
				drawImage(effectImages2[0], anchor[0] - 95 + i * 11, anchor[1] - 15 - (i << 2));
			}

			if (panelOffset > 0) {
				for (int i = 0; i < actionSub << 2; ++i) {
					drawImage(effectImages2[0], anchor[0] + 4 - i * 6, anchor[1] - 51 + (i << 3));
				}
			}

			if (panelOffset > 1) {
				for (int i = 0; i < col * 5; ++i) {
					drawImage(effectImages2[0], anchor[0] - 38 + i * 11, anchor[1] + 5 - (i << 2));
				}
			}

			// Once panelOffset reaches 3 the counters stop and image [2] is shown below the
			// strokes.
			if (panelOffset < 3) {
				++stepCounter;
				if (stepCounter > 1) {
					++panelOffset;
					if (panelOffset == 2) {
						// Starting at 250 and dropping 50 per frame, image [1] is drawn at alpha
						// 5, 55, 105, 155 and 205, then fully opaque after five frames.
						alphaIntro = 250;
					}

					stepCounter = 0;
				}
			} else if (panelOffset == 3) {
				drawImage(effectImages2[2], anchor[0] - 50, anchor[1] + 45);
			}

			if (panelOffset > 1) {
				setAlpha(255 - alphaIntro);
				drawImage(effectImages2[1], anchor[0] - 25, anchor[1] - 26);
				setAlpha(255);
				if (alphaIntro > 0) {
					alphaIntro -= 50;
				}

				// Sets fading and cooldown on every frame after the fade-in, which starts the
				// white fade-out below.
				if (alphaIntro <= 0) {
					alphaIntro = 0;
					fading = 1;
					cooldown = 4;
				}
			}

			// fadeLevel rises by 20 per frame; page 1 begins only after it passes 255, and it is
			// then pinned to 255.
			if (cooldown == 4) {
				if (fadeLevel < 255) {
					fadeLevel += 20;
				}

				if (fadeLevel > 255) {
					pageState = 1;
					panelOffset = 0;
					fading = 1;
					fadeLevel = 255;
				}
			}

			if (cooldown == 4 && fading == 1) {
				setAlpha(fadeLevel);
				fillRectAlpha(0, 0, screenSize2[0], screenSize2[1], 16777215);
				setAlpha(255);
			}

			// Clears the fade flags in the same call that switched pages, so page 1 starts without
			// an overlay and its fade checks stay idle until panelOffset reaches 17.
			if (pageState == 1) {
				cooldown = 0;
				fading = 0;
			}
		} else if (pageState == 1) {
			int[] widths = new int[] { 22, 44, 62, 86 };
			graphics2.setColor(16777215);
			graphics2.fillRect(0, 0, screenSize2[0], screenSize2[1]);
			graphics2.setColor(0);
			graphics2.setClip(0, (screenSize2[1] - effectImages2[3].getHeight()) / 2, screenSize2[0], 29);
			graphics2.drawImage(effectImages2[3], screenSize2[0] / 2, screenSize2[1] / 2, 3);
			graphics2.setClip(0, 0, screenSize2[0], screenSize2[1]);
			// Here panelOffset counts frames. Values 0 and 1 show only the top band, 2 to 5 reveal
			// the rest from the image's left edge with widths 22, 44, 62 and 86, and 6 onward show
			// the whole image. widths is indexed by panelOffset - 2, so only cases 2 to 5 may use
			// it.
			switch (panelOffset) {
				case 0:
				case 1:
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					graphics2.setClip((screenSize2[0] - effectImages2[3].getWidth()) / 2,
							(screenSize2[1] - effectImages2[3].getHeight()) / 2 + 29, widths[panelOffset - 2],
							effectImages2[3].getHeight() - 29);
					graphics2.drawImage(effectImages2[3], screenSize2[0] / 2, screenSize2[1] / 2, 3);
					graphics2.setClip(0, 0, screenSize2[0], screenSize2[1]);
					break;
				case 6:
				case 7:
					graphics2.drawImage(effectImages2[3], screenSize2[0] / 2, screenSize2[1] / 2, 3);
					break;
				default:
					graphics2.drawImage(effectImages2[3], screenSize2[0] / 2, screenSize2[1] / 2, 3);
					break;
			}

			// Runs before panelOffset is incremented, so the fade starts the frame after
			// panelOffset reaches 17. From 0 it climbs 51, 102, 153, 204, 255, and at 255 the
			// images are released and screen 3 takes over with fading still 1.
			if (cooldown == 4) {
				if (fadeLevel < 255) {
					fadeLevel += 51;
				}

				if (fadeLevel >= 255) {
					releaseImageArray(effectImages2);
					fadeLevel = 255;
					selectedRow = 0;
					fading = 1;
					screenId = 3;
					prevScreenId = 3;
					frameTick2 = 0;
					loadPhaseImages();
				}
			}

			if (cooldown == 4 && fading == 1) {
				setAlpha(fadeLevel);
				fillRectAlpha(0, 0, screenSize2[0], screenSize2[1], 16777215);
				setAlpha(255);
			}

			// At 17 fadeLevel is reset to 0, so the white overlay starts transparent.
			++panelOffset;
			if (panelOffset == 17) {
				fadeLevel = 0;
				cooldown = 4;
				fading = 1;
			}
		}

		// The switch to screen 3 zeroes frameTick2 before this increment, so that screen starts
		// counting at 1.
		++frameTick2;
	}

    /** Menu drawing main entry. */
    private void drawMenu()
    {
		int left = 0;
		int top = 0;
		int width = 0;
		int height = 0;
		int color = 0;
		int index = 0;
		// Scratch buffer that splitDigits fills on screen 10 and that holds one digit at a time on
		// screen 12.
		int[] digits = new int[10];
		// Every menu screen first draws image [0] bottom-centered on white, then covers it with
		// black at alpha 130, or 160 on screen 11, so the content sits on a dimmed backdrop.
		fillRectAlpha(0, 0, screenSize2[0], screenSize2[1], 16777215);
		drawImage(iconImages2[0], anchor[0] - iconImages2[0].getWidth() / 2, screenSize2[1] - iconImages2[0].getHeight());
		if (screenId != 11) {
			setAlpha(130);
		} else {
			setAlpha(160);
		}

		fillRectAlpha(0, 0, screenSize2[0], screenSize2[1], 0);
		setAlpha(255);
		switch (screenId) {
			case 4:
			case 5:
			case 6:
				int highlighted;
				// Screens 4 to 6 draw facing rows from strip image screenId - 2 (images 2, 3 and
				// 4), each row a 14-pixel-tall slice at y frame * 14, spaced 23 pixels apart. The
				// highlighted row follows actionType on screen 4 and active otherwise.
				if (screenId == 4) {
					highlighted = actionType;
				} else {
					highlighted = active;
				}

				int imageIndex;
				if (screenId == 7) {
					imageIndex = 10;
				} else {
					imageIndex = screenId - 2;
				}

				for (int row = 0; row < facing; ++row) {
					int frame;
					// On screen 4 in chapter 1, row 6 takes slice 7 instead, so that chapter shows
					// a different entry in the seventh row.
					if (screenId == 4 && row == 6 && chapter == 1) {
						frame = row + 1;
					} else {
						frame = row;
					}

					// The highlighted row gets the iconImages2[5] marker behind it at full
					// opacity. The others are drawn at alpha 190, and alpha is restored to 255
					// afterwards so later drawing is unaffected.
					if (row == highlighted) {
						drawImage(iconImages2[5], screenSize2[0] / 2 - 79, screenSize2[1] / 2 - 84 + row * 23);
						drawClippedImage(iconImages2[imageIndex], screenSize2[0] / 2 - iconImages2[imageIndex].getWidth() / 2,
								screenSize2[1] / 2 - 66 + row * 23, iconImages2[imageIndex].getWidth(), 14,
								0, frame * 14);
					} else {
						setAlpha(190);
						drawClippedImage(iconImages2[imageIndex], screenSize2[0] / 2 - iconImages2[imageIndex].getWidth() / 2,
								screenSize2[1] / 2 - 66 + row * 23, iconImages2[imageIndex].getWidth(), 14,
								0, frame * 14);
						setAlpha(255);
					}
				}
				break;
			case 7:
				// Screen 7 clears to black and lists main.productInfo, placing line n at (n + 1)
				// font heights minus 15.
				graphics2.setColor(0);
				graphics2.fillRect(0, 0, screenSize2[0], screenSize2[1]);

				for (int line = 0; line < main.productInfo.length; ++line) {
					drawString(main.productInfo[line], anchor[0],
							font.getHeight() + line * font.getHeight() - 15, 16776969, 1);
				}
				break;
			case 8:
			case 10:
				drawPanel();
				// Screen 8 shows only the empty panel; screen 10 adds a title picked by active 0
				// to 6, a page counter and six text lines.
				if (screenId != 8) {
					String title = "操作方法";
					if (active == 1) {
						title = "剧情";
					} else if (active == 2) {
						title = "游戏要领";
					} else if (active == 3) {
						title = "游戏咨询";
					} else if (active == 4) {
						title = "海外费用";
					} else if (active == 5) {
						title = "更多任务";
					} else if (active == 6) {
						title = "触屏引向";
					}

					drawString(title, anchor[0], anchor[1] - 79, 8479307, 1);
					drawBox(anchor[0] - 18, anchor[1] + 9 + 59, 36, 7, 9879143, 13167773);
					drawClippedImage(iconImages2[7], anchor[0] - 30 + 8, anchor[1] + 9 + 60, 3, 5, 0, 0);
					drawClippedImage(iconImages2[7], anchor[0] - 30 + 8 + 41, anchor[1] + 9 + 60, 3, 5, 2, 0);
					// The counter reads scrollOffset + 1 over lineCount, which is the page count
					// here. x decreases by 4 as i grows, so digits[0] is the rightmost glyph, and
					// each glyph is the 3-pixel column at digits[i] * 3 of digitImages[2].
					int pageDigitCount = splitDigits(digits, scrollOffset + 1);

					for (int i = 0; i < pageDigitCount; ++i) {
						drawClippedImage(digitImages[2], anchor[0] + 15 - (i << 2) - 26 + 2,
								anchor[1] + 8 + 61, 3, 5, digits[i] * 3, 0);
					}

					drawClippedImage(iconImages2[6], anchor[0] + 25 - 30 + 2, anchor[1] + 8 + 61, 5, 5, 0, 0);
					int totalDigitCount = splitDigits(digits, lineCount);

					for (int i = 0; i < totalDigitCount; ++i) {
						drawClippedImage(digitImages[2], anchor[0] + 40 - (i << 2) - 33 + 2,
								anchor[1] + 8 + 61, 3, 5, digits[i] * 3, 0);
					}

					// On the last page of the active == 3 text, a six-row table replaces the
					// lines. It is a 116 by 102 box with separators every 17 pixels and a divider
					// 42 pixels from its left edge, with labels from 11-pixel slices of
					// iconImages2[17] and images 18 to 23 beside them.
					if (active == 3 && scrollOffset == lineCount - 1) {
						fillRectAlpha(anchor[0] - 58, anchor[1] - 44, 116, 102, 16777215);
						fillRectAlpha(anchor[0] - 57, anchor[1] - 43, 114, 100, 4889666);

						for (int i = 0; i < 5; ++i) {
							fillRectAlpha(anchor[0] - 58, anchor[1] - 44 + 17 * (i + 1), 116, 1, 16777215);
						}

						fillRectAlpha(anchor[0] - 16, anchor[1] - 44, 1, 102, 16777215);

						for (int i = 0; i < 6; ++i) {
							drawClippedImage(iconImages2[17], anchor[0] - 57, anchor[1] - 41 + i * 17,
									40, 11, 0, i * 11);
							drawClippedImage(iconImages2[i + 18], anchor[0] - 14, anchor[1] - 41 + i * 17,
									iconImages2[i + 18].getWidth(), iconImages2[i + 18].getHeight(), 0, 0);
						}
					} else {
						// Each page holds six lines, so page p uses messages[6p] to messages[6p +
						// 5], and messages needs at least 6 * lineCount entries. On active == 3
						// the sixth line is a fixed string placed with an 18-pixel step instead of
						// the font height.
						for (int i = 0; i < 6; ++i) {
							if (active == 3 && i == 5) {
								drawString("Ver 1.0.2", anchor[0] - 74, anchor[1] - 47 + i * 18, 8479307, 0);
							} else {
								drawString(messages[scrollOffset * 6 + i], anchor[0] - 74,
										anchor[1] - 47 + i * font.getHeight(), 8479307, 0);
							}
						}
					}
				}
				break;
			case 9:
				drawPanel();
				drawString("游戏设置", anchor[0], anchor[1] - 79, 8479307, 1);
				// Screen 9 draws a framed box with small light dots in its four corners and the
				// setting rows inside.
				drawBox(anchor[0] - 62, anchor[1] - 48 - 5, 124, 10 * 12 + 6, 12246672, 12246672);
				fillRectAlpha(anchor[0] - 60, anchor[1] - 46 - 5, 2, 2, 16777184);
				fillRectAlpha(anchor[0] + 58, anchor[1] - 46 - 5, 2, 2, 16777184);
				fillRectAlpha(anchor[0] - 60, anchor[1] - 46 - 5 + 10 * 12, 2, 2, 16777184);
				fillRectAlpha(anchor[0] + 58, anchor[1] - 46 - 5 + 10 * 12, 2, 2, 16777184);

				// Only rows 0 and 1 are drawn. cooldown holds the selected row, which switches to
				// the brighter box whenever frameTick2 is a multiple of 5.
				for (int row = 0; row < 2; ++row) {
					if (cooldown == row) {
						if (frameTick2 % 5 == 0) {
							drawBox(anchor[0] - 51, anchor[1] - 27 + row * 20 - 11, 102, 16, 14853375, 15785215);
						} else {
							drawBox(anchor[0] - 51, anchor[1] - 27 + row * 20 - 11, 102, 16, 14934965, 15987653);
						}
					} else {
						drawBox(anchor[0] - 51, anchor[1] - 27 + row * 20 - 11, 102, 16, 9879143, 13167773);
					}

					int labelFrame;
					if (row > 0) {
						// Row 0 takes label slice 0 and row 1 takes slice 4 of iconImages2[14],
						// each 10 pixels tall.
						labelFrame = row + 3;
					} else {
						labelFrame = row;
					}

					drawClippedImage(iconImages2[14], anchor[0] - 40, anchor[1] - 25 + row * 20 - 10, 21, 10, 0, labelFrame * 10);
					switch (row) {
						case 0:
							// iconImages2[15] is cut into quarters of its height; a zero volume
							// shows the first quarter and any other volume the second.
							if (sound.volume == 0) {
								drawClippedImage(iconImages2[15], anchor[0] + 14,
										anchor[1] - 25 + row * 20 - 12, iconImages2[15].getWidth(),
										iconImages2[15].getHeight() >> 2, 0, 0);
							} else {
								drawClippedImage(iconImages2[15], anchor[0] + 14,
										anchor[1] - 25 + row * 20 - 12, iconImages2[15].getWidth(),
										iconImages2[15].getHeight() >> 2, 0, iconImages2[15].getHeight() >> 2);
							}
							break;
						case 1:
							// Row 1 shows count + 1, so a zero-based count is displayed starting
							// from 1.
							drawString(new StringBuffer().append(count + 1).toString(),
									anchor[0] + 22, anchor[1] - 25 + row * 20 - 14, 8479307, 1);
							break;
						case 2:
							drawClippedImage(iconImages2[15], anchor[0] + 13,
									anchor[1] - 25 + row * 20 - 11, 17, 11, 0, (flagA + 2) * 11);
							break;
						case 3:
							drawClippedImage(iconImages2[15], anchor[0] + 13,
									anchor[1] - 25 + row * 20 - 11, 17, 11, 0, flagC * 11);
							break;
						default:
							break;
					}

					// Slices at x 0 and 2 of iconImages2[7] draw the left and right markers around
					// the value, 40 pixels apart.
					drawClippedImage(iconImages2[7], anchor[0], anchor[1] - 21 + row * 20 - 11, 3, 5, 0, 0);
					drawClippedImage(iconImages2[7], anchor[0] + 40, anchor[1] - 21 + row * 20 - 11, 3, 5, 2, 0);
				}
				break;
			case 11:
				// Screen 11 calls drawCreditsScroll while selectedRow is 0 and drawCharacterSelect
				// otherwise.
				if (selectedRow == 0) {
					drawCreditsScroll(0);
				} else {
					drawCharacterSelect();
				}
				break;
            case 12: {
                // digits are read as ASCII characters
                byte[] record = null;
                drawBox(anchor[0] - 80, anchor[1] - 80, 160, 160, 12443548, 12443548);
                drawBox(anchor[0] - 78, anchor[1] - 78, 156, 156, 10272363, 16777199);
                drawBox(anchor[0] - 73, anchor[1] - 74, 146, 14, 12443548, 12443548);
                drawClippedImage(iconImages2[11], anchor[0] - 71, anchor[1] - 72, 23, 11, 0, 0);
                drawClippedImage(iconImages2[11], anchor[0] - 46, anchor[1] - 72, 23, 11, 0, 11);
                drawClippedImage(iconImages2[11], anchor[0] - 23, anchor[1] - 72, 23, 11, 0, 22);
                drawClippedImage(iconImages2[11], anchor[0], anchor[1] - 72, 23, 11, 0, 33);
                drawClippedImage(iconImages2[11], anchor[0] + 42, anchor[1] - 72, 23, 11, 0, 44);

                // Row i reads a 15-byte block starting at byte 25 + 15i. Bytes 25 to 28 form a
                // four-digit field, 29 to 31 three digits and 32 to 38 seven digits, and byte 39
                // selects a 16-pixel-wide frame of uiImages2[3], so row 4 ends at byte 99. Fields
                // are drawn from their last byte leftward in 6-pixel steps, each glyph being the
                // 5-pixel column at digit * 5 of iconImages2[12].
                for (int i = 0; i < 5; i++) {
                    drawBox(anchor[0] - 73, anchor[1] - 59 + i * 18, 146, 17, 10272363, 16777199);
                    drawClippedImage(iconImages2[12], anchor[0] - 65, anchor[1] - 54 + i * 18, 5, 7, (i + 1) * 5, 0);
                    for (int j = 0; j < 4; j++) {
                        // Only the four-digit field is checked: any byte outside '0' to '9' is
                        // overwritten in the record with '0' before drawing.
                        if (record[28 + i * 15 - j] < '0' || record[28 + i * 15 - j] > '9') {
                            record[28 + i * 15 - j] = '0';
                        }
                        digits[0] = record[28 + i * 15 - j] - '0';
                        drawClippedImage(iconImages2[12], anchor[0] - 35 - j * 6, anchor[1] - 54 + i * 18, 5, 7, digits[0] * 5, 0);
                    }
                    drawClippedImage(uiImages2[3], anchor[0] - 23, anchor[1] - 56 + i * 18, 16, 11, (record[39 + i * 15] - '0') << 4, 0);

                    for (int j = 0; j < 3; j++) {
                        digits[0] = record[31 + i * 15 - j] - '0';
                        drawClippedImage(iconImages2[12], anchor[0] + 12 - j * 6, anchor[1] - 54 + i * 18, 5, 7, digits[0] * 5, 0);
                    }
                    for (int j = 0; j < 7; j++) {
                        digits[0] = record[38 + i * 15 - j] - '0';
                        drawClippedImage(iconImages2[12], anchor[0] + 60 - j * 6, anchor[1] - 54 + i * 18, 5, 7, digits[0] * 5, 0);
                    }
                }
                drawBox(anchor[0] - 70, anchor[1] - 80 + 113, 140, 41, 11319039, 14870271);
                // The summary box uses the front of the record. Byte 24 picks the frame, bytes 14
                // to 16 and 17 to 23 fill the upper line, and bytes 7 to 13 and 0 to 6 fill the
                // lower line with glyph 11 (source x 55) between them.
                drawClippedImage(uiImages2[3], anchor[0] - 66, anchor[1] + 40, 16, 11, (record[24] - '0') << 4, 0);
                drawClippedImage(iconImages2[11], anchor[0] - 46, anchor[1] + 40, 23, 11, 0, 33);
                for (int i = 0; i < 3; i++) {
                    digits[0] = record[16 - i] - '0';
                    drawClippedImage(iconImages2[12], anchor[0] - 13 - i * 6, anchor[1] + 40, 5, 7, digits[0] * 5, 0);
                }
                drawClippedImage(iconImages2[11], anchor[0] - 3, anchor[1] + 40, 23, 11, 0, 44);
                for (int i = 0; i < 7; i++) {
                    digits[0] = record[23 - i] - '0';
                    drawClippedImage(iconImages2[12], anchor[0] + 60 - i * 6, anchor[1] + 40, 5, 7, digits[0] * 5, 0);
                }
                drawClippedImage(iconImages2[11], anchor[0] - 60, anchor[1] + 58, 23, 11, 0, 55);
                for (int i = 0; i < 7; i++) {
                    digits[0] = record[13 - i] - '0';
                    drawClippedImage(iconImages2[12], anchor[0] + 4 - i * 6, anchor[1] + 58, 5, 7, digits[0] * 5, 0);
                }
                drawClippedImage(iconImages2[12], anchor[0] + 10, anchor[1] + 58, 5, 7, 55, 0);
                for (int i = 0; i < 7; i++) {
                    digits[0] = record[6 - i] - '0';
                    drawClippedImage(iconImages2[12], anchor[0] + 51 - i * 6, anchor[1] + 58, 5, 7, digits[0] * 5, 0);
                }
            }
                break;

			case 49:
			case 50:
				// Screens 49 and 50 share the panel and corner dots; the title is a kind word
				// picked by screenId followed by a fixed suffix character.
				drawPanel();
				int selected = active;
				fillRectAlpha(anchor[0] - 58, anchor[1] - 41, 2, 2, 16777184);
				fillRectAlpha(anchor[0] + 56, anchor[1] - 41, 2, 2, 16777184);
				fillRectAlpha(anchor[0] - 58, anchor[1] - 41 + 102, 2, 2, 16777184);
				fillRectAlpha(anchor[0] + 56, anchor[1] - 41 + 102, 2, 2, 16777184);
				String kind = "人物";
				if (screenId == 49) {
					kind = "物品";
				}

				drawString(new StringBuffer(String.valueOf(kind)).append("个").toString(),
						anchor[0], anchor[1] - 77, 8479307, 1);
				// Screen 49, and screen 50 while active is 0 or 1, show facing rows of choices,
				// with the selected row flashing as on screen 9. Screen 50 shows a multi-line
				// confirmation for active 3, and for any other active of 2 or more a single verb
				// chosen by cooldown plus a yes/no line.
				if (screenId != 49 && (screenId != 50 || selected >= 2)) {
					if (screenId == 50) {
						if (selected == 3) {
							drawString("保存人物时", anchor[0] - 58, anchor[1] - 32, 8479307, 0);
							drawString("游戏内数据", anchor[0] - 58, anchor[1] - 32 + 17, 8479307, 0);
							drawString("删除后会在网络中", anchor[0] - 58, anchor[1] - 32 + 34, 8479307, 0);
							drawString("保存.", anchor[0] - 58, anchor[1] - 32 + 51, 8479307, 0);
							drawString("是/否", anchor[0], anchor[1] - 32 + 68 + 5, 8479307, 1);
						} else {
							String action = "恢复";
							if (cooldown == 0) {
								action = "保存";
							}

							drawString(new StringBuffer(String.valueOf(action)).append(" ").toString(),
									anchor[0], anchor[1] - 7, 8479307, 1);
							drawString("是/否", anchor[0], anchor[1] + 7, 8479307, 1);
						}
					}
				} else {
					for (int row = 0; row < facing; ++row) {
						String label;
						// Row 0 gets its own label and every later row shares the second one.
						if (screenId == 49) {
							label = "物品商店";
							if (row == 0) {
								label = "网络仓库";
							}
						} else {
							label = "恢复";
							if (row == 0) {
								label = "保存";
							}
						}

						if (row == selected) {
							if (frameTick2 % 5 == 0) {
								drawBox(anchor[0] - 40, anchor[1] - 8 + row * 19, 80, 17, 14853375, 15785215);
							} else {
								drawBox(anchor[0] - 40, anchor[1] - 8 + row * 19, 80, 17, 14934965, 15987653);
							}
						} else {
							drawBox(anchor[0] - 40, anchor[1] - 9 + row * 19, 80, 17, 13891751, 13167773);
						}

						drawString(label, anchor[0], anchor[1] - 7 + row * 19, 8479307, 1);
					}
				}
		}

		// Menu fade draws a black overlay at alpha 255 - fadeLevel, with fadeLevel growing by 80
		// per frame. From 0 it goes 80, 160, 240, then 320 is clamped to 255, which clears fading
		// and animationBlock. The overlay is drawn after the clamp, so the last fading frame
		// paints at alpha 0.
		if (fading == 1) {
			if (fadeLevel < 255) {
				fadeLevel += 80;
			}

			if (fadeLevel > 255) {
				fadeLevel = 255;
				fading = 0;
				animationBlock = 0;
			}

			setAlpha(255 - fadeLevel);
			fillRectAlpha(0, 0, screenSize2[0], screenSize2[1], 0);
			setAlpha(255);
		}

		// frameTick2 wraps to 0 after 9999, so the modulo-5 flashing keeps cycling without
		// overflow.
		if (frameTick2 < 9999) {
			++frameTick2;
		} else {
			frameTick2 = 0;
		}
	}

    /** Generic full-screen dialog panel drawing (title bar + content area). */
    private void drawPanel()
    {
        // The title bar is one font height plus 2 pixels tall, at the top of a 160-pixel square
        // centered on anchor. The content box starts 20 pixels lower and fills the rest, and the
        // inner box is inset 1 pixel on each side.
        drawBox(anchor[0] - 80, anchor[1] - 80, 160, font.getHeight() + 2, 9879143, 13167773);
        drawBox(anchor[0] - 80, anchor[1] - 80 + 20, 160, 140, 9879143, 12246672);
        drawBox(anchor[0] - 79, anchor[1] - 80 + 21, 158, 138, 12246672, 15987653);
    }
	
}
