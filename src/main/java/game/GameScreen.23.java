/*
 * Draws three overlays of the game screen: a character figure, the dialogue HUD, and a centred
 * panel that shows either a minimap or a monster info card. The HUD builds a tiled bottom box, an
 * optional portrait, a bobbing pointer over the speaker, a name plate and wrapped text. All three
 * read shared state set elsewhere: screen size, camera offset, the panel anchor, the animation
 * ticks frameTick2 and animTick2, and messages. In messages each dialogue entry n occupies the two
 * slots 2n and 2n+1. drawHud wraps its work in a try that swallows every exception, so a bad index
 * leaves the overlay partly drawn instead of failing.
 */
package game;
import javax.microedition.lcdui.Image;

// This file holds part of the GameScreen class: the drawing routines for the character figure,
// the dialogue overlay and the map / monster info panel, along with the state they read.
// Used here, declared in other parts:
//   private void drawBox(int x, int y, int w, int h, int fill, int border)
//   private void drawCreditsScroll(int mode)
//   private void drawCharacterSelect()
//   public final void keyPressed(int key)
final class GameScreen extends ScreenPainter implements Runnable {

    private Thread thread;
    private Image[] tileImages2;
    private Image[] bossImages;
    private Image[] enemyImages;
    private Image[] uiImages;
    private Image cursorImage;
    private Image backgroundImage;
    private Image[] uiImages2;
    private Image[] fontFrames;
    private Image[] badgeFrames;
    private int frameTick2;
    private int animTick2;
    private int[][] spriteTable;
    private int savedIndex;
    private int actionType;
    private int cooldown;
    private int bonus;
    private int aimed;
    private int level;
    private int[] bigTable;
    private String[] messages;
    private int animFrame;
    private int scrollOffset;
    private int active2;
    private int battleFrame;
    private int battleStep;
    private int selectedRow;
    private int effectType;
    private int fadeLevel;
    private int fading;
    private int fadeSpeed;
    private int fadeAlpha;
    private int[] cellIndexes;
    private int exitFlag;
    private int[][] mapLayers;
    private int[] cameraOffset;
    private String dialogText;
    private String countText;
    private int triggerCount;
    private int[] triggers;
    private int linkCount;
    private int[] links;
    private Unit2[] units;
    private Enemy[] enemies;
    private int[] drops;
    private int dropCount;
    private int[] exitData;
    private int screenId;
    private int[] screenSize2;
    private int[] anchor;
    private int[] mapSize;
    int difficulty2;
    private int targetX;
    private int targetY;
    private int gridX;
    private int gridY;
    private int facing2;
    private int altFrame;
    private int bottomMargin;

