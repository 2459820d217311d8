/*
 * Draws the parts of a game screen that sit over the map: skill effects, dialog and quest windows,
 * an option selector, a sliding banner, a target's status panel and single map objects. Every
 * routine draws through the inherited primitives and reads state held in fields, chiefly the
 * camera, screen size and centre, player position and frame counter. Map and effect routines
 * convert world positions to screen positions by subtracting the camera offset. Routines that
 * lower the alpha put it back to 255 before they return, so later drawing is not left translucent.
 */
package game;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas implements Runnable {
    private Thread thread;
    private Image[] objectImages;
    private Image[] backgroundImages;
    private Image[] characterImages;
    private Image[] panelImages;
    private Image[] effectImages;
    private Image[] iconImages;
    private Image[] hudImages;
    private int frameCounter;
    private int stateTimer;
    private int subState;
    private int[][] questData;
    private String[] questMessages;
    private String[] questNames;
    private int listScroll;
    private int listCount;
    private int optionIndex;
    private int activeQuest;
    private String[] questRewardLines;
    private int[] mapTiles;
    /**
     * Camera offset in world pixels; index 0 is subtracted from x and index 1 from y to get screen
     * coordinates.
     */
    private int[] camera;
    private int[] tileOffsets;
    private String bannerText;
    private String progressText;
    private String[] unitNames;
    private int bannerType;
    private int bannerAnim;
    private Unit[] units;
    /**
     * Index 0 is the screen width and index 1 the height, as the full-width and bottom-aligned
     * boxes use them.
     */
    private int[] screenSize;
    private int[] screenCenter;
    private String[] tipTexts;
    private int tipIndex;
    int direction;
    private int playerX;
    private int playerY;
    private int[] skillState;
    private int skillDirection;
    private int effectTimer;
    private int effectType;
    private int beamWidth;
    /**
     * One row per effect particle; what each column means depends on effectType, as the cases in
     * drawSkillEffect show.
     */
    private int[][] effectObjects;
    private int effectCount;
    private int targetUnit;

    private void drawSkillEffect() {
        int areaX = 0;
        int areaY = 0;
        int areaW = 0;
        int areaH = 0;
        // The player's position on screen, used to anchor the beam and its head sprite.
        int screenX = playerX - camera[0];
        int screenY = playerY - camera[1];
        int headOffsetX = 0;
        int headOffsetY = 0;
        int headWidth = 0;
        int headHeight = 0;
        int beamLength = 0;
        // Each edge layer draws one more 3-pixel strip inward on both sides of the beam.
        int edgeLayers = 1;
        switch (effectType) {
            case 1:
                // beam area depends on the direction the skill is cast in
                switch (skillDirection) {
                    case 0:
                        // Direction 0 runs from the top of the screen down to 35 pixels above the
                        // player; with beamWidth 20 and screenX 100 the area spans x 90 to 110.
                        areaX = screenX - beamWidth / 2;
                        areaY = 0;
                        areaW = beamWidth;
                        areaH = screenY - 35;
                        headWidth = 61;
                        headHeight = 73;
                        headOffsetX = -33;
                        headOffsetY = -90;
                        beamLength = screenY - 40;
                        break;
                    case 1:
                        areaX = screenX - beamWidth / 2;
                        // Direction 1 starts 10 pixels below the player and runs to the bottom
                        // edge, so its length shrinks as the player nears the bottom.
                        areaY = screenY + 10;
                        areaW = beamWidth;
                        areaH = screenSize[1] - areaY;
                        headWidth = 61;
                        headHeight = 73;
                        headOffsetX = -33;
                        headOffsetY = -22;
                        beamLength = screenSize[1] - areaY;
                        break;
                    case 2:
                        areaX = 0;
                        // Horizontal beams are centred 12 pixels above the player's y, matching
                        // the edge strips drawn below.
                        areaY = screenY - 12 - beamWidth / 2;
                        areaW = screenX - 28;
                        areaH = beamWidth;
                        headWidth = 73;
                        headHeight = 61;
                        headOffsetX = -73;
                        headOffsetY = -47;
                        beamLength = screenX - 28;
                        if (direction == 0) {
                            // With direction 0 the head sprite moves 12 pixels to the right,
                            // toward the player.
                            headOffsetX += 12;
                        }
                        break;
                    case 3:
                        areaX = screenX + 20;
                        areaY = screenY - 12 - beamWidth / 2;
                        areaW = screenSize[0] - screenX + 20;
                        areaH = beamWidth;
                        headWidth = 73;
                        headHeight = 61;
                        headOffsetX = 0;
                        headOffsetY = -47;
                        beamLength = screenSize[0] - screenX + 20;
                        if (direction == 0) {
                            // The head moves 12 pixels left, again toward the player, mirroring
                            // the leftward case.
                            headOffsetX -= 12;
                        }
                        break;
                    default:
                        break;
                }
                setAlpha(170);
                fillRect(areaX, areaY, areaW, areaH, 15790320);
                // a stronger skill flickers with a doubled edge
                if (skillState[0] > 4 && frameCounter % 2 == 0) {
                    edgeLayers = 2;
                }
                for (int layer = 0; layer < edgeLayers; layer++) {
                    // One 10-pixel segment per step plus one more, so a length of 95 draws 10
                    // segments and covers pixels 0 to 99 with no gap at the end.
                    for (int segment = 0; segment < beamLength / 10 + 1; segment++) {
                        switch (skillDirection) {
                            case 0:
                                drawRegion(effectImages[0], screenX - beamWidth / 2 + layer * 3, segment * 10, 3, 10, 0, 0);
                                drawRegion(effectImages[0], screenX + beamWidth / 2 - 3 - layer * 3, segment * 10, 3, 10, 3, 0);
                                break;
                            case 1:
                                drawRegion(effectImages[0], screenX - beamWidth / 2 + layer * 3, screenY + 5 + segment * 10, 3, 10, 0, 0);
                                drawRegion(effectImages[0], screenX + beamWidth / 2 - 3 - layer * 3, screenY + 5 + segment * 10, 3, 10, 3, 0);
                                break;
                            case 2:
                                drawRegion(effectImages[0], segment * 10, screenY - 12 - beamWidth / 2 + layer * 3, 10, 3, 0, 0);
                                drawRegion(effectImages[0], segment * 10, screenY - 12 + beamWidth / 2 - 3 - layer * 3, 10, 3, 0, 3);
                                break;
                            case 3:
                                drawRegion(effectImages[0], screenX + 20 + segment * 10, screenY - 12 - beamWidth / 2 + layer * 3, 10, 3, 0, 0);
                                drawRegion(effectImages[0], screenX + 20 + segment * 10, screenY - 12 + beamWidth / 2 - 3 - layer * 3, 10, 3, 0, 3);
                                break;
                            default:
                                break;
                        }
                    }
                }
                setAlpha(255);
                // The head has two frames side by side; frameCounter % 2 switches the source x
                // between 0 and headWidth on alternate frames.
                drawRegion(effectImages[1], screenX + headOffsetX, screenY + headOffsetY, headWidth, headHeight, headWidth * (frameCounter % 2), 0);
                return;
            case 7:
                // Only rows whose column 7 is 1 are drawn, at the screen position in columns 0 and
                // 1, as a two-frame 14-pixel sprite.
                for (int index = 0; index < effectCount; index++) {
                    if (effectObjects[index][7] == 1) {
                        drawRegion(effectImages[0], effectObjects[index][0], effectObjects[index][1], 14, 14, frameCounter % 2 * 14, 0);
                    }
                }
                return;
            case 8:
                // This effect is drawn only while effectTimer is exactly 2; at any other value the
                // switch falls through and nothing is drawn.
                if (effectTimer == 2) {
                    for (int index = 0; index < 6; index++) {
                        if (effectObjects[index][3] == 1) {
                            // Columns 0 and 1 are tile coordinates on a 20-pixel grid; y is taken
                            // one tile lower so the 129-pixel-tall sprite rises from the tile's
                            // bottom edge.
                            int drawX = effectObjects[index][0] * 20 - camera[0];
                            int drawY = (effectObjects[index][1] + 1) * 20 - camera[1];
                            if (effectObjects[index][2] > 3) {
                                // Only stages above 3 are drawn, and (stage - 1) % 3 picks one of
                                // three 33-pixel frames; stage 5 gives frame 1, source x 33.
                                drawRegion(effectImages[1], drawX - 16 + 10, drawY - 130, 33, 129, (effectObjects[index][2] - 1) % 3 * 33, 0);
                            }
                        }
                    }
                    return;
                }
                break;
            case 9:
                if (effectTimer > 0) {
                    for (int index = 0; index < effectCount; index++) {
                        if (effectObjects[index][7] == 1) {
                            // The frame cycles through seven 34-pixel columns by effectTimer, and
                            // the sprite is offset by 17 and 25 so it sits around the particle's
                            // point.
                            drawRegion(effectImages[2], effectObjects[index][0] - 17, effectObjects[index][1] - 25, 34, 35, effectTimer % 7 * 34, 0);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Types 0 and 1 draw a two-line tip box, 2 the scrolling quest list, 3 the reward lines, and 4
     * and 5 quest notices; other values draw nothing.
     */
    private void drawDialog(int type) {
        int segments = 0;
        int boxX = 0;
        int boxY = 0;
        int boxWidth = 0;
        int textX = 0;
        int anchor = 0;
        // Any exception, such as an index past the end of questNames or tipTexts, ends the dialog
        // quietly and leaves it partly drawn.
        try {
            if (type < 2) {
                if (type == 0) {
                    // Seven 14-pixel middle pieces start 7 pixels in and cover the 112-pixel box;
                    // half the width, 56, centres it on the screen.
                    segments = 7;
                    boxWidth = 112;
                    boxX = screenCenter[0] - 56;
                    boxY = screenCenter[1] - 25;
                    textX = screenCenter[0];
                    anchor = 1;
                } else if (type == 1) {
                    // The bottom box spans the whole width, so a 240-pixel screen gets 17 middle
                    // pieces.
                    segments = screenSize[0] / 14;
                    boxWidth = screenSize[0];
                    boxY = screenSize[1] - 50;
                    textX = 21;
                    anchor = 0;
                }
                fillRect(boxX, boxY, boxWidth, 42, 16710079);
                for (int index = 0; index < segments; index++) {
                    drawRegion(panelImages[8], boxX + 7 + index * 14, boxY, 14, 50, 14, 0);
                }
                // The end caps are drawn after the middle pieces so they overlap and square off
                // both ends.
                drawRegion(panelImages[8], boxX, boxY, 14, 50, 0, 0);
                drawRegion(panelImages[8], boxX + boxWidth - 14, boxY, 14, 50, 28, 0);
                // Tips come in pairs, so entry tipIndex * 2 is the first line and the next entry
                // is the second.
                drawString(tipTexts[tipIndex << 1], textX, boxY + 5, 8479307, anchor);
                // When the second line equals this one fixed message, a different fixed string is
                // drawn in its place.
                if (tipTexts[(tipIndex << 1) + 1].equals("\u6570\u91cf\u5df2\u8fbe\u4e0a\u9650\u3002")) {
                    drawString("\u91cf\u5df2\u8fbe\u4e0a\u9650\u3002", textX, boxY + 24, 8479307, anchor);
                    return;
                }
                drawString(tipTexts[(tipIndex << 1) + 1], textX, boxY + 24, 8479307, anchor);
                return;
            }
            if (type == 2 || type == 3) {
                drawRect(screenCenter[0] - 59, screenCenter[1] - 64, 118, 128, 14939580);
                setAlpha(180);
                fillRect(screenCenter[0] - 58, screenCenter[1] - 63, 116, 126, 2903064);
                setAlpha(255);
                if (type == 2) {
                    // scrolling list of five lines; first and last entry are centred
                    for (int index = 0; index < 5; index++) {
                        int lineAnchor;
                        int lineX;
                        // Row listScroll + index is the entry's place in the whole list, so the
                        // first and last entries are centred wherever the list is scrolled.
                        if (listScroll + index != 0 && listScroll + index != listCount - 1) {
                            lineAnchor = 0;
                            lineX = screenCenter[0] - 50;
                        } else {
                            lineAnchor = 1;
                            lineX = screenCenter[0];
                        }
                        drawString(questNames[listScroll + index], lineX, screenCenter[1] - 46 + index * 20, 16776960, lineAnchor);
                    }
                    drawBevelBox(screenCenter[0] + 53, screenCenter[1] - 61, 5, 122, 12443548, 12443548);
                    // The up arrow appears once the list is scrolled and the down arrow while more
                    // than five entries lie below listScroll.
                    if (listScroll > 0) {
                        drawRegion(iconImages[15], screenCenter[0] + 53, screenCenter[1] - 60, 5, 3, 0, 0);
                    }
                    if (listScroll < listCount - 5) {
                        drawRegion(iconImages[15], screenCenter[0] + 53, screenCenter[1] + 57, 5, 3, 0, 2);
                        return;
                    }
                    return;
                }
                if (type == 3) {
                    drawString("\u4efb\u52a1\u5df2\u5b8c\u6210", screenCenter[0], screenCenter[1] - 55, 16776960, 1);
                    for (int index = 0; index < 5; index++) {
                        // Reward rows 0 and 1 use one colour, row 4 another and rows 2 and 3 a
                        // third, each 18 pixels below the one before.
                        if (index != 0 && index != 1) {
                            if (index == 4) {
                                drawString(questRewardLines[index], screenCenter[0] - 50, screenCenter[1] - 35 + index * 18, 16777215, 0);
                            } else {
                                drawString(questRewardLines[index], screenCenter[0] - 50, screenCenter[1] - 35 + index * 18, 16776968, 0);
                            }
                        } else {
                            drawString(questRewardLines[index], screenCenter[0] - 50, screenCenter[1] - 35 + index * 18, 65525, 0);
                        }
                    }
                    return;
                }
                return;
            }
            if (type != 4 && type != 5) {
                return;
            }
            // This frame is 10 pixels wider and 20 taller than the list window and shares its
            // top-left corner.
            drawRect(screenCenter[0] - 59, screenCenter[1] - 64, 128, 148, 14939580);
            setAlpha(180);
            fillRect(screenCenter[0] - 58, screenCenter[1] - 63, 126, 146, 2903064);
            setAlpha(255);
            if (type == 4) {
                drawString("\u4efb\u52a1\u5df2\u5b8c\u6210", screenCenter[0], screenCenter[1] - 55, 11861760, 1);
                // Lines are spaced by the font height, so the layout follows whatever font is set.
                drawString(questMessages[0], screenCenter[0], screenCenter[1] - 55 + font.getHeight(), 16777215, 1);
                drawString("------------", screenCenter[0], screenCenter[1] - 55 + (font.getHeight() << 1), 0, 1);
                drawString("\u83b7\u5f97\u4efb\u52a1!!", screenCenter[0], screenCenter[1] - 55 + font.getHeight() * 3, 16776968, 1);
                drawString(questMessages[1], screenCenter[0], screenCenter[1] - 55 + (font.getHeight() << 2), 16777215, 1);
                return;
            }
            if (type != 5) {
                return;
            }
            drawString("\u83b7\u5f97\u4efb\u52a1!", screenCenter[0], screenCenter[1] - 50, 16776968, 1);
            drawString(questMessages[0], screenCenter[0], screenCenter[1] - 50 + font.getHeight(), 16777215, 1);
            drawString("------------", screenCenter[0], screenCenter[1] - 50 + 2 * font.getHeight(), 0, 1);
            drawString("\u5728\u4efb\u52a1\u7a97\u53e3", screenCenter[0], screenCenter[1] - 40 + 3 * font.getHeight(), 65525, 1);
            drawString("\u67e5\u770b\u8be6\u60c5", screenCenter[0], screenCenter[1] - 40 + 4 * font.getHeight(), 65525, 1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void drawOptionSelector(int y) {
        drawBevelBox(screenCenter[0] - 73, y + 6, 56, 12, 15722429, 15987653);
        // optionIndex times 10 picks the source row, so each option is one 10-pixel band of the
        // same icon strip.
        drawRegion(iconImages[19], screenCenter[0] - 61, y + 7, 30, 10, 0, optionIndex * 10);
        drawRegion(iconImages[15], screenCenter[0] - 65, y + 9, 3, 5, 0, 0);
        drawRegion(iconImages[15], screenCenter[0] - 30, y + 9, 3, 5, 2, 0);
        drawRegion(hudImages[2], screenCenter[0] - 70, y + 9, 3, 5, 3, 0);
        drawRegion(hudImages[2], screenCenter[0] - 25, y + 9, 3, 5, 9, 0);
    }

    private void drawBanner() {
        int extraHeight = 0;
        int borderColor = 0;
        int fillColor = 0;
        // Type 1 and types 2 or 3 set their own colour pair, type 4 a third; any other type leaves
        // both colours at 0.
        if (bannerType == 1) {
            fillColor = 1394715;
            borderColor = 16767232;
        } else if (bannerType != 2 && bannerType != 3) {
            if (bannerType == 4) {
                fillColor = 5242964;
                borderColor = 16777215;
            }
        } else {
            fillColor = 1238;
            borderColor = 16777215;
        }
        // quest banners get room for a second line
        if (bannerType > 2) {
            extraHeight = 12;
        }
        setAlpha(150);
        // Each step of bannerAnim moves the top down 3 pixels and trims 6 from the height,
        // shrinking the bar about its middle: step 0 is 34 high at y 22, step 1 is 28 high at y
        // 25.
        fillRect(0, 22 + bannerAnim * 3, screenSize[0], extraHeight + 34 - bannerAnim * 6, borderColor);
        fillRect(0, 24 + bannerAnim * 3, screenSize[0], extraHeight + 30 - bannerAnim * 6, fillColor);
        setAlpha(255);
        // Text is drawn only in the first two steps, while the bar is tall enough to hold it.
        if (bannerAnim < 2) {
            // activeQuest counts from 1, and 0 means no active quest, so the quest layout is used
            // only when one is active.
            if (bannerType > 2 && activeQuest > 0) {
                if (bannerType == 3) {
                    drawString(bannerText, screenCenter[0], 29, 16776960, 1);
                } else {
                    drawString(questNames[listScroll], screenCenter[0], 29, 16776960, 1);
                }
                int questIndex = activeQuest - 1;
                int progress;
                // Column 6 is capped at column 5, so a count of 7 against a target of 5 shows "( 5
                // / 5 )".
                if (questData[questIndex][6] > questData[questIndex][5]) {
                    progress = questData[questIndex][5];
                } else {
                    progress = questData[questIndex][6];
                }
                progressText = new StringBuffer("( ").append(progress).append(" / ").append(questData[questIndex][5]).append(" )").toString();
                drawString(progressText, screenCenter[0], 46, 16776960, 1);
                return;
            }
            drawString(bannerText, screenCenter[0], 30, 16776960, 1);
        }
    }

    private void drawTargetInfo() {
        int[] digits = new int[10];
        setAlpha(130);
        fillRect(0, 0, 96, 30, 0);
        setAlpha(255);
        drawRect(1, 1, 93, 32, 15987653);
        fillRect(1, 25, 93, 9, 15987653);
        fillRect(30, 27, 62, 5, 4003075);
        // The red bar is hp * 47 / stats[3] pixels wide: 30 of 60 hit points gives 23. stats[3]
        // must not be zero.
        fillRect(30, 27, units[targetUnit].hp * 47 / units[targetUnit].stats[3], 5, 16739592);
        drawString(unitNames[units[targetUnit].nameIndex], 41, 5, 16776960, 1);
        drawRegion(iconImages[5], 4, 26, 20, 10, 0, 0);
        // splitDigits fills digits and returns how many it wrote; digit 0 is drawn rightmost at x
        // 24, and each later digit moves 4 pixels left.
        int digitCount = splitDigits(digits, units[targetUnit].level);
        for (int index = 0; index < digitCount; index++) {
            drawRegion(hudImages[2], 24 - (index << 2), 27, 3, 5, digits[index] * 3, 0);
        }
    }

    /**
     * tileIndex is a position in mapTiles, heightCode's last digit lifts the object, and kind
     * packs the anchoring in kind / 80, the facing in (kind % 80) / 20 and the variant in kind %
     * 20.
     */
    private void drawMapObject(int tileIndex, int heightCode, int kind, int x, int y) {
        int lift = 0;
        int sourceX = 0;
        int screenX = playerX - camera[0];
        int screenY = playerY - camera[1];
        int facing = kind % 80 / 20;
        // The facing, 0 to 3, picks an entry of tileOffsets that is added to tileIndex to find the
        // image index in mapTiles.
        int width = objectImages[mapTiles[tileIndex + tileOffsets[facing]]].getWidth();
        int height = objectImages[mapTiles[tileIndex + tileOffsets[facing]]].getHeight();
        if (kind % 20 != 10 && kind % 20 != 11) {
            if (kind % 20 == 7) {
                // Variant 7 has zero width, so the drawing step below is skipped and nothing
                // appears.
                width = 0;
            }
        } else {
            // half-width objects use the left or right half of the image
            width /= 2;
            if (kind % 20 == 11) {
                sourceX = width;
            }
        }
        // Each height level lifts the object 5 pixels, up to 15 for level 3; other values leave it
        // on the ground.
        if (heightCode % 10 == 1) {
            lift = 5;
        } else if (heightCode % 10 == 2) {
            lift = 10;
        } else if (heightCode % 10 == 3) {
            lift = 15;
        }
        int drawY = y - lift;
        // Anchoring 0 centres the image over a 20-pixel tile, so a 40-pixel image starts 10 pixels
        // left of x; anchoring 1 keeps x; any other value aligns the right edges.
        if (kind / 80 == 0) {
            x -= (width - 20) / 2;
        } else if (kind / 80 != 1) {
            x -= width - 20;
        }
        // objects of this kind turn translucent when the player stands behind them
        if (kind % 20 == 3) {
            // The nearer band gives alpha 150; a narrower but deeper band gives 180; outside both
            // the object stays opaque.
            if (x >= screenX - 50 && x <= screenX + 40 && drawY >= screenY && drawY <= screenY + 20) {
                setAlpha(150);
            } else if (x >= screenX - 30 && x <= screenX + 20 && drawY >= screenY && drawY <= screenY + 40) {
                setAlpha(180);
            }
        }
        if (width != 0) {
            // The image is drawn with its bottom edge at drawY, so taller images reach further up
            // the screen.
            drawRegion(objectImages[mapTiles[tileIndex + tileOffsets[facing]]], x, drawY - height, width, height, sourceX, 0);
        }
        // The alpha is reset only for variant 3, the only variant that can change it.
        if (kind % 20 == 3) {
            setAlpha(255);
        }
    }
}
