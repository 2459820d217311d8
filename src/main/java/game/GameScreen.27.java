/*
 * Paints the in-game overlay panels: a task list with its cancel prompt and detail page, a
 * five-row slot menu with a text page, a two-option settings page and a save notice, and a tiled
 * action menu whose option labels depend on eventType. The painting methods draw nothing of their
 * own. They read shared state (subState, spawnCount, selectedRow, actionSub, col, scrollOffset,
 * lineCount, eventTable, messages) and turn it into calls to the inherited fillRectAlpha,
 * drawClippedImage and drawString. drawBox is their common rounded-rectangle helper. One write
 * happens during painting: drawSlotPanel moves spawnCount from 1 to 2.
 */
package game;
import javax.microedition.lcdui.Image;

final class GameScreen extends ScreenPainter implements Runnable {

    private Thread       thread;
    

    public Sound sound;
    private byte phase2;

    private Image[] barImages;
    private Image[] hintImages;
    private Image[] uiImages;
    private Image[] iconImages2;
    private Image[] uiImages2;
    private int     animTick;
    private int     animTick2;
    private int     panelOffset;
    /**
     * When 1, the first row of the task list shows a fixed label instead of itemNames[0].
     */
    private int     aimed;
    private int[]   baseStats;
    /**
     * Each row belongs to one list entry; the columns read here are 1 (entry is shown when above
     * zero), 2 (kind), 5 (goal), 6 (current count) and 22 (highlight flag).
     */
    private int[][] eventTable;
    private String[] itemNames;
    private String[] messages;
    private int     scrollOffset;
    private int     lineCount;
    private int     detailOpen;
    private int     subState;
    private int     selectedRow;
    private int     actionSub;
    private int     col;
    private int     spawnCount;
    private int     eventType;
    private int     actionType2;
    private String[] completionTexts;
    /**
     * anchor[0] is the horizontal reference for every panel and anchor[1] the vertical reference
     * for the centred popups.
     */
    private int[]   anchor;
    private int     flagA;
    private int     count;
    private int     flagC;