    /**
     * Draws two 10-pixel strips of fontFrames[0 or 1] at a pose- and facing-dependent offset from
     * x, y. The row is offset + difficulty2 * 5, so difficulty2 0 uses rows 0-4 and 1 uses rows
     * 5-9. The column pair is facing2 * 2, so facing2 ranges over 0-3. For example save 1, v 2,
     * difficulty2 1, facing2 2 gives row 8, and the figure is offset by (10, 23).
     */
    private void drawCharacter(int x, int y, int save, int v) {
        int frame = 0;
        int offset = 0;
        // 每个姿势一行，每个朝向一对 x、y 偏移
        int[][] offsets = new int[][]{{-5, 26, -4, 26, 10, 25, -4, 25}, {-4, 26, -4, 25, 9, 26, -3, 26},
                {6, 36, 6, 31, 28, 30, -1, 30}, {11, 36, 5, 27, 27, 23, -1, 23}, {0, 34, 9, 22, 27, 30, -2, 29},
                {-4, 26, -1, 25, 6, 25, 0, 25}, {-4, 28, 0, 25, 8, 25, -2, 25}, {6, 25, 5, 23, 12, 23, 2, 23},
                {5, 23, 6, 22, 10, 23, 4, 23}, {8, 23, 3, 23, 14, 22, 0, 22}};
        // Any altFrame other than 1 keeps image 0.
        if (altFrame == 1) {
            frame = 1;
        }
        // With save 0, only v 1 or 2 changes the row, to 1. Otherwise v 1, 4 and 5 give row 2, v 2
        // gives 3 and v 3 gives 4. Every other v stays at 0.
        if (save == 0) {
            switch (v) {
                case 1:
                case 2:
                    offset = 1;
                    break;
            }
        } else {
            switch (v) {
                case 1:
                case 4:
                case 5:
                    offset = 2;
                    break;
                case 2:
                    offset = 3;
                    break;
                case 3:
                    offset = 4;
                    break;
            }
        }
        int row = offset + (difficulty2 * 5);
        // Fixed strip taken from source row 20, drawn at the offset position.
        drawClippedImage(fontFrames[frame], x + offsets[row][(facing2 << 1)], y + offsets[row][(facing2 << 1) + 1], fontFrames[frame].getWidth(), 10, 0, 20);
        // The second strip cycles over three ticks. Its lift is 8, 16 or 24 pixels, and it is
        // taken from source row 10 on the first two ticks and row 0 on the third. For example
        // frameTick2 5 gives tick 2, so clipY 0 and lift 24.
        int clipY = frameTick2 % 3 < 2 ? 10 : 0;
        int lift = ((frameTick2 % 3) + 1) << 3;
        drawClippedImage(fontFrames[frame], x + offsets[row][(facing2 << 1)], y + offsets[row][(facing2 << 1) + 1] - lift, fontFrames[frame].getWidth(), 10, 0, clipY);
    }

