/*
 * Draws the overlay panels of a Java ME game screen over what is already painted: a header strip
 * picked by screenX, then a body picked by screenId and dialogType, then an optional prompt when
 * screenId is 20 and subState is 3. Every x coordinate is an offset from anchor[0], which every
 * panel is centred on, so the panels move together. Counts, prices, page offsets and selection
 * indexes come from fields that other code sets; this code only reads them. Numbers are drawn by
 * passing them to splitDigits and drawing one glyph per returned entry from a strip in
 * digitImages.
 */
package game;
import javax.microedition.lcdui.Image;

/**
 * Holds the UI state that drawScreen reads; the drawing helpers it calls (drawBox, fillRectAlpha,
 * drawClippedImage, drawImage, drawString, drawProgressBar, splitDigits) come from ScreenPainter.
 */
final class GameScreen extends ScreenPainter implements Runnable {
    private Thread worker;
    private byte mode;
    private int chrOffset;
    private Image[] frameImages;
    private Image[] itemImages;
    private Image[] uiImages2;
    /**
     * Digit glyph strips: index 2 holds 3x5 glyphs side by side, so an entry d is cut at x = d*3;
     * index 1 holds 5x7 glyphs cut at x = d*5.
     */
    private Image[] digitImages;
    private Image[] iconImages4;
    /**
     * Per enemy card, a cellData index compared with cellIdx to shade the cell that card sits on.
     */
    private int[] occupied;
    /**
     * Screen 40 reads entries 0 and 2, and the prompt reads entries 0 to 3, so it needs at least
     * four entries when that prompt is drawn.
     */
    private String[] messages;
    private int active3;
    private int levelIndex;
    private int subState;
    private int innChoice;
    /**
     * Index within the visible grid page (0 to cellCount-1), not within cellData; that cell gets
     * the uiImages2[14] frame instead of uiImages2[13].
     */
    private int selectedCell;
    private int choice;
    /**
     * Page offset in rows of five: the grid reads cellData from cursorRow*5, or battleParams from
     * cursorRow*25.
     */
    private int cursorRow;
    private int flagState;
    /**
     * Entry 1 gates the name and price text and picks the trade-dialog icon; entry 7 is the icon
     * frame used while entry 1 is below 11.
     */
    private int[] mapHeader;
    private String lastText;
    private int mapOffsetX;
    /**
     * Flat records of five ints per shop cell: element 0 nonzero marks the cell as filled, element
     * 3 is its iconImages4 frame.
     */
    private int[] battleParams;
    private int dialogType;
    private int cursorX;
    /**
     * Equals 1 while the trade dialog's button row is active: the selection box is drawn and the
     * amount is not split again.
     */
    private int moveLocked;
    private int frame2;
    private int moneyAmount;
    private int screenId;
    private int[] anchor;
    private int[] stats2;
    /**
     * Eight rows are scanned; column 0 above zero marks a card whose cell gets shaded.
     */
    private int[][] enemyCards;
    /**
     * Rows are picked by cellData[..][1]; column 7 is the icon frame, column 4 the number drawn on
     * kinds 1, 6 and 10, column 0 is compared with 29 for the kind-10 badge.
     */
    private int[][] itemTable;
    /**
     * Rows of [kind, index]: kind 0 leaves the cell empty, 7 indexes itemImages, 11 and 12 index
     * blocks, every other kind indexes itemTable.
     */
    private int[][] cellData;
    private int bagCount;
    private int storeCount;
    /**
     * First index is cell kind minus 11, second is cellData[..][1]; element 1 is the number shown
     * on that cell.
     */
    private int[][][] blocks;
    private int innPrice;