    /**
     * Chooses a page by subState: 0 draws the list, 2 draws the cancel confirmation and returns
     * early, and any other value draws the detail page for row selectedRow + actionSub, where col
     * chooses text or rewards.
     */
    private void drawTaskPanel(int y) {
        fillRectAlpha(anchor[0] - 76, y + 23, 152, 134, 0xffffef);
        drawBox(anchor[0] - 69, y + 18 + 8, 36, 15, 0xbade90, 0xbade90);
        drawBox(anchor[0] - 69, y + 30 + 8, 131, 22, 0xbade90, 0xbade90);
        drawBox(anchor[0] - 68, y + 19 + 8, 34, 12, 0xe3e3b5, 0xf3f3c5);
        // The second header tab only belongs to the list and detail layouts, so the confirmation
        // page leaves it out.
        if (subState != 2)
        {
            drawBox(anchor[0] - 69, y + 18 + 32 + 10, 36, 15, 0xbade90, 0xbade90);
            drawBox(anchor[0] - 68, y + 19 + 32 + 10, 34, 12, 0xe3e3b5, 0xf3f3c5);
        }
        drawBox(anchor[0] - 69, y + 30 + 32 + 11, 137, 70, 0xbade90, 0xbade90);
        String s;
        if (subState == 0 || subState == 2)
        {
            if (subState == 0)
            {
                drawClippedImage(uiImages2[12], anchor[0] - 61, y + 21 + 7, 30, 10, 0, 20);
                drawClippedImage(uiImages2[12], anchor[0] - 59, y + 52 + 9, 30, 10, 0, 30);
                // Row 0 is pinned at the top and rows 1 to 3 sit in a separate 20-pixel-spaced
                // block below it, so only those three scroll.
                for (int i = 0; i < 4; i++)
                {
                    int rowY;
                    if (i == 0)
                        rowY = y + 32 + 7;
                    else
                        rowY = y + 64 + (i - 1) * 20 + 14;
                    // The selected row blinks: on every fifth animTick2 value it uses the purple
                    // colours, on the other four the yellow ones.
                    if (i == selectedRow && detailOpen == 1)
                        if (animTick2 % 5 == 0)
                            drawBox(anchor[0] - 62, rowY, 117, 20, 0xe2a4ff, 0xf0dcff);
                        else
                            drawBox(anchor[0] - 62, rowY, 117, 20, 0xffe600, 0xffff8c);
                    else
                        drawBox(anchor[0] - 62, rowY, 117, 20, 0xd3f8a7, 0xc8ec9d);
                    if (aimed == 1 && i == 0)
                    {
                        drawString("\u6559\u7A0B", anchor[0], y + 34 + 5, 0x81624b, 1);
                    } else
                    {
                        int itemIndex;
                        if (i == 0)
                        {
                            itemIndex = i;
                        } else
                        {
                            // actionSub is the scroll offset into eventTable and itemNames for the
                            // lower rows, e.g. actionSub 2 shows entries 3, 4 and 5 in rows 1 to
                            // 3; the caller must keep i + actionSub inside both arrays.
                            itemIndex = i + actionSub;
                            // scroll bar beside the list
                            drawClippedImage(uiImages2[15], anchor[0] + 60, y + 62 + 12, 5, 3, 0, 0);
                            drawBox(anchor[0] + 60, y + 62 + 16, 5, 58, 0x7ba24c, 0x96be67);
                            // The thumb moves 6 pixels per scroll step inside the 58-pixel track,
                            // so with a 22-pixel thumb actionSub values 0 to 6 keep it inside the
                            // track.
                            drawBox(anchor[0] + 61, y + 62 + 16 + actionSub * 6, 3, 22, 0xdcdca4, 0xf0f0b7);
                            drawClippedImage(uiImages2[15], anchor[0] + 60, y + 114 + 23, 5, 3, 0, 2);
                        }
                        if (eventTable[itemIndex][1] > 0)
                        {
                            int textColor = 0x81624b;
                            // Red marks entries with column 22 set, except kind 4, and except kind
                            // 6 while baseStats[12] is 4.
                            if (eventTable[itemIndex][22] == 1 && (baseStats[12] != 4 || eventTable[itemIndex][2] != 6) && eventTable[itemIndex][2] != 4)
                                textColor = 0xfb2408;
                            drawString(itemNames[itemIndex], anchor[0], rowY, textColor, 1);
                        }
                    }
                }

                drawClippedImage(uiImages2[10], anchor[0] + 39, y + 145, 30, 10, 0, 20);
            } else
            {
                drawClippedImage(uiImages2[12], anchor[0] - 61, y + 21 + 8, 30, 10, 0, 30);
                drawBox(anchor[0] - 62, y + 40, 117, 19, 0xe3e3b5, 0xf3f3c5);
                // The confirmation indexes itemNames by selectedRow alone, while the detail page
                // below adds actionSub.
                drawString(itemNames[selectedRow], anchor[0], y + 33 + 6, 0x81624b, 1);
                drawBox((anchor[0] - 53) - 12, y + 52 + 24, 129, 62, 0xefe7bd, 0xfff7ce);
                drawString("\u4EFB\u52A1", anchor[0], y + 50 + 8 + 19, 0x81624b, 1);
                drawString("\u8981\u53D6\u6D88\u5417?", anchor[0], y + 65 + 8 + 22, 0x81624b, 1);
                // col is the highlighted choice, 0 for the left option and 1 for the right; the
                // two buttons are 52 pixels apart.
                for (int option = 0; option < 2; option++)
                {
                    if (option == col)
                        drawBox((anchor[0] - 50) + option * 52, y + 93 + 24, 48, 21, 0x96be67, 0xe2e6ff);
                    if (option == 1)
                        s = "\u4E0D\u662F";
                    else
                        s = "\u662F";
                    drawString(s, (anchor[0] - 25) + option * 52, y + 97 + 20, 0x81624b, 1);
                }

                return;
            }
        } else
        {
            fillRectAlpha(anchor[0] - 76, y + 2 + 21, 152, 134, 0xffffe0);
            drawBox((anchor[0] - 56) - 13 - 5, y + 6 + 21, 147, 20, 0xbade90, 0xf3f3c5);
            drawBox((anchor[0] - 56) - 13 - 5, y + 27 + 21, 148, 91, 0xbade90, 0xbade90);
            drawBox((anchor[0] - 56) - 13 - 4, y + 29 + 20, 146, 89, 0xe3e3b5, 0xf3f3c5);
            drawString(itemNames[selectedRow + actionSub], anchor[0], y + 9 + 18, 0x81624b, 1);
            if (col == 0)
            {
                // At most four lines fit, so lineCount 7 shows messages[scrollOffset] through
                // messages[scrollOffset + 3].
                int visibleLines = lineCount <= 4 ? lineCount : 4;
                for (int line = 0; line < visibleLines; line++)
                    drawString(messages[scrollOffset + line], anchor[0] - 72, y + 35 + 19 + line * 20, 0x81624b, 0);

                // Arrows appear only when text overflows: the top one when scrolled down, the
                // bottom one until scrollOffset reaches lineCount - 4.
                if (lineCount > 4)
                {
                    if (scrollOffset > 0)
                        drawClippedImage(uiImages2[15], anchor[0] - 2, y + 32 + 19, 5, 3, 0, 0);
                    if (scrollOffset < lineCount - 4)
                        drawClippedImage(uiImages2[15], anchor[0] - 2, y + 110 + 24, 5, 3, 0, 2);
                }
                // Only kinds 2 and 3 show a progress counter.
                if (eventTable[selectedRow + actionSub][2] == 2 || eventTable[selectedRow + actionSub][2] == 3)
                {
                    int progress;
                    int progressColor;
                    // The count is capped at the goal and coloured red once it goes over it, e.g.
                    // goal 10 and count 12 prints (10/10) in red, while count 7 prints (7/10) in
                    // the normal brown.
                    if (eventTable[selectedRow + actionSub][6] > eventTable[selectedRow + actionSub][5])
                    {
                        progress = eventTable[selectedRow + actionSub][5];
                        progressColor = 0xff0000;
                    } else
                    {
                        progress = eventTable[selectedRow + actionSub][6];
                        progressColor = 0x81624b;
                    }
                    drawString((new StringBuffer("(")).append(progress).append("/").append(eventTable[selectedRow + actionSub][5]).append(")").toString(), anchor[0], y + 120 + 17, progressColor, 1);
                }
            } else
            {
                drawString("[\u5956\u52B1\u76EE\u5F55]", anchor[0] - 60, y + 32 + 17, 0x81624b, 0);
                // Up to three reward lines, one font height apart; null slots are skipped but keep
                // their place, so a gap stays where they would be.
                for (int reward = 0; reward < 3; reward++)
                {

                    if (completionTexts[reward] == null)
                    {
                        continue;
                    }
                    drawString(completionTexts[reward], anchor[0] - 60, y + 49 + 20 + reward * font.getHeight(), 0x81624b, 0);
                }

            }
            drawClippedImage(uiImages2[15], anchor[0] - 65, y + 143, 3, 5, 0, 0);
            drawClippedImage(uiImages2[15], anchor[0] + 60, y + 143, 3, 5, 2, 0);
        }
    }