    /**
     * Entry 12 is never drawn: it is handed to keyPressed with code 53 and the method returns at
     * once.
     */
    private void drawHud() {
        if (animFrame == 12) {
            keyPressed(53);
            return;
        }

        int pointerLift = 0;
        boolean portraitShown = false;
        int shift = 0;
        int textColor = 8479307;
        try {
            // Covers the screen with horizontal bands every 5 pixels, each 2 * battleFrame + 1
            // tall around row 2 + 5i. With battleFrame 2 each band is 5 pixels tall, so the bands
            // close up into a full cover. The extra row in the count reaches past a partial last
            // band.
            if (battleStep > 0) {
                for (int rows = screenSize2[1] / 5 + 1, i = 0; i < rows; i++) {
                    fillRectAlpha(0, 2 - battleFrame + i * 5, screenSize2[0], (battleFrame << 1) + 1, 0);
                }
            }
            // The fade layer uses alpha 255 - fadeLevel, so fadeLevel 255 makes it invisible.
            // Alpha is put back to 255 so later drawing stays opaque.
            if (fading == 1 && fadeSpeed == 9) {
                setAlpha(255 - fadeLevel);
                fillRectAlpha(0, 0, screenSize2[0], screenSize2[1], 0);
                setAlpha(255);
            }
            if (active2 == 1) {
                // 绘制底框
                for (int tiles = screenSize2[0] / 16, i = 0; i < tiles; i++) {
                    drawClippedImage(uiImages[8], 16 + (i << 4), screenSize2[1] - 50 - bottomMargin, 16, 50, 13, 0);
                }
                drawClippedImage(uiImages[8], 0, screenSize2[1] - 50 - bottomMargin, 16, 50, 0, 0);
                drawClippedImage(uiImages[8], screenSize2[0] - 16, screenSize2[1] - 50 - bottomMargin, 16, 50, 26, 0);
                // 解析对话内容
                byte[] header = this.messages[(animFrame << 1)].substring(0, 2).getBytes();
                byte[] marker = this.messages[1 + (animFrame << 1)].substring(0, 1).getBytes();
                // Both header values 1 and above place the image at the bottom right above the
                // box. Only values above 1 set portraitShown.
                if (this.backgroundImage != null) {
                    if (header[0] == 1) {
                        drawImage(this.backgroundImage, screenSize2[0] - this.backgroundImage.getWidth(), screenSize2[1] - 50 - this.backgroundImage.getHeight());
                    } else if (header[0] > 1) {
                        portraitShown = true;
                        drawImage(this.backgroundImage, screenSize2[0] - this.backgroundImage.getWidth(), screenSize2[1] - 50 - this.backgroundImage.getHeight());
                    }
                }
                // 绘制对话指针
                if (marker[0] > 0 && marker[0] < 30) {
                    // On screens shorter than 180 pixels the pointer sits 12 pixels lower.
                    if (screenSize2[1] < 180) {
                        shift = 12;
                    }
                    // Header byte 1 above 1 points at the entity named by effectType. Otherwise
                    // the pointer goes to the map target, with a fixed lift of 53, and a negative
                    // effectType draws no pointer.
                    if (header[1] > 1) {
                        if (effectType > -1) {
                            int pointerX;
                            int pointerY;
                            // Values below 130 index enemies, and 130 and above index units after
                            // subtracting 130. For example effectType 135 points at units[5].
                            if (effectType < 130) {
                                pointerX = enemies[effectType].x - cameraOffset[0];
                                pointerY = enemies[effectType].y - cameraOffset[1];
                                // The lift is the sprite height plus 20. For frameMode 1 the
                                // height comes from imageIndex, and otherwise from imageIndex - 1.
                                // heightOffset is added on top.
                                if (enemies[effectType].frameMode == 1) {
                                    pointerLift = enemyImages[enemies[effectType].imageIndex].getHeight() + 20 - shift + enemies[effectType].heightOffset;
                                } else {
                                    pointerLift = enemyImages[enemies[effectType].imageIndex - 1].getHeight() + 20 - shift + enemies[effectType].heightOffset;
                                }
                            } else {
                                pointerX = units[effectType - 130].x - cameraOffset[0];
                                pointerY = units[effectType - 130].y - cameraOffset[1];
                                pointerLift = tileImages2[units[effectType - 130].kind * 12].getHeight() + 20 - shift;
                            }
                            if (cursorImage != null) {
                                // (frameTick2 % 2) << 1 bobs the cursor by 0 or 2 pixels on
                                // alternate ticks.
                                drawImage(cursorImage, pointerX - cursorImage.getWidth() / 2, pointerY - pointerLift + ((frameTick2 % 2) << 1));
                            }
                        }
                    } else {
                        int pointerX = targetX - cameraOffset[0];
                        int pointerY = targetY - cameraOffset[1];
                        pointerLift = 53 - shift;
                        if (cursorImage != null) {
                            drawImage(cursorImage, pointerX - cursorImage.getWidth() / 2, pointerY - pointerLift + ((frameTick2 % 2) << 1));
                        }
                    }
                } else if (marker[0] >= 30) {
                    // Markers 30-34 each select a fixed colour. Any other value of 30 or more
                    // keeps the default.
                    switch (marker[0]) {
                        case 30:
                            textColor = 5931519;
                            break;
                        case 31:
                            textColor = 2784769;
                            break;
                        case 32:
                            textColor = 0;
                            break;
                        case 33:
                            textColor = 16200665;
                            break;
                        case 34:
                            textColor = 15935785;
                            break;
                    }
                }
                // The name plate is skipped when header byte 1 is 0, 2-10, 48, 100-119, 122-129 or
                // 153-159. For example 1 or 11 show it and 105 does not.
                if ((header[1] < 2 || header[1] > 10) && header[1] != 48 && (header[1] < 100 || header[1] > 119)
                        && (header[1] < 122 || header[1] > 129) && (header[1] < 153 || header[1] > 159) && header[1] != 0) {
                    if (!portraitShown) {
                        // The plate is 90 pixels wide: a left cap, seven 10-pixel middle slices
                        // and a right cap at x 80. countText is centred at x 45.
                        drawClippedImage(this.uiImages[6], 0, screenSize2[1] - 75, 10, 25, 0, 0);
                        for (int i = 0; i < 7; i++) {
                            drawClippedImage(this.uiImages[6], 10 + i * 10, screenSize2[1] - 75, 10, 25, 10, 0);
                        }
                        drawClippedImage(this.uiImages[6], 80, screenSize2[1] - 75, 10, 25, 20, 0);
                        drawString(this.countText, 45, screenSize2[1] - 72, 16776960, 1);
                    } else {
                        drawClippedImage(this.uiImages[6], 0, screenSize2[1] - 75, 10, 25, 0, 0);
                        for (int i = 0; i < 7; i++) {
                            drawClippedImage(this.uiImages[6], 10 + i * 10, screenSize2[1] - 75, 10, 25, 10, 0);
                        }
                        drawClippedImage(this.uiImages[6], 80, screenSize2[1] - 75, 10, 25, 20, 0);
                        drawString(this.countText, 45, screenSize2[1] - 72, 16776960, 1);
                    }
                }
                // 绘制对话内容
                this.drawStrings(main.wrapText(GraphicsHost.getFont(), new StringBuffer(messages[(animFrame << 1)].substring(2)).
                                append(messages[1 + (animFrame << 1)].substring(1)).toString(),
                        screenSize2[0] - 30), 8, screenSize2[1] - 50 + 5 - bottomMargin - 1, textColor, 0);
            } else if (active2 == 2) {
                // Text only, centred on the anchor and faded with alpha 255 - fadeAlpha. Alpha is
                // put back to 255 afterwards.
                setAlpha(255 - fadeAlpha);
                drawStrings(main.wrapText(GraphicsHost.getFont(), new StringBuffer(messages[(animFrame << 1)].substring(2)).
                        append(messages[1 + (animFrame << 1)].substring(1)).toString(), screenSize2[0] - 30), anchor[0], anchor[1] - 10 + 1, 16777215, 1);
                setAlpha(255);
            } else if (active2 == 3) {
                drawCreditsScroll(1);
            }
            // The character select is drawn after everything else, so it sits on top of whichever
            // dialogue mode ran.
            if (exitFlag == 1) {
                drawCharacterSelect();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a 136×156 frame centred on the anchor with a title bar and dialogText. Inside it
     * screenId 25 draws a minimap and 31 draws a monster card, and any other id leaves the frame
     * empty.
     */
    private void drawPanel2() {
        int threshold;
        int mapY;
        int mapX;
        int rectX = 0;
        int rectW = 0;
        int rectY = 0;
        int rectH = 0;
        drawBox(anchor[0] - 68, anchor[1] - 78, 136, 156, 11983757, 9879143);
        fillRectAlpha(anchor[0] - 66, anchor[1] - 76, 132, 152, 16777184);
        drawRect(anchor[0] - 67, anchor[1] - 77, 133, 21, 9879143);
        drawString(dialogText, anchor[0], anchor[1] - 76, 8479307, 1);
        // 绘制地图
        if (screenId == 25) {
            // Each map cell is 3 pixels, so the map is centred by half its pixel width. For
            // example a 40-cell-wide map starts 60 pixels left of the anchor. mapY adds 6 to clear
            // the title bar.
            mapX = anchor[0] - mapSize[0] * 3 / 2;
            drawBox(anchor[0] - 60, anchor[1] - 76 + 20, 121, 121, 12246672, 2646272);
            mapY = anchor[1] - mapSize[1] * 3 / 2 + 6;
            for (int row = 0; row < mapSize[1]; row++) {
                for (int col = 0; col < mapSize[0]; col++) {
                    int wall;
                    // The tens digit of the layer-2 cell value picks the wall shape. For example
                    // 1234 gives 34 and then 3, which is a 2×3 strip shifted one pixel right.
                    // Digit 0 fills the whole cell, and digits 1 and 9 draw nothing.
                    if ((wall = mapLayers[2][row * mapSize[0] + col] % 100 / 10) == 0) {
                        fillRectAlpha(mapX + col * 3, mapY + row * 3, 3, 3, 10867473);
                    } else if (wall == 2) {
                        fillRectAlpha(mapX + col * 3, mapY + row * 3 + 1, 3, 2, 10867473);
                    } else if (wall == 3) {
                        fillRectAlpha(mapX + col * 3 + 1, mapY + row * 3, 2, 3, 10867473);
                    } else if (wall == 4) {
                        fillRectAlpha(mapX + col * 3, mapY + row * 3, 2, 3, 10867473);
                    } else if (wall == 5) {
                        fillRectAlpha(mapX + col * 3, mapY + row * 3 + 1, 3, 1, 10867473);
                    } else if (wall == 6) {
                        fillRectAlpha(mapX + col * 3 + 1, mapY + row * 3, 1, 3, 10867473);
                    } else if (wall == 7) {
                        fillRectAlpha(mapX + col * 3 + 1, mapY + row * 3 + 1, 2, 2, 10867473);
                    } else if (wall == 8) {
                        fillRectAlpha(mapX + col * 3, mapY + row * 3 + 1, 2, 2, 10867473);
                    }
                }
            }
            // Each trigger holds 9 ints. Slot 0 is the map edge: 0 is the top row, 1 the bottom
            // row, 2 the left column and 3 the right column. Slots 1-2 give the inclusive range
            // along that edge. For example edge 0 with range 4-6 draws at mapX + 12 with width 9.
            for (int i = 0; i < triggerCount; i++) {
                int side;
                switch (side = triggers[i * 9]) {
                    case 0:
                        rectY = mapY;
                        rectH = 3;
                        rectX = mapX + triggers[i * 9 + 1] * 3;
                        rectW = (triggers[i * 9 + 2] - triggers[i * 9 + 1] + 1) * 3;
                        break;
                    case 1:
                        rectY = mapY + (mapSize[1] - 1) * 3;
                        rectH = 3;
                        rectX = mapX + triggers[i * 9 + 1] * 3;
                        rectW = (triggers[i * 9 + 2] - triggers[i * 9 + 1] + 1) * 3;
                        break;
                    case 2:
                        rectX = mapX;
                        rectW = 3;
                        rectY = mapY + triggers[i * 9 + 1] * 3;
                        rectH = (triggers[i * 9 + 2] - triggers[i * 9 + 1] + 1) * 3;
                        break;
                    case 3:
                        rectX = mapX + (mapSize[0] - 1) * 3;
                        rectW = 3;
                        rectY = mapY + triggers[i * 9 + 1] * 3;
                        rectH = (triggers[i * 9 + 2] - triggers[i * 9 + 1] + 1) * 3;
                        break;
                }
                fillRectAlpha(rectX, rectY, rectW, rectH, 16776960);
            }
            // Each link holds 10 ints. Slots 0-1 are an inclusive column range and slots 2-3 an
            // inclusive row range, filled as one rectangle.
            for (int i = 0; i < linkCount; i++) {
                fillRectAlpha(mapX + links[i * 10] * 3, mapY + links[i * 10 + 2] * 3,
                        (links[i * 10 + 1] - links[i * 10] + 1) * 3, (links[i * 10 + 3] - links[i * 10 + 2] + 1) * 3, 16776960);
            }
            // Drops are compared against bonus when aimed is 1 and against level otherwise.
            if (aimed == 1) {
                threshold = bonus;
            } else {
                threshold = level;
            }
            // Each drop holds 7 ints giving an inclusive rectangle: left is slot 0 mod 100, then
            // top, right and bottom. Any drop whose slot 0 is 100 or more is drawn. Other drops
            // are drawn only when slot 4 exceeds the threshold and slot 6 is below it.
            for (int i = 0; i < dropCount; i++) {
                int left = drops[i * 7] % 100;
                int right = drops[i * 7 + 2];
                int top = drops[i * 7 + 1];
                int bottom = drops[i * 7 + 3];
                if (drops[i * 7] >= 100 ||
                        drops[i * 7 + 4] > threshold && drops[i * 7 + 6] < threshold ||
                        drops[i * 7] > 100 && bigTable[drops[i * 7 + 4]] >= drops[i * 7 + 6]) {
                    fillRectAlpha(mapX + left * 3, mapY + top * 3, (right - left + 1) * 3, (bottom - top + 1) * 3, 255);
                }
            }
            // The player marker is 3×3 on even ticks and grows one pixel on every side, to 5×5, on
            // odd ticks.
            int blink = animTick2 % 2;
            fillRectAlpha(mapX + gridX * 3 - blink, mapY + gridY * 3 - blink, 3 + (blink << 1), 3 + (blink << 1), 16711680);
            if (exitData[0] == 1) {
                drawClippedImage(badgeFrames[4], anchor[0] + 23, anchor[1] + 67, 40, 8, 0, 0);
            }
        } else if (screenId == 31) {
            // cellIndexes holds 1-based unit indexes, so 0 would index units[-1].
            int index = cellIndexes[selectedRow] - 1;
            drawBox(anchor[0] - 52, anchor[1] - 54 + 23, 104, 96, 12246672, 12246672);
            drawBox(anchor[0] - 55, anchor[1] - 54, 110, 20, 12246672, 15987653);
            drawString("怪物情报", anchor[0], anchor[1] - 53, 8479307, 1);
            // 按怪物的姿势选取动画帧并居中绘制
            int[] frameOrder = new int[]{0, 1, 0, 2};
            int frameWidth = 0;
            int frameX = 0;
            int imageIndex = 0;
            int centerX = anchor[0];
            int centerY = anchor[1] + 15;
            int kind = units[index].kind;
            int pose = units[index].pose;
            // Each unit kind owns 12 consecutive slots in tileImages2. Pose 0 swaps between the
            // two halves of slot 1 every two ticks. Pose 1 swaps between separate images in slots
            // 1 and 5. Pose 2 steps through the three-frame strip in slot 1 using frameOrder. Pose
            // 3 shows slot 0 whole. Any other pose leaves imageIndex 0 and frameWidth 0.
            int tick = animTick2 % 4;
            if (pose != 0 && pose != 1) {
                if (pose == 2) {
                    imageIndex = kind * 12 + 1;
                    frameWidth = tileImages2[imageIndex].getWidth() / 3;
                    frameX = frameOrder[tick] * frameWidth;
                } else if (pose == 3) {
                    imageIndex = kind * 12;
                    frameWidth = tileImages2[imageIndex].getWidth();
                    frameX = 0;
                }
            } else if (pose == 0) {
                imageIndex = kind * 12 + 1;
                frameWidth = tileImages2[imageIndex].getWidth() / 2;
                if (tick < 2) {
                    frameX = 0;
                } else {
                    frameX = frameWidth;
                }
            } else if (pose == 1) {
                frameX = 0;
                if (tick < 2) {
                    imageIndex = kind * 12 + 1;
                } else {
                    imageIndex = kind * 12 + 4 + 1;
                }
                frameWidth = tileImages2[imageIndex].getWidth();
            }
            int height = tileImages2[imageIndex].getHeight();
            // The chosen frame is centred 15 pixels below the anchor.
            drawClippedImage(tileImages2[imageIndex], centerX - frameWidth / 2, centerY - height / 2, frameWidth, height, frameX, 0);
            drawBox(anchor[0] - 48, anchor[1] + 44, 96, 20, 14934965, 15987653);
            // The name is taken from a single messages slot, scrollOffset, not from an entry pair.
            drawString(messages[scrollOffset], anchor[0], anchor[1] + 45, 8479307, 1);
            // Two 3×5 slices of uiImages2[15], from source x 0 and 2, are placed at the left and
            // right edges 9 pixels below the anchor.
            drawClippedImage(uiImages2[15], anchor[0] - 57, anchor[1] - 105 + 114, 3, 5, 0, 0);
            drawClippedImage(uiImages2[15], anchor[0] + 54, anchor[1] - 105 + 114, 3, 5, 2, 0);
        }
    }

}