    /**
     * Draws the dialog panels (header, trade/discard dialogs, item grids,
     * inn dialog and the book-use prompt) depending on the current screen.
     */
    private void drawScreen(int screenX, int screenY) {
        // Carries a digit count from a split to the loops after it in this call; it stays 0 if no
        // split ran before the trade dialog's loop, which then draws nothing.
        int digitOffset = 0;
        // Shared by every splitDigits call in this method, so each digit loop runs right after its
        // own split.
        int[] sprite = new int[10];
        // Screen 40 skips the header because its branch below draws its own money strip.
        if (this.screenId != 40) {
            // screenX picks the header: 0 draws two counters, 1 and 2 draw a money strip, any
            // other value draws none.
            if (screenX == 0) {
                fillRectAlpha(this.anchor[0] - 76, screenY + 24, 152, 132, 16777184);
                drawBox(this.anchor[0] - 74, screenY + 38, 148, 82, 12246672, 12246672);
                drawBox(this.anchor[0] - 74, screenY + 26, 58, 14, 12246672, 12246672);
                drawBox(this.anchor[0] + 31, screenY + 26, 43, 14, 12246672, 12246672);
                drawBox(this.anchor[0] + 32, screenY + 27, 41, 12, 15722429, 15987653);
                drawProgressBar(screenY + 21);
                // Slot 0 is drawn rightmost and each later slot 4 pixels to the left; if
                // splitDigits returns 3, glyphs land at anchor[0]+43, +39 and +35.
                int pad = splitDigits(sprite, storeCount);
                for (int slot = 0; slot < pad; ++slot) {
                    drawClippedImage(this.digitImages[2], this.anchor[0] + 43 - (slot << 2), screenY + 30, 3, 5, sprite[slot] * 3, 0);
                }
                // Separator between the storeCount digits, which end at +43, and the bagCount
                // digits, which end at +63.
                drawClippedImage(this.uiImages2[8], this.anchor[0] + 50, screenY + 30, 5, 5, 0, 0);
                digitOffset = splitDigits(sprite, bagCount);
                for (int slot = 0; slot < digitOffset; ++slot) {
                    drawClippedImage(this.digitImages[2], this.anchor[0] + 63 - (slot << 2), screenY + 30, 3, 5, sprite[slot] * 3, 0);
                }
            } else if (screenX != 1) {
                if (screenX == 2) {
                    drawBox(this.anchor[0] - 76, screenY + 20, 152, 136, 12443548, 15987653);
                    drawBox(this.anchor[0] - 74, screenY + 39, 148, 80, 12443548, 12443548);
                    drawBox(this.anchor[0] - 74, screenY + 39 - 13, 58, 15, 12443548, 12443548);
                    drawProgressBar(screenY + 21);
                    drawClippedImage(this.uiImages2[12], this.anchor[0] + 1, screenY + 28, 30, 10, 0, 40);
                    digitOffset = splitDigits(sprite, this.stats2[11]);
                    for (int slot = 0; slot < digitOffset; ++slot) {
                        drawClippedImage(this.digitImages[2], this.anchor[0] + 53 - (slot << 2), screenY + 29, 3, 5, sprite[slot] * 3, 0);
                    }
                }
            } else {
                // heroY raises this header by 9 pixels on every screen except 37.
                int heroY;
                if (this.screenId != 37) {
                    heroY = 9;
                } else {
                    heroY = 0;
                }
                // Screen 32 gets a narrower frame with an inner box; screen 35 a taller inner box
                // than the remaining screens.
                if (this.screenId == 32) {
                    drawBox(this.anchor[0] - 60 + 1, screenY + 9 + 13 - heroY, 118, 115, 10272363, 16777184);
                    drawBox(this.anchor[0] - 50, screenY + 9 + 43 - heroY, 100, 42, 10272363, 16777184);
                } else if (this.screenId == 35) {
                    drawBox(this.anchor[0] - 76, screenY + 20, 152, 136, 12443548, 15987653);
                    drawBox(this.anchor[0] - 74, screenY + 39, 148, 80, 12443548, 12443548);
                } else {
                    drawBox(this.anchor[0] - 76, screenY + 20, 152, 136, 12443548, 15987653);
                    drawBox(this.anchor[0] - 74, screenY + 39, 148, 56, 12443548, 12443548);
                }
                // Money strip: stats2[11] drawn right-aligned ending at anchor[0]+40.
                drawBox(this.anchor[0] - 56, screenY + 33 - heroY, 112, 12, 12246672, 15987653);
                drawClippedImage(this.uiImages2[12], this.anchor[0] - 48, screenY + 35 - heroY, 30, 10, 0, 40);
                digitOffset = splitDigits(sprite, this.stats2[11]);
                for (int slot = 0; slot < digitOffset; ++slot) {
                    drawClippedImage(this.digitImages[2], this.anchor[0] + 40 - (slot << 2), screenY + 37 - heroY, 3, 5, sprite[slot] * 3, 0);
                }
            }
        }
        // Amount dialog for screens 30 and 37; offsetY shifts its lower half down 5 pixels on 37.
        if (this.screenId == 30 || this.screenId == 37) {
            int offsetY;
            if (this.screenId == 37) {
                offsetY = 5;
            } else {
                offsetY = 0;
            }
            drawBox(this.anchor[0] - 74, screenY + 22, 148, 132, 12246672, 16777199);
            String actionLabel;
            if (this.screenId == 30) {
                // dialogType 0 and 2 add a money strip inside the panel and set offsetY to 6 to
                // clear it; other dialog types leave it at 0.
                if (this.dialogType == 0 || this.dialogType == 2) {
                    actionLabel = "\u8d2d\u4e70";
                    offsetY = 6;
                    drawBox(this.anchor[0] - 56, screenY + 13 + 30 + 6, 112, 12, 12246672, 15987653);
                    drawClippedImage(this.uiImages2[12], this.anchor[0] - 48, screenY + 15 + 30 + 6, 30, 10, 0, 40);
                    digitOffset = splitDigits(sprite, this.stats2[11]);
                    for (int slot = 0; slot < digitOffset; ++slot) {
                        drawClippedImage(this.digitImages[2], this.anchor[0] + 40 - (slot << 2), screenY + 17 + 30 + 6, 3, 5, sprite[slot] * 3, 0);
                    }
                } else {
                    actionLabel = "\u552e\u51fa";
                }
            } else {
                actionLabel = "\u4e22\u5f03";
            }
            drawString(actionLabel, this.anchor[0], screenY + 25, 8479307, 1);
            fillRectAlpha(this.anchor[0] - 74, screenY + 27 + 17, 148, 1, 12246672);
            drawClippedImage(this.uiImages2[13], this.anchor[0] - 43, screenY + 34 + 27 + offsetY, 22, 24, 0, 0);
            // A mapHeader[1] of 11 or more always shows iconImages4[11] instead of the frame from
            // mapHeader[7].
            if (this.mapHeader[1] < 11) {
                drawImage(this.iconImages4[this.mapHeader[7]], this.anchor[0] - 42, screenY + 36 + 27 + offsetY);
            } else {
                drawImage(this.iconImages4[11], this.anchor[0] - 41, screenY + 36 + 27 + offsetY);
            }
            fillRectAlpha(this.anchor[0] - 3, screenY + 37 + 27 + offsetY, 27, 16, 9879143);
            fillRectAlpha(this.anchor[0] - 2, screenY + 38 + 27 + offsetY, 25, 14, 15987653);
            // Four cuts of uiImages2[15] around the amount box: above and below use 5x3 cuts at
            // source rows 0 and 2, left and right use 3x5 cuts at source columns 0 and 2.
            drawClippedImage(this.uiImages2[15], this.anchor[0] + 8, screenY + 32 + 27 + offsetY, 5, 3, 0, 0);
            drawClippedImage(this.uiImages2[15], this.anchor[0] + 8, screenY + 55 + 27 + offsetY, 5, 3, 0, 2);
            drawClippedImage(this.uiImages2[15], this.anchor[0] - 8, screenY + 42 + 27 + offsetY, 3, 5, 0, 0);
            drawClippedImage(this.uiImages2[15], this.anchor[0] + 26, screenY + 42 + 27 + offsetY, 3, 5, 2, 0);
            // while the amount is being edited the digits from the previous split are reused
            if (this.moveLocked == 0) {
                digitOffset = splitDigits(sprite, this.cursorX);
            }
            // Amount digits are spaced 5 pixels apart, one more than the money strips, and end at
            // anchor[0]+12.
            for (int slot = 0; slot < digitOffset; ++slot) {
                drawClippedImage(this.digitImages[2], this.anchor[0] + 12 - slot * 5, screenY + 42 + 27 + offsetY, 3, 5, sprite[slot] * 3, 0);
            }
            drawString("\u4e2a", this.anchor[0] + 33, screenY + 38 + 27 + offsetY, 8479307, 0);
            // Screen 30 shows moneyAmount with a suffix picked by dialogType 2, the same split as
            // screens 27 and 39 below; screen 37 shows a question instead.
            if (this.screenId == 30) {
                String priceLabel;
                if (this.dialogType != 2) {
                    priceLabel = this.moneyAmount + "\u4e24";
                } else {
                    priceLabel = this.moneyAmount + "\u5143";
                }
                drawBox(this.anchor[0] - 43, screenY + 63 + 29 + offsetY, 86, 20, 14934965, 15987653);
                drawString(priceLabel, this.anchor[0], screenY + 65 + 29 + offsetY, 34303, 1);
            } else {
                drawString("\u653e\u5f03\u5417?", this.anchor[0], screenY + 65 + 27 + offsetY, 8479307, 1);
            }
            drawBox(this.anchor[0] - 50, screenY + 89 + 27 + offsetY, 100, 24, 12246672, 15987653);
            // Two buttons 52 pixels apart; the highlight appears only when moveLocked is 1 and
            // frame2 names the slot.
            for (int slot = 0; slot < 2; ++slot) {
                if (slot == this.frame2 && this.moveLocked == 1) {
                    drawBox(this.anchor[0] - 50 + 3 + slot * 52, screenY + 89 + 27 + 3 + offsetY, 42, 18, 11319039, 14870271);
                }
                String choiceLabel;
                // The second button label is fixed; the first differs only on screen 30 when
                // dialogType is 0 or 2.
                if (slot != 0) {
                    choiceLabel = "\u5426";
                } else if (this.screenId == 30) {
                    if (this.dialogType != 0 && this.dialogType != 2) {
                        choiceLabel = "\u662f";
                    } else {
                        choiceLabel = "\u8d2d\u4e70";
                    }
                } else {
                    choiceLabel = "\u662f";
                }
                drawString(choiceLabel, this.anchor[0] - 26 + slot * 52, screenY + 94 + 25 + offsetY, 8479307, 1);
            }
        } else if (this.screenId != 32) {
            // Screen 40 draws a money strip 9 pixels higher than the trade dialog's, a text box
            // and a highlighted button.
            if (this.screenId == 40) {
                drawBox(this.anchor[0] - 76 + 2, screenY + 22, 148, 132, 12246672, 16777199);
                drawBox(this.anchor[0] - 56, screenY + 13 + 30 - 9, 112, 12, 12246672, 15987653);
                drawClippedImage(this.uiImages2[12], this.anchor[0] - 48, screenY + 15 + 30 - 9, 30, 10, 0, 40);
                int digitCount = splitDigits(sprite, this.stats2[11]);
                for (int slot = 0; slot < digitCount; ++slot) {
                    drawClippedImage(this.digitImages[2], this.anchor[0] + 40 - (slot << 2), screenY + 17 + 30 - 9, 3, 5, sprite[slot] * 3, 0);
                }
                drawBox(this.anchor[0] - 50, screenY + 23 + 35, 100, 47, 12246672, 15987653);
                drawBox(this.anchor[0] - 35, screenY + 88 + 30, 70, 24, 11319039, 14870271);
                drawString(messages[0], anchor[0], screenY + 45 + 35 - 5, 8479307, 1);
                drawString(messages[2], anchor[0], screenY + 45 + 30 + 40 + 9, 8479307, 1);
            } else {
                // item grid: two rows on screens 27 and 39, three rows otherwise
                int cellCount;
                // Screens 27 and 39 show two rows of five shop cells, the others three rows of
                // five cellData cells.
                if (screenId != 27 && screenId != 39) {
                    cellCount = 15;
                } else {
                    cellCount = 10;
                }
                for (int i = 0; i < cellCount; i++) {
                    // Cell i sits in column i % 5 and row i / 5; for i = 7 that is column 2, row
                    // 1, so x = anchor[0]-61+50 and cy = screenY+67.
                    int col = i % 5;
                    int cy = screenY + 42 + i / 5 * 25;
                    if (i == selectedCell) {
                        drawImage(uiImages2[14], anchor[0] - 65 + 4 + col * 25, cy);
                    } else {
                        drawImage(uiImages2[13], anchor[0] - 65 + 4 + col * 25, cy);
                    }
                    if (screenId != 27 && screenId != 39) {
                        // With cursorRow 2, visible cell 3 maps to cellData[13].
                        int cellIdx = cursorRow * 5 + i;
                        if (cellData[cellIdx][0] != 0) {
                            // && binds tighter than ||, so this reads (screen 28, or active3 1
                            // with levelIndex 2) and flagState 0.
                            if ((screenId == 28 || active3 == 1 && levelIndex == 2) && flagState == 0) {
                                // If several live cards share this cell the shading is drawn once
                                // per card.
                                for (int k = 0; k < 8; k++) {
                                    if (enemyCards[k][0] > 0 && occupied[k] == cellIdx) {
                                        fillRectAlpha(anchor[0] - 63 + 4 + col * 25, cy + 2, 18, 20, 5898375);
                                    }
                                }
                            }
                            Image iconImg;
                            if (cellData[cellIdx][0] == 7) {
                                iconImg = itemImages[cellData[cellIdx][1]];
                            } else if (cellData[cellIdx][0] == 11 || cellData[cellIdx][0] == 12) {
                                iconImg = iconImages4[11];
                            } else {
                                int iconFrame = itemTable[cellData[cellIdx][1]][7];
                                iconImg = iconImages4[iconFrame];
                            }
                            drawImage(iconImg, anchor[0] - 63 + 4 + col * 25, cy + 3);
                            // Kinds 1, 6 and 10 show the itemTable column-4 number; kind 10 also
                            // gets a badge whose source column depends on itemTable column 0 being
                            // below 29.
                            if (cellData[cellIdx][0] == 1 || cellData[cellIdx][0] == 6 || cellData[cellIdx][0] == 10) {
                                if (cellData[cellIdx][0] == 10) {
                                    if (itemTable[cellData[cellIdx][1]][0] < 29) {
                                        drawClippedImage(uiImages2[4], anchor[0] - 63 + 4 + col * 25, cy + 2, 6, 8, 0, 0);
                                    } else {
                                        drawClippedImage(uiImages2[4], anchor[0] - 63 + 4 + col * 25, cy + 2, 6, 8, 6, 0);
                                    }
                                }
                                int digitCount = splitDigits(sprite, itemTable[cellData[cellIdx][1]][4]);
                                for (int digitSlot = 0; digitSlot < digitCount; ++digitSlot) {
                                    // Digits end at x offset -46 from the cell column and step 4
                                    // pixels left.
                                    drawClippedImage(digitImages[1], anchor[0] - 50 + 4 + col * 25 - (digitSlot << 2), cy + 15, 5, 7, sprite[digitSlot] * 5, 0);
                                }
                            } else if (cellData[cellIdx][0] > 10) {
                                // Kinds 11 and 12 map to blocks[0] and blocks[1].
                                int blockType = cellData[cellIdx][0] - 11;
                                int digitCount = splitDigits(sprite, blocks[blockType][cellData[cellIdx][1]][1]);
                                for (int digitSlot = 0; digitSlot < digitCount; ++digitSlot) {
                                    drawClippedImage(digitImages[1], anchor[0] - 50 + 4 + col * 25 - (digitSlot << 2), cy + 15, 5, 7, sprite[digitSlot] * 5, 0);
                                }
                            }
                        }
                    } else {
                        // Five ints per cell and 25 per row of five; cursorRow 1 with i = 4 reads
                        // battleParams[45].
                        int bpIdx = cursorRow * 25 + i * 5;
                        if (battleParams[bpIdx] != 0) {
                            int shopIcon = battleParams[bpIdx + 3];
                            drawImage(iconImages4[shopIcon], anchor[0] - 63 + 4 + col * 25, cy + 3);
                        }
                    }
                }
                // bottom box with name, and price on screens 27 and 39
                if (screenId == 27 || screenId == 39) {
                    drawBox(anchor[0] - 74, screenY + 103, 148, 43, 12246672, 15987653);
                    // A mapHeader[1] of 0 or less leaves the box empty.
                    if (this.mapHeader[1] > 0) {
                        drawString(lastText, anchor[0], screenY + 108, 8479307, 1);
                        String priceText;
                        if (screenId == 27) {
                            priceText = mapOffsetX + "\u4e24";
                        } else {
                            priceText = mapOffsetX + "\u5143";
                        }
                        drawString(priceText, anchor[0], screenY + 128, 8479307, 1);
                    }
                } else {
                    drawBox(anchor[0] - 74, screenY + 123, 148, 21, 12246672, 15987653);
                    if (this.mapHeader[1] > 0) {
                        drawString(lastText, anchor[0], screenY + 124, 8479307, 1);
                    }
                }
                // prev/next buttons
                drawClippedImage(this.uiImages2[10], this.anchor[0] - 73, screenY + 145, 30, 10, 0, 10);
                if (this.subState == 2) {
                    drawClippedImage(this.uiImages2[10], this.anchor[0] + 39, screenY + 145, 30, 10, 0, 20);
                }
            }
        } else if (this.dialogType == 0) {
            drawString("\u8981\u4f4f\u5bbf\u5417?", this.anchor[0], screenY + 48, 8479307, 1);
            drawString(new StringBuffer().append(this.innPrice).toString(), this.anchor[0], screenY + 68, 8479307, 1);
            for (int i = 0; i < 2; i++) {
                if (i == this.innChoice) {
                    drawBox(this.anchor[0] - 50 + i * 52, screenY + 94, 48, 23, 11319039, 14870271);
                }
                String choiceLabel;
                if (i == 0) {
                    choiceLabel = "\u662f";
                } else {
                    choiceLabel = "\u5426";
                }
                drawString(choiceLabel, this.anchor[0] - 39 + 5 + i * 52, screenY + 96, 8479307, 0);
            }
        } else if (this.dialogType == 1) {
            drawString("体力和耐力", this.anchor[0], screenY + 48, 8479307, 1);
            drawString("已恢复.", this.anchor[0], screenY + 68, 8479307, 1);
            drawString("是/否", this.anchor[0], screenY + 90, 8479307, 1);
        }
        // Positioned from anchor[1] rather than screenY and drawn last, so it sits on top of
        // whatever the screen drew above.
        if (this.screenId == 20 && this.subState == 3) {
            drawBox(this.anchor[0] - 59, this.anchor[1] - 60, 118, 128, 12246672, 9879143);
            drawBox(this.anchor[0] - 58, this.anchor[1] - 59, 116, 126, 9879143, 15987653);
            fillRectAlpha(this.anchor[0] - 57, this.anchor[1] - 58, 114, 19, 15987653);
            fillRectAlpha(this.anchor[0] - 57, this.anchor[1] - 63 + 24, 114, 1, 9879143);
            drawString("使用声誉之书", this.anchor[0], this.anchor[1] - 55, 4354825, 1);

            for (int i = 0; i < 4; i++) {
                drawString(this.messages[i], this.anchor[0] - 45, this.anchor[1] - 33 + i * 15, 4354825, 0);
            }

            // Shows chrOffset as the remaining count under the four message lines.
            drawString(new StringBuffer("(剩余数量 ").append(this.chrOffset).append("个)").toString(), this.anchor[0] - 45, this.anchor[1] - 33 + 60, 4354825, 0);
            fillRectAlpha(this.anchor[0] - 57, this.anchor[1] + 44, 114, 1, 9879143);

            // Only the button matching choice gets a box; choice values other than 0 and 1
            // highlight none.
            for (int i = 0; i < 2; i++) {
                if (i == this.choice) {
                    drawBox(this.anchor[0] - 50 + i * 52, this.anchor[1] + 46, 48, 19, 9879143, 14870271);
                }
            }
            drawString("\u662f", this.anchor[0] - 36, this.anchor[1] + 50, 8479307, 0);
            drawString("\u5426", this.anchor[0] - 36 + 52, this.anchor[1] + 50, 8479307, 0);

        }

    }

}