    private void drawSlotPanel(int y)
    {
        // The main five-row menu is drawn whenever spawnCount is 0 or row 0 is selected, so with
        // spawnCount 1 or 2 and row 0 the save notice further down is painted over this menu.
        if (spawnCount == 0 || (spawnCount > 0 && selectedRow == 0))
        {
            drawBox(anchor[0] - 50, y + 24 + 13, 100, 108, 0xbade90, 0xbade90);
            fillRectAlpha(anchor[0] - 48, y + 26 + 13, 2, 2, 0xffffe0);
            fillRectAlpha(anchor[0] + 46, y + 26 + 13, 2, 2, 0xffffe0);
            fillRectAlpha(anchor[0] - 48, y + 26 + 115, 2, 2, 0xffffe0);
            fillRectAlpha(anchor[0] + 46, y + 26 + 115, 2, 2, 0xffffe0);
            for (int row = 0; row < 5; row++)
            {
                if (row == selectedRow && detailOpen == 1)
                {
                    if (animTick2 % 5 == 0)
                        drawBox((anchor[0] - 26) - 8, y + 43 + row * 20, 68, 16, 0xe2a4ff, 0xf0dcff);
                    else
                        drawBox((anchor[0] - 26) - 8, y + 43 + row * 20, 68, 16, 0xffe600, 0xffff8c);
                    // Pointer icons flank the selected row and alternate between two 15-pixel
                    // frames as animTick2 changes parity.
                    drawClippedImage(uiImages2[0], (anchor[0] - 26) - 8 - 15, y + 44 + row * 20, 15, 15, animTick2 % 2 * 15, 0);
                    drawClippedImage(uiImages2[0], anchor[0] + 26 + 8, y + 44 + row * 20, 15, 15, animTick2 % 2 * 15, 0);
                } else
                {
                    drawBox((anchor[0] - 26) - 8, y + 43 + row * 20, 68, 16, 0xd3f8a7, 0xc8ec9d);
                }
                // Each row label is a 10-pixel strip of uiImages2[18], chosen by row * 10.
                drawClippedImage(uiImages2[18], anchor[0] - 20, y + 46 + row * 20, 40, 10, 0, row * 10);
            }
        } else
        if (spawnCount == 1)
            if (selectedRow == 2)
            {
                drawBox((anchor[0] - 56) - 17, y + 26, 146, 128, 0xbade90, 0xbade90);
                drawBox((anchor[0] - 54) - 17, y + 28, 142, 124, 0xe3e3b5, 0xf3f3c5);
                // Always draws five lines starting at scrollOffset, so messages must hold at least
                // scrollOffset + 5 entries even when lineCount is smaller.
                for (int line = 0; line < 5; line++)
                    drawString(messages[scrollOffset + line], anchor[0] - 69, y + 41 + line * font.getHeight(), 0x8c654a, 0);

                if (scrollOffset > 0)
                {
                    drawClippedImage(uiImages2[15], anchor[0], y + 30, 5, 3, 0, 0);
                }
                // The lower arrow uses the four-line limit, although this page prints five lines.
                if (scrollOffset < lineCount - 4)
                {
                    drawClippedImage(uiImages2[15], anchor[0], y + 115 + 32, 5, 3, 0, 2);
                }
            } else
            if (selectedRow == 3)
            {
                drawBox(anchor[0] - 62, y + 24 + 5, 124, 123, 0xbade90, 0xbade90);
                fillRectAlpha(anchor[0] - 60, y + 26 + 5, 2, 2, 0xffffe0);
                fillRectAlpha(anchor[0] + 58, y + 26 + 5, 2, 2, 0xffffe0);
                fillRectAlpha(anchor[0] - 60, y + 26 + 122, 2, 2, 0xffffe0);
                fillRectAlpha(anchor[0] + 58, y + 26 + 122, 2, 2, 0xffffe0);
                for (int option = 0; option < 2; option++)
                {
                    if (actionSub == option)
                    {
                        if (animTick2 % 5 == 0)
                            drawBox(anchor[0] - 44, y + 30 + 2 + option * 20 + 11, 88, 15, 0xe2a4ff, 0xf0dcff);
                        else
                            drawBox(anchor[0] - 44, y + 30 + 2 + option * 20 + 11, 88, 15, 0xffe600, 0xffff8c);
                        drawClippedImage(uiImages2[0], (anchor[0] - 44) - 15, y + 30 + 2 + option * 20 + 11, 15, 15, animTick2 % 2 * 15, 0);
                        drawClippedImage(uiImages2[0], anchor[0] + 44, y + 30 + 2 + option * 20 + 11, 15, 15, animTick2 % 2 * 15, 0);
                    } else
                    {
                        drawBox((anchor[0] - 48) + 4, y + 30 + 2 + option * 20 + 11, 88, 15, 0xd3f8a7, 0xc8ec9d);
                    }
                    int iconRow;
                    // Options 0 and 1 take label strips 0 and 4 from iconImages2[14].
                    if (option > 0)
                        iconRow = option + 3;
                    else
                        iconRow = option;
                    drawClippedImage(iconImages2[14], anchor[0] - 40, y + 32 + 2 + option * 20 + 11, 21, 10, 0, iconRow * 10);
                    switch (option)
                    {
                    case 0:
                        // The volume icon uses the first quarter of iconImages2[15] when volume is
                        // 0 and the second quarter otherwise.
                        if (sound.volume == 0)
                        {
                            drawClippedImage(iconImages2[15], anchor[0] + 14, y + 32 + 2 + option * 20 + 10, iconImages2[15].getWidth(), iconImages2[15].getHeight() >> 2, 0, 0);
                        } else
                        {
                            drawClippedImage(iconImages2[15], anchor[0] + 14, y + 32 + 2 + option * 20 + 10, iconImages2[15].getWidth(), iconImages2[15].getHeight() >> 2, 0, iconImages2[15].getHeight() >> 2);
                        }
                        break;

                    case 1:
                        // count is shown one-based, so a stored 0 prints as 1.
                        drawString((new StringBuffer()).append(count + 1).toString(), anchor[0] + 22, y + 32 + 2 + option * 20 + 7, 0x8c654a, 1);
                        break;

                    // With option limited to 0 and 1 by the loop, only cases 0 and 1 are reached
                    // here.
                    case 2:
                        drawClippedImage(iconImages2[15], anchor[0] + 10 + 4, y + 32 + 2 + option * 20 + 11, 17, 11, 0, (flagA + 2) * 11);
                        break;

                    case 3:
                        drawClippedImage(iconImages2[15], anchor[0] + 10 + 4, y + 32 + 2 + option * 20 + 11, 17, 11, 0, flagC * 11);
                        break;

                    default:
                        break;
                    }
                    drawClippedImage(uiImages2[15], anchor[0] + 4, y + 35 + 2 + option * 20 + 11, 3, 5, 0, 0);
                    drawClippedImage(uiImages2[15], anchor[0] + 31 + 4, y + 35 + 2 + option * 20 + 11, 3, 5, 2, 0);
                }

            }
        // saving popup
        if ((spawnCount == 1 || spawnCount == 2) && selectedRow == 0)
        {
            fillRectAlpha(anchor[0] - 56, anchor[1] - 21, 112, 42, 0xfef9bf);
            // Seven 14-pixel middle tiles start 7 pixels in; the two end pieces drawn after them
            // cover the overlap at each side of the 112-pixel box.
            for (int tile = 0; tile < 7; tile++)
            {
                drawClippedImage(uiImages[8], (anchor[0] - 56) + 7 + tile * 14, anchor[1] - 21, 14, 50, 14, 0);
            }

            drawClippedImage(uiImages[8], anchor[0] - 56, anchor[1] - 21, 14, 50, 0, 0);
            drawClippedImage(uiImages[8], (anchor[0] - 56) + 112 - 14, anchor[1] - 21, 14, 50, 28, 0);
            if (spawnCount == 1)
            {
                // The in-progress label is hidden on one tick out of every four, which makes it
                // flash.
                if (animTick2 % 4 < 3)
                    drawString("\u4FDD\u5B58\u4E2D...", anchor[0], anchor[1] - 15, 0x8c654a, 1);
                // A state change made during painting: once animTick is 1, the next frame shows
                // the finished label instead.
                if (animTick == 1)
                    spawnCount = 2;
            } else
            if (spawnCount == 2)
                drawString("\u5DF2\u4FDD\u5B58", anchor[0], anchor[1] - 15, 0x8c654a, 1);
        }
    }

