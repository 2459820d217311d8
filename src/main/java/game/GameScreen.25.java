/*
 * Renders a centred info panel for one selected entry in a Runnable screen, driven entirely by
 * fields filled elsewhere. The type code in mapHeader[1] chooses the header icon, the body layout
 * and whether side markers appear, while listExpanded switches between a stat/grid body and a
 * scrolled text list. Every position is relative to anchor[0] and the caller's y, and numbers are
 * drawn glyph by glyph from the digit strip after splitDigits breaks them into the shared digits
 * buffer.
 */
package game;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseScreen implements Runnable {

    private Thread thread;

    // Graphics resources
    private Image[] spriteImages;
    private Image[] iconImages2;
    private Image[] iconImages3;
    private Image[] uiImages2;
    private Image[] digitImages;
    private Image[] iconImages4;

    private int scrollOffset;
    private int lineCount;
    private int listExpanded;
    /**
     * Packed entry data: index 1 is the type code, 7 the icon index, 2 to 6 the stat values and 8
     * to 11 the four bottom-box counts.
     */
    private int[] mapHeader;
    private String lastText;
    private int coinCount;
    /**
     * For type 11 read in strides of three, for type 12 in strides of four, one record per grid
     * cell.
     */
    private int[] enemyStats;
    private int[] available;
    /**
     * Only anchor[0] is read here, as the horizontal centre the whole panel is laid out around.
     */
    private int[] anchor;
    private String[] itemLabels;

    // Draws the info panel at vertical offset y: icon, title and either the stat rows or the text list.
    private void drawInfoPanel(int y) {
        int x = 0;
        int digitCount = 0;
        int[] digits = new int[10];
        int drawX = 0;
        int drawY = 0;
        int frameY = 0;
        int value = 0;
        Image icon = null;
        int maxImages = 0;
        // The 152-wide backdrop runs from anchor[0]-76 to anchor[0]+76, so every later x offset
        // stays inside that span.
        this.fillRectAlpha(this.anchor[0] - 76, y, 152, 134, 16777184);
        this.drawBox(this.anchor[0] - 73, y + 2, 28, 31, 12246672, 12246672);
        // Types 9 and above other than 10 skip the entry icon: type 9 draws no header art, and
        // types 11 and up draw the frame with the fixed iconImages4[11].
        if (this.mapHeader[1] >= 9 && this.mapHeader[1] != 10) {
            if (this.mapHeader[1] > 10) {
                this.drawImage(this.uiImages2[13], this.anchor[0] - 70, y + 4);
                this.drawImage(this.iconImages4[11], this.anchor[0] - 68, y + 7);
            }
        } else {
            if (this.mapHeader[1] >= 7 && this.mapHeader[1] != 10) {
                if (this.mapHeader[1] == 7) {
                    icon = this.iconImages2[this.mapHeader[7]];
                } else if (this.mapHeader[1] == 8) {
                    icon = this.iconImages3[(this.mapHeader[7]) % 3];
                }
            } else {
                icon = this.iconImages4[mapHeader[7]];
            }
            this.drawImage(this.uiImages2[13], this.anchor[0] - 70, y + 4);
            this.drawImage(icon, this.anchor[0] - 68, y + 7);
            if (this.mapHeader[1] == 8 && this.mapHeader[7] > 2) {
                this.drawImage(this.iconImages3[3], this.anchor[0] - 69, y + 7);
            }
        }
        this.drawBox(this.anchor[0] - 43, y + 4, 116, 21, 12246672, 15987653);
        this.drawString(this.lastText, this.anchor[0] - 38 + 15, y + 5, 8479307, 0);
        if (this.listExpanded == 0) {
            if (this.mapHeader[1] < 11) {
                this.drawBox(this.anchor[0] - 56 - 17, y + 28, 146, 59, 12246672, 12246672);
                this.drawBox(this.anchor[0] - 54 - 17, y + 30, 142, 55, 14934965, 15987653);
                // Five stat rows sit 11 px apart starting at y+30; frameY picks the 10 px label
                // frame in uiImages2[5] and value is the number shown.
                int row = 0;
                while (row < 5) {
                    boolean hasDenom = false;
                    switch (row) {
                        case 0:
                            frameY = 0;
                            drawX = this.anchor[0] - 67;
                            drawY = y + 30;
                            value = this.coinCount;
                            hasDenom = false;
                            break;
                        case 1:
                            drawX = this.anchor[0] - 67;
                            drawY = y + 41;
                            value = mapHeader[2];
                            // Types 2 and 3 pack two numbers into mapHeader[3]: 30125 shows 125
                            // here as a fraction over mapHeader[2], and row 3 later gets
                            // 30125/10000 = 3.
                            if (this.mapHeader[1] == 2 || this.mapHeader[1] == 3) {
                                value = mapHeader[3] % 10000;
                                frameY = 20;
                                hasDenom = true;
                                break;
                            } else if (this.mapHeader[1] == 4) {
                                value = mapHeader[2] % 10000;
                                hasDenom = false;
                                frameY = 30;
                                break;
                            } else if (this.mapHeader[1] == 5) {
                                // Type 5 shows the same value either way; only the label frame
                                // changes, 30 when mapHeader[0] is at least 40 and 60 otherwise.
                                if (this.mapHeader[0] >= 40) {
                                    value = mapHeader[2] % 10000;
                                    hasDenom = false;
                                    frameY = 30;
                                    break;
                                }
                                value = mapHeader[2] % 10000;
                                hasDenom = false;
                                frameY = 60;
                                break;
                            }
                            // For types outside 2 to 5 frameY is not reassigned, so row 1 keeps
                            // row 0's label frame 0 and shows mapHeader[2] unmodified.
                            break;
                        case 2:
                            frameY = 70;
                            drawX = this.anchor[0] - 67;
                            drawY = y + 52;
                            value = this.mapHeader[4];
                            hasDenom = false;
                            break;
                        case 3:
                            frameY = 80;
                            drawX = this.anchor[0] - 67;
                            drawY = y + 63;
                            if (this.mapHeader[1] == 2 || this.mapHeader[1] == 3) {
                                value = mapHeader[3] / 10000;
                            } else {
                                if (this.mapHeader[1] != 4) {
                                    hasDenom = false;
                                    if (this.mapHeader[1] != 5) {
                                        break;
                                    }
                                }
                                value = mapHeader[2] / 10000;
                            }
                            hasDenom = false;
                            break;
                        case 4:
                            frameY = 90;
                            drawX = this.anchor[0] - 67;
                            drawY = y + 74;
                            value = this.mapHeader[5];
                            hasDenom = true;
                            break;
                    }
                    // Row 3 is an image, not digits: value selects a 12 px tall frame of
                    // uiImages2[20], so value 3 draws the strip from source y 36.
                    if (row == 3) {
                        this.drawClippedImage(this.uiImages2[20], drawX + 29, drawY - 1, 25, 12, 0, value * 12);
                    } else {
                        // Glyphs are 3 px wide at a 4 px stride, taken from digitImages[2] at
                        // source x digit*3; the highest index is drawn leftmost.
                        digitCount = this.splitDigits(digits, value);
                        for (int i = 0; i < digitCount; i++) {
                            this.drawClippedImage(this.digitImages[2], drawX + 29 + (i << 2), drawY + 1, 3, 5, digits[digitCount - 1 - i] * 3, 0);
                        }
                        // A fraction draws a separator piece at drawX+41 and then the denominator
                        // at drawX+52: mapHeader[2] for row 1, mapHeader[6] for row 4.
                        if (hasDenom) {
                            if (row == 1) {
                                value = mapHeader[2];
                            } else {
                                value = mapHeader[6];
                            }
                            this.drawClippedImage(this.uiImages2[8], drawX + 41, drawY + 1, 5, 5, 0, 0);
                            digitCount = this.splitDigits(digits, value);
                            for (int i = 0; i < digitCount; i++) {
                                this.drawClippedImage(this.digitImages[2], drawX + 52 + (i << 2), drawY + 1, 3, 5, digits[digitCount - 1 - i] * 3, 0);
                            }
                        }
                    }
                    this.drawClippedImage(this.uiImages2[5], drawX, drawY, 20, 10, 0, frameY);
                    this.drawClippedImage(this.uiImages2[8], drawX + 15, drawY, 5, 5, 10, 0);
                    row++;
                }
                this.drawBox(this.anchor[0] - 55 - 17, y + 79 + 10, 144, 34, 12246672, 12246672);
                this.drawBox(this.anchor[0] - 53 - 17, y + 81 + 10, 68, 14, 14934965, 15987653);
                this.drawBox(this.anchor[0] - 53 - 17, y + 97 + 10, 68, 14, 14934965, 15987653);
                this.drawBox(this.anchor[0] - 17 + 19, y + 81 + 10, 68, 14, 14934965, 15987653);
                this.drawBox(this.anchor[0] - 17 + 19, y + 97 + 10, 68, 14, 14934965, 15987653);
                row = 0;
                while (row < 4) {
                    boolean odd = false;
                    // Rows 0 and 1 fill the top line and rows 2 and 3 the bottom line, with x as
                    // the column and odd adding 16 px of drop.
                    if (row < 2) {
                        x = row;
                    } else {
                        x = row - 2;
                        odd = true;
                    }
                    this.drawClippedImage(this.uiImages2[6], this.anchor[0] - 50 - 17 + x * 73, y + 90 + 8 - 7 + (odd ? 0x10 : 0) + 2, 20, 10, 0, row * 10);
                    this.drawClippedImage(this.uiImages2[8], this.anchor[0] - 27 - 17 + x * 73, y + 90 + 8 - 4 + (odd ? 0x10 : 0) + 2, 5, 5, 10, 0);
                    digitCount = this.splitDigits(digits, this.mapHeader[row + 8]);
                    // These counts are right-aligned: digits[0] sits at the rightmost slot and
                    // each next index moves 4 px left.
                    for (int i = 0; i < digitCount; i++) {
                        this.drawClippedImage(this.digitImages[2], this.anchor[0] - 9 - 17 + x * 73 - (i << 2), y + 90 + 8 - 5 + (odd ? 0x10 : 0) + 2, 3, 5, digits[i] * 3, 0);
                    }
                    // The extra marker piece at source x 15 appears only for a positive count, so
                    // zero or negative counts show digits alone.
                    if (this.mapHeader[row + 8] > 0) {
                        this.drawClippedImage(this.uiImages2[8], this.anchor[0] - 27 - 17 + x * 73, y + 90 + 8 - 5 + (odd ? 0x10 : 0) + 2, 5, 5, 15, 0);
                    }
                    row++;
                }
            } else {
                this.drawBox(this.anchor[0] - 56 - 17, y + 28, 146, 92, 12246672, 12246672);
                this.drawBox(this.anchor[0] - 54 - 17, y + 30, 142, 87, 14934965, 15987653);
                // Types 11 and 12 replace the stats with a 2x2 grid of cells 52 px apart
                // horizontally and 36 px vertically; for type 12, i=2 reads enemyStats[10] and
                // [11] and lands in row 1, column 0.
                int i = 0;
                while (i < 4) {
                    int row = (i) / 2;
                    x = i < 2 ? i : i - 2;
                    if (this.mapHeader[1] == 11) {
                        maxImages = this.enemyStats[i * 3 + 1];
                        icon = this.iconImages4[this.enemyStats[i * 3 + 2]];
                    } else if (this.mapHeader[1] == 12) {
                        maxImages = this.enemyStats[(i << 2) + 2];
                        icon = this.iconImages4[this.enemyStats[(i << 2) + 3]];
                    }
                    // Cells whose maximum is zero or less are left blank, so an unused record
                    // hides its icon and count.
                    if (maxImages > 0) {
                        this.drawImage(this.uiImages2[13], this.anchor[0] - 48 + x * 52, y + 44 + row * 36);
                        this.drawImage(icon, this.anchor[0] - 46 + x * 52, y + 47 + row * 36);
                        // Each cell shows available[i] over its maximum, both right-aligned, with
                        // available indexed in step with the grid cell.
                        digitCount = this.splitDigits(digits, this.available[i]);
                        for (int j = 0; j < digitCount; j++) {
                            this.drawClippedImage(this.digitImages[2], this.anchor[0] - 21 + x * 52 - (j << 2), y + 53 + row * 36, 3, 5, digits[j] * 3, 0);
                        }
                        this.drawClippedImage(this.uiImages2[8], this.anchor[0] - 21 + 6 + x * 52, y + 53 + row * 36, 5, 5, 0, 0);
                        digitCount = this.splitDigits(digits, maxImages);
                        for (int j = 0; j < digitCount; j++) {
                            this.drawClippedImage(this.digitImages[2], this.anchor[0] - 5 + x * 52 - (j << 2), y + 53 + row * 36, 3, 5, digits[j] * 3, 0);
                        }
                    }
                    i++;
                }
            }
        } else if (this.listExpanded == 1) {
            this.drawBox(this.anchor[0] - 56 - 17, y + 28, 146, 91, 12246672, 12246672);
            this.drawBox(this.anchor[0] - 54 - 17, y + 30, 142, 87, 14934965, 15987653);
            // At most six slots are considered, and the loop skips the first and last, so
            // lineCount 3 draws only itemLabels[scrollOffset+1] and six or more draw four lines.
            int renderCount = 6;
            if (lineCount <= 6) {
                renderCount = lineCount;
            }
            for (int i = 1; i < renderCount - 1; i++) {
                // scrollOffset + renderCount - 2 must stay inside itemLabels; lines start at y+13
                // and advance by the font height.
                this.drawString(this.itemLabels[this.scrollOffset + i], this.anchor[0] - 70, y + 13 + i * font.getHeight(), 8479307, 0);
            }
        }
        // Because && binds tighter than ||, this holds for types 2 to 5 and for 11 and 12, which
        // get the two small markers at the bottom corners.
        if (this.mapHeader[1] > 1 && this.mapHeader[1] < 6 || this.mapHeader[1] == 11 || this.mapHeader[1] == 12) {
            this.drawClippedImage(this.uiImages2[15], this.anchor[0] - 55, y + 124, 3, 5, 0, 0);
            // The right marker reads the same 3x5 source with a 2 px x shift, so both sides come
            // from one image.
            this.drawClippedImage(this.uiImages2[15], this.anchor[0] + 52, y + 124, 3, 5, 2, 0);
        }
    }

}