    /**
     * Draws a rectangle with clipped corners. Two border-colour rectangles, one narrowed by a
     * pixel on each side and one shortened by a pixel at top and bottom, leave the four corner
     * pixels unpainted. The fill is then inset by one pixel, e.g. a 36x15 box gets a 34x13 fill
     * and a one-pixel border.
     */
    private void drawBox(int x, int y, int width, int height, int borderColor, int fillColor)
    {
        fillRectAlpha(x + 1, y, width - 2, height, borderColor);
        fillRectAlpha(x, y + 1, width, height - 2, borderColor);
        fillRectAlpha(x + 1, y + 1, width - 2, height - 2, fillColor);
    }

    private void drawActionMenu()
    {
        int optionCount = 0;
        int top = 0;
        int height = 0;
        String s = "";
        // eventType 6 uses a taller 108-pixel frame for four options; values below 5, and 7, use
        // 88 pixels for three.
        if (eventType >= 5 && eventType != 7)
        {
            if (eventType == 6)
            {
                top = anchor[1] - 54;
                height = 108;
            }
        } else
        {
            top = anchor[1] - 44;
            height = 88;
        }
        fillRectAlpha(anchor[0] - 58, top, 116, height, 0xfef9bf);
        for (int tile = 0; tile < 7; tile++)
        {
            // The top and bottom edges are 14-pixel tiles taken from the same sheet at different
            // source offsets; the seven tiles span 98 pixels between the corners.
            drawClippedImage(uiImages[8], (anchor[0] - 58) + 7 + tile * 14, top, 14, 14, 14, 0);
            drawClippedImage(uiImages[8], (anchor[0] - 58) + 7 + tile * 14, (top + height) - 14, 14, 14, 14, 36);
        }

        // One side tile per 14 pixels after the first, e.g. 88 / 14 - 1 = 5 rows or 108 / 14 - 1 =
        // 6.
        int sideRows = height / 14 - 1;
        for (int row = 0; row < sideRows; row++)
        {
            drawClippedImage(uiImages[8], anchor[0] - 58, top + 14 + row * 14, 14, 14, 0, 14);
            drawClippedImage(uiImages[8], anchor[0] + 44, top + 14 + row * 14, 14, 14, 28, 14);
        }

        // The corners are drawn last so they cover the ends of the edge tiles.
        drawClippedImage(uiImages[8], anchor[0] - 58, top, 14, 14, 0, 0);
        drawClippedImage(uiImages[8], anchor[0] + 44, top, 14, 14, 28, 0);
        drawClippedImage(uiImages[8], anchor[0] - 58, (top + height) - 14, 14, 14, 0, 36);
        drawClippedImage(uiImages[8], anchor[0] + 44, (top + height) - 14, 14, 14, 28, 36);
        drawBox(anchor[0] - 41, top + 14, 82, height - 1 - 14, 0xbade90, 0xbade90);
        if (eventType >= 5 && eventType != 7)
            optionCount = 4;
        else
            optionCount = 3;
        // Options are 22 pixels apart; actionType2 is the highlighted index and uses the lighter
        // fill.
        for (int option = 0; option < optionCount; option++)
        {
            if (option == actionType2)
                drawBox(anchor[0] - 37, (top + 14) - 1 + option * 22, 74, 21, 0xe3e3b5, 0xf3f3c5);
            else
                drawBox(anchor[0] - 37, (top + 14) - 1 + option * 22, 74, 21, 0xd3f8a7, 0xc8ec9d);
            if (eventType >= 5 && eventType != 7)
            {
                if (eventType == 6)
                    switch (option)
                    {
                    default:
                        break;

                    case 0:
                        s = "\u5F3A \u5316";
                        break;

                    case 1:
                        s = "\u51B6 \u70BC";
                        break;

                    case 2:
                        s = "\u5236 \u4F5C";
                        break;

                    case 3:
                        s = "\u9000 \u51FA";
                        break;
                    }
            } else
            {
                // eventType 7 swaps the labels of the first two options; the last option keeps the
                // same label.
                switch (option)
                {
                case 0:
                    if (eventType == 7)
                        s = "\u5728\u7EBF\u5546\u5E97";
                    else
                        s = "\u8D2D\u4E70";
                    break;

                case 1:
                    if (eventType == 7)
                        s = "\u63A5\u6536\u7269\u54C1";
                    else
                        s = "\u5356\u51FA";
                    break;

                case 2:
                    s = "\u9000\u51FA";
                    break;
                }
            }
            drawString(s, anchor[0], top + 14 + option * 22, 0x81624b, 1);

        }
    }
}
