/*
 * Draws several in-game overlays onto the canvas: the enhance/smelt/craft dialog with its progress
 * animation and result box, the bottom status and quick-slot bar, a scrolling text list, a popup
 * banner, the character picker and a blinking highlight rectangle. All of these methods read and
 * write shared fields. screenId2 selects the forge stage, anchor and screenSize2 place everything
 * on screen, and the frame counters screenFrame, currentFrame and battleFrame drive blinking and
 * animation. Drawing the forge progress stage also resolves the craft: once its animation ends it
 * rolls for success, updates stats and money, saves, and moves screenId2 on to the result stage.
 */
package game;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas implements Runnable {
    private Thread thread;
    private int offsetX;
    private boolean running;
    private byte lastDirectionFlags;

    private Image[] bossImages;
    private Image[] iconImages;
    private Image[] enemyImages;
    private Image[] uiImages;
    private Image[] uiImages2;
    private Image[] effectImages;
    private Image[] itemImages;
    private Image[] iconImages3;
    private Image[] tileImages2;
    private Image[] digitImages;
    private Image[] iconImages4;

    /**
     * Frame counter used modulo 2 and 3 for blinking, and compared with the start frames in
     * enemyTimers to size cooldown overlays.
     */
    private int screenFrame;
    /**
     * Read only modulo 3 here, so the selection cursor shows on one frame in three.
     */
    private int currentFrame;
    private int nextScreen;
    private int subState;
    private int activeCommandIndex;
    private int cooldown;
    private int actionTimer;
    private int animTick2;
    private int actionPhase;

    /**
     * panelX and panelWidth bound the scroll band: lines are drawn while above panelX + 20, and
     * the first line is dropped once it reaches panelWidth.
     */
    private int panelX;
    private int panelWidth;
    private int lineY;
    private int headerHeight;
    private int fadeStep;
    /**
     * Text lines of the scroll list; scrollOffset is the index of the first visible line, lineY
     * its y, and lineCount the total.
     */
    private String[] messages;
    private int scrollOffset;
    private int lineCount;

    /**
     * Counts draw calls of the forge progress stage up to 10. battleStep becomes 1 at the end and
     * triggers the roll.
     */
    private int battleFrame;
    private int battleStep;

    /**
     * Which of the two forge buttons is highlighted (0 = action, 1 = cancel) while ctr is 3.
     */
    private int selectedRow;
    private int npcIndex;
    private int[] mapHeader;
    /**
     * Success threshold for the craft roll: the roll succeeds when it is at most this value, after
     * the attribute bonus is added.
     */
    private int offsetY;
    private int[] counts;
    // 花费
    private int fee;
    /**
     * 0, 1 or 2; selects the title text, the rows shown and which attributes row adds to the
     * success threshold.
     */
    private int actionType;
    /**
     * Focused row in the forge dialog: 0 equipment slot, 1 material slot, 2 defense book slot, 3
     * button row.
     */
    private int ctr;

    /**
     * Rows 0, 1 and 2 are the equipment, material and book slots. Column 0 > 0 means filled,
     * column 2 is an itemTable index and column 3 an iconImages4 index. battleTable[2][1] > 0
     * means the book is in use.
     */
    private int[][] battleTable;
    private String[] itemNames2;
    // 0 - 失败 1 - 成功
    private int craftResult;
    private GameFont[] chests;

    /**
     * Forge stage drawn by drawForgeDialog: 33 setup, 34 progress and roll, 36 result. showScreen
     * sets it to 47.
     */
    private int screenId2;
    /**
     * [0] is the screen width and [1] the height; widths above 240 get extra filler tiles in the
     * status bar.
     */
    private int[] screenSize2;
    /**
     * Reference point (x, y) that the dialogs are laid out around.
     */
    private int[] anchor;
    private int nextState;

    /**
     * Two blocks of five labels; drawCharacterSelect shows entries 0–4 or 5–9 depending on
     * difficulty.
     */
    private String[] itemLabels;
    private int stateTick;

    /**
     * 0 or 1 in drawCharacterSelect, where it picks the portrait, the label block and the
     * highlighted name. It is also passed to computeAttack and computeDefense after a craft.
     */
    int difficulty;

    /**
     * Index 0 is drawn as a number, 1 fills the third bar, 2 and 3 fill the HP and MP bars, and 11
     * pays the forge fee.
     */
    private int[] stats2;

    /**
     * Divisors for the bar widths, so they must be nonzero when drawEquipPanel runs.
     */
    private int maxHp;
    private int maxMp;

    /**
     * Divisor for the third bar; when it is 0 the bar is left empty instead of dividing.
     */
    private int attackBonus;

    /**
     * Five quick slots. Column 0 is the kind (1 uses itemTable icons, 7 uses itemImages), column 1
     * the index, and column 2 == 0 on kind 7 draws the cooldown overlay.
     */
    private int[][] slotData;

    /**
     * Per slot: column 0 is the frame when the cooldown started and column 1 its length in frames,
     * which must be nonzero.
     */
    private int[][] enemyTimers;

    /**
     * Eight entries; column 0 > 0 marks an active entry and column 1 holds an item index that is
     * compared with battleTable[0][2].
     */
    private int[][] enemyCards;

    private int selectedIndex;

    private int[][] skillLevels;

    /**
     * Column 4 is the number drawn beside an item (shown as n and n+1 when enhancing); column 7 is
     * its iconImages4 index.
     */
    private int[][] itemTable;

    /**
     * Column 1 of rows 11, 9 and 10 is multiplied by 5 and added to the success threshold for
     * action types 0, 1 and 2.
     */
    private int[][] attributes;

    /**
     * [0] is itemImages index + 1 (0 = none), [1] the bar length on a 0–40 scale, [2] the color
     * mode 0–4, and [3] == 3 makes the bar blink.
     */
    private int[] bonusData;

    /**
     * When 1, the HP bar is skipped on even frames so it flashes.
     */
    private int blinkFlag;

    /**
     * Selects which screen region drawSelectionCursor outlines. Values 0–10 are handled and
     * anything else draws nothing.
     */
    private int bgmId;

    /**
     * Draws the forge stage chosen by screenId2. Stage 34 also performs the roll and its side
     * effects, so it must be drawn once per frame for the animation timing to hold.
     */
    private void drawForgeDialog() {
        String s = "";
        // Vertical shift for the material row: 11 for crafting, where the equipment and book rows
        // are left out, so that the row moves up into the freed space.
        int i = 0;
        int i2 = 0;
        // Digit buffer filled by splitDigits; the returned count tells how many entries are drawn.
        int[] iArr = new int[10];

        if (screenId2 == 33) {
            drawBox(anchor[0] - 74, anchor[1] - 65, 148, 143, 12246672, 9879143);
            drawBox(anchor[0] - 73, anchor[1] - 64, 146, 141, 9879143, 15987653);
            // s is reused below as the first button's label, so the title also names the confirm
            // button.
            if (actionType == 0) {
                s = "强化";
            } else if (actionType == 1) {
                s = "冶炼";
            } else {
                s = "制作";
            }
            fillRectAlpha(anchor[0] - 72, anchor[1] - 63 + 19, 144, 1, 9879143);
            drawString(s, anchor[0], anchor[1] - 60 - 2, 4354825, 1);
            // Enhance and smelt show the equipment row and the book row; crafting (type 2) shows
            // only the material row.
            if (actionType != 2) {
                if (ctr == 0) {
                    drawImage(tileImages2[14], anchor[0] - 67, anchor[1] - 42);
                } else {
                    drawImage(tileImages2[13], anchor[0] - 67, anchor[1] - 42);
                }
                drawImage(iconImages4[battleTable[0][3]], anchor[0] - 65, anchor[1] - 39);
                if (battleTable[0][0] > 0) {
                    // Enhancing shows the level change. The current value itemTable[..][4] is
                    // drawn, then an arrow tile, then the value + 1, so 9 is shown as 9 then 10.
                    if (actionType == 0) {
                        drawClippedImage(tileImages2[5], anchor[0] - 42, anchor[1] - 35, 20, 10, 0, 70);
                        drawClippedImage(tileImages2[8], anchor[0] - 8 - 15, anchor[1] - 35, 5, 5, 10, 0);
                        int splitDigits = splitDigits(iArr, itemTable[battleTable[0][2]][4] + 0);
                        i2 = 0;
                        // Digits go from right to left. Index 0 sits at anchor.x − 12 and each
                        // later index is 4 px further left.
                        while (i2 < splitDigits) {
                            drawClippedImage(digitImages[2], ((anchor[0] + 3) - (i2 << 2)) - 15, anchor[1] - 34, 3, 5, iArr[i2] * 3, 0);
                            i2++;
                        }
                        drawClippedImage(tileImages2[15], (anchor[0] + 12) - 15, anchor[1] - 34, 3, 5, 2, 0);
                        int splitDigits2 = splitDigits(iArr, itemTable[battleTable[0][2]][4] + 1);
                        i2 = 0;
                        while(true) {
                            if (i2 >= splitDigits2) {
                                break;
                            }
                            drawClippedImage(digitImages[2], ((anchor[0] + 22) - (i2 << 2)) - 15, anchor[1] - 34, 3, 5, iArr[i2] * 3, 0);
                            i2++;
                        }
                    } else {
                        drawString(itemNames2[0], anchor[0] - 29 - 15, anchor[1] - 36, 8479307, 0);
                    }
                } else {
                    drawString("装备选择", anchor[0] - 29 - 15, anchor[1] - 36, 8479307, 0);
                }
                if (ctr == 2) {
                    drawImage(tileImages2[14], anchor[0] - 67, anchor[1] - 21 + 23 + 4);
                } else {
                    drawImage(tileImages2[13], anchor[0] - 67, anchor[1] - 21 + 23 + 4);
                }
                // A chosen book shows its icon with a small overlay. Otherwise the text only says
                // whether one is owned (有/无), based on battleTable[2][0].
                if (battleTable[2][1] > 0) {
                    drawString("使用防御书", anchor[0] - 29 - 15, anchor[1] - 14 + 23 + 4, 5931419, 0);
                    drawClippedImage(iconImages4[battleTable[2][3]], anchor[0] - 65, anchor[1] - 19 + 23 + 5, 18, 18, 0, 0);
                    drawClippedImage(tileImages2[4], anchor[0] - 65, anchor[1] - 19 + 23 + 5, 6, 8, 6, 0);
                } else {
                    drawString(new StringBuffer().append("防御书").append(battleTable[2][0] == 0 ? "无" : "有").toString(), anchor[0] - 29 - 15, anchor[1] - 14 + 23 + 4, 5931419, 0);
                }
            } else {
                i = 11;
            }
            // The material row is drawn for every action type, shifted up by i.
            if (ctr == 1) {
                drawImage(tileImages2[14], anchor[0] - 67, anchor[1] - 18 - i);
            } else {
                drawImage(tileImages2[13], anchor[0] - 67, anchor[1] - 18 - i);
            }
            drawImage(iconImages4[battleTable[1][3]], anchor[0] - 65, anchor[1] - 16 - i);
            // The fee line appears only once a material is chosen, so the cost is never shown for
            // an empty slot.
            if (battleTable[1][0] > 0) {
                drawString(itemNames2[1], anchor[0] - 29 - 15, anchor[1] - 13 - i, 14884382, 0);
                drawString(new StringBuffer().append("费用").append(fee).append("两").toString(), anchor[0], anchor[1] + 7 + 10 + 16 - i, 11740182, 1);
            } else if (actionType == 0) {
                drawString("材料物品", anchor[0] - 29 - 15, anchor[1] - 12, 5931419, 0);
            } else if (actionType == 1) {
                drawString("选冶炼书", anchor[0] - 29 - 15, anchor[1] - 12, 5931419, 0);
            } else if (actionType == 2) {
                drawString("选冶炼书", anchor[0] - 29 - 15, anchor[1] - 12 - i, 5931419, 0);
            }
            fillRectAlpha(anchor[0] - 72, anchor[1] + 39 + 17, 144, 1, 9879143);
            // two buttons: the action title and cancel
            i2 = 0;
            while(true) {
                if (i2 >= 2) {
                    // The loop is the method's last statement, so this return simply ends the
                    // drawing.
                    return;
                }
                // The highlight follows selectedRow only while focus is on the button row. Button
                // 1 swaps the label to 取消, and the buttons are spaced 62 px apart.
                if (i2 == selectedRow && ctr == 3) {
                    drawBox(anchor[0] - 50 + (i2 * 62), anchor[1] + 41 + 15, 48, 21, 9879143, 14870271);
                }
                if (i2 == 1) {
                    s = "取消";
                }
                drawString(s, anchor[0] - 46 + (i2 * 62), anchor[1] + 45 + 12, 8479307, 0);
                i2++;
            }
        } else if (screenId2 == 34) {
            // Advances once per draw until it reaches 10. With a start of 0, the roll happens on
            // the 11th call, in the same call that sets battleStep.
            if (battleFrame < 10) {
                battleFrame++;
            } else {
                battleStep = 1;
            }
            drawBox(anchor[0] - 74, anchor[1] - 34, 148, 69, 12246672, 9879143);
            drawBox(anchor[0] - 73, anchor[1] - 33, 146, 67, 9879143, 15987653);
            fillRectAlpha(anchor[0] - 72, anchor[1] - 32, 144, 19, 13167773);
            fillRectAlpha(anchor[0] - 72, anchor[1] - 32 + 19, 144, 1, 9879143);
            if (actionType == 0) {
                s = "强化中";
            } else if (actionType == 1) {
                s = "冶炼中";
            } else {
                s = "制作中";
            }
            drawString(new StringBuffer().append(s).append("..").toString(), anchor[0], anchor[1] - 30, 8479307, 1);
            // Odd frames shift the text 20 px right and 15 px down, so it jitters between two
            // spots.
            drawString("哇塞!", ((anchor[0] - 35) - 12) - 10 + 25 + ((battleFrame % 2) * 20), (anchor[1] - 8) + ((battleFrame % 2) * 15), 8479307, 1);
            fillRectAlpha(anchor[0] - 72, anchor[1] + 7 + 18, 144, 1, 12246672);
            fillRectAlpha(anchor[0] - 72, anchor[1] + 7 + 19, 144, 7, 10272363);
            fillRectAlpha(anchor[0] - 72, anchor[1] + 7 + 20, 100, 5, 4679194);
            // The bar grows 7 px per frame while its left edge moves left. At battleFrame 10 it is
            // 100 px wide starting at anchor.x − 72, exactly covering the track drawn above.
            fillRectAlpha(((anchor[0] + 13) - (battleFrame * 7)) - 15, anchor[1] + 9 + 18, (battleFrame * 7) + 30, 5, 16765440);
            drawClippedImage(enemyImages[0], anchor[0] + 2 - 15, anchor[1] - 10, 54, 41, (battleFrame % 2) * 54, 0);
            if (battleStep == 1) {
                // Resolved only once per stage: the end of this block switches screenId2 to 36 and
                // clears battleStep.
                int iRandomInt = randomInt(0, 100);
                if (actionType == 0) {
                    // Example: attributes[11][1] = 2 while enhancing adds 10 to offsetY before the
                    // comparison.
                    offsetY += attributes[11][1] * 5;
                } else if (actionType == 1) {
                    offsetY += attributes[9][1] * 5;
                } else if (actionType == 2) {
                    offsetY += attributes[10][1] * 5;
                }
                if (iRandomInt <= offsetY) {
                    craftResult = 1;
                } else {
                    craftResult = 0;
                }
                // A successful craft still fails if loadMap followed by findEntrySlot finds no
                // slot (negative result).
                if (craftResult == 1 && actionType == 2) {
                    loadMap(counts[0], counts[1], 0);
                    if (findEntrySlot(mapHeader[1], mapHeader[0], counts[2]) < 0) {
                        craftResult = 0;
                    }
                }
                // On failure, enhance and smelt call spawnEnemy with the fixed arguments 10, 31,
                // 1, 1 when a book was used, or otherwise with the equipment's item index.
                if (craftResult == 0) {
                    if (actionType != 2) {
                        if (battleTable[2][1] == 1) {
                            spawnEnemy(10, 31, 1, 1);
                        } else {
                            spawnEnemy(battleTable[0][2], 0, 1, 0);
                        }
                    }
                    // Without a book, every active enemyCards entry holding the failed item is
                    // passed to unequip and cleared. All 8 entries are scanned, so duplicates are
                    // all removed.
                    if (battleTable[2][1] == 0) {
                        i2 = 0;
                        while (true) {
                            int i3 = i2;
                            if (i3 >= 8) {
                                break;
                            }
                            if (enemyCards[i3][0] > 0 && enemyCards[i3][1] == battleTable[0][2]) {
                                unequip(battleTable[0][0], battleTable[0][2], i3);
                                enemyCards[i3][0] = 0;
                                enemyCards[i3][1] = 0;
                            }
                            i2 = i3 + 1;
                        }
                    }
                } else {
                    applyUpgrade();
                    if (battleTable[2][1] == 1) {
                        spawnEnemy(10, 31, 1, 1);
                    }
                }
                // Attack, defense and max stats are recomputed and the fee is taken on either
                // outcome, then progress is saved before the result stage is shown.
                computeAttack(difficulty);
                computeDefense(difficulty);
                updateMaxStats(0);
                stats2[11] = stats2[11] - fee;
                saveProgress();
                screenId2 = 36;
                stateTick = 0;
                battleStep = 0;
            }
        } else if (screenId2 == 36) {
            drawBox(anchor[0] - 59, anchor[1] - 60, 118, 120, 12246672, 9879143);
            drawBox(anchor[0] - 58, anchor[1] - 59, 116, 118, 9879143, 15987653);
            fillRectAlpha(anchor[0] - 57, anchor[1] - 58, 114, 19, 13167773);
            fillRectAlpha(anchor[0] - 57, anchor[1] - 58 + 19, 114, 1, 9879143);
            if (craftResult == 0) {
                if (actionType == 0) {
                    s = "强化失败!!";
                } else if (actionType == 1) {
                    s = "冶炼失败!!";
                } else {
                    s = "制作失败!!";
                }
            } else if (craftResult == 1) {
                if (actionType == 0) {
                    s = "强化成功!!";
                } else if (actionType == 1) {
                    s = "冶炼成功!!";
                } else {
                    s = "制作成功!!";
                }
            }
            drawString(s, anchor[0], anchor[1] - 54, 8479307, 1);
            if (craftResult == 0) {
                drawString("呵.. 真可惜", anchor[0], anchor[1] - 20, 8479307, 1);
                drawString("下次再来吧..", anchor[0], anchor[1], 8479307, 1);
            } else if (craftResult == 1) {
                drawString("哈哈,太好了.", anchor[0], anchor[1] - 20, 8479307, 1);
                drawString("没白忙活.", anchor[0], anchor[1], 8479307, 1);
            }
            drawBox(anchor[0] - 24, anchor[1] + 33, 48, 23, 9879143, 14870271);
            drawString("确认", anchor[0], anchor[1] + 38, 8479307, 1);
        }
    }

    /**
     * Draws the bottom HUD: the portrait and level of the selected entry, the colored bonus gauge,
     * the number from stats2[0], the HP/MP/third bars and five quick slots with their key digits.
     */
    private void drawEquipPanel() {
        int i;
        int i2 = 0;
        int[] iArr = new int[10];
        // Key digits printed on slots 0–4. The fifth entry is never set, so slot 4 shows 0.
        int[] iArr2 = new int[5];
        iArr2[0] = 1;
        iArr2[1] = 3;
        iArr2[2] = 7;
        iArr2[3] = 9;
        Image modelImage = null;
        // On screens wider than 240 px, extra copies of uiImages[7] fill both outer edges.
        if (screenSize2[0] > 240) {
            drawImage(uiImages[7], (anchor[0] - 75) - 75, screenSize2[1] - 40);
            drawImage(uiImages[7], (anchor[0] - 90) - 90, screenSize2[1] - 40);
            drawImage(uiImages[7], (anchor[0] + 60) + 60, screenSize2[1] - 40);
            drawImage(uiImages[7], (anchor[0] + 75) + 75, screenSize2[1] - 40);
        }
        drawImage(uiImages[13], anchor[0] - 120, screenSize2[1] - 40);
        drawImage(uiImages[7], anchor[0] + 90, screenSize2[1] - 40);
        drawImage(uiImages[10], anchor[0] - 90, screenSize2[1] - 40);
        drawImage(iconImages3[selectedIndex], anchor[0] - 90 + 6, screenSize2[1] - 40 + 12);
        drawClippedImage(digitImages[2], anchor[0] - 90 + 23, screenSize2[1] - 40 + 31, 3, 5, skillLevels[selectedIndex][0] * 3, 0);
        drawImage(uiImages[11], anchor[0] + 60, screenSize2[1] - 40);
        int i3 = 0;
        // bonusData[2] picks the gauge color. Other values leave 0, which is also the color used
        // for the blink frames.
        switch (bonusData[2]) {
            case 0:
                i3 = 5255451;
                break;
            case 1:
                i3 = 16776960;
                break;
            case 2:
                i3 = 16728576;
                break;
            case 3:
                i3 = 3843583;
                break;
            case 4:
                i3 = 5308218;
                break;
            default:
                break;
        }
        drawBox(anchor[0] + 63, screenSize2[1] - 9, 5, 5, i3, i3);
        if (bonusData[3] == 3 && screenFrame % 3 == 0) {
            // Gauge width is bonusData[1] × 18 / 40, so 40 gives the full 18 px and 20 gives 9 px.
            // Mode 3 draws it in color 0 on every third frame.
            fillRectAlpha(anchor[0] + 66, screenSize2[1] - 34, ((bonusData[1] * 18) / 40) + 0, 2, 0);
        } else {
            fillRectAlpha(anchor[0] + 66, screenSize2[1] - 34, 0 + ((bonusData[1] * 18) / 40), 2, i3);
        }
        if (bonusData[2] != 0 && bonusData[0] != 0) {
            drawImage(itemImages[bonusData[0] - 1], anchor[0] + 66, screenSize2[1] - 27);
        }
        fillRectAlpha(anchor[0] - 45 - 15, screenSize2[1] - 40, 120, 40, 8078633);
        int splitDigits = splitDigits(iArr, stats2[0]);
        drawImage(uiImages[0], anchor[0] - 45 - 15, screenSize2[1] - 46);
        // A single digit is shifted 4 px left so it sits where a two-digit number would be
        // centered.
        switch (splitDigits) {
            case 1:
                drawClippedImage(digitImages[2], (anchor[0] + 3) - 4, screenSize2[1] - 37, 3, 5, iArr[0] * 3, 0);
                break;
            default:
                int i4 = 0;
                while (true) {
                    int i5 = i4;
                    if (i5 >= splitDigits) {
                        break;
                    }
                    drawClippedImage(digitImages[2], (anchor[0] + 3) - (i5 << 2), screenSize2[1] - 37, 3, 5, iArr[i5] * 3, 0);
                    i4 = i5 + 1;
                }
                break;
        }
        // HP uses a 40 px scale: 50 of 100 gives 20 px. The clip starts at source x 40 − 20 = 20
        // and is placed at anchor.x − 15 − 20, so the bar stays anchored on its right end and
        // shrinks from the left.
        int i6 = (stats2[2] * 40) / maxHp;
        // MP uses a 39 px scale and the third bar 111 px; both are drawn from their left ends.
        int i7 = (stats2[3] * 39) / maxMp;
        int i8 = 0;
        if (attackBonus != 0) {
            i8 = (stats2[1] * 111) / attackBonus;
        }
        if (!(blinkFlag == 1 && screenFrame % 2 == 0)) {
            drawClippedImage(uiImages[1], (anchor[0] - 15) - i6, screenSize2[1] - 39, i6, 7, 40 - i6, 0);
        }
        drawClippedImage(uiImages[2], (anchor[0] + 64) - 48, screenSize2[1] - 39, i7, 7, 0, 0);
        drawClippedImage(uiImages[3], anchor[0] - 55, screenSize2[1] - 28, i8, 2, 111 - i8, 0);

        fillRectAlpha(anchor[0] - 59, screenSize2[1] - 24, 118, 23, 15722413);
        fillRectAlpha(anchor[0] - 58, screenSize2[1] - 24, 116, 23, 5066519);
        int i9 = 0;
        while(true) {
            // Five slots placed 23 px apart; the loop's exit is the method's return.
            int i10 = i9;
            if (i10 >= 5) {
                return;
            }
            drawImage(uiImages[12], (anchor[0] - 57) + (i10 * 23), screenSize2[1] - 24);
            if (slotData[i10][0] != 0) {
                if (slotData[i10][0] == 1) {
                    i = slotData[i10][1];
                    modelImage = iconImages4[itemTable[i][7]];
                } else if (slotData[i10][0] == 7) {
                    modelImage = itemImages[slotData[i10][1]];
                }
                if (modelImage != null) {
                    drawImage(modelImage, (anchor[0] - 55) + (i10 * 23), screenSize2[1] - 21);
                }
                // Kind-1 slots also print itemTable[..][4], right-aligned with 4 px per digit.
                if (slotData[i10][0] == 1) {
                    int splitDigits2 = splitDigits(iArr, itemTable[slotData[i10][1]][4]);
                    i2 = 0;
                    while(true) {
                        int i12 = i2;
                        if (i12 >= splitDigits2) {
                            break;
                        }
                        drawClippedImage(digitImages[1], ((anchor[0] - 43) + (i10 * 23)) - (i12 << 2), screenSize2[1] - 11, 5, 7, iArr[i12] * 5, 0);
                        i2 = i12 + 1;
                    }
                } else if (slotData[i10][0] == 7 && slotData[i10][2] == 0) {
                    // cooldown overlay shrinks as frames pass; the frame counter wraps at 9999
                    int i13 = screenFrame - enemyTimers[i10][0];
                    if (i13 < 0) {
                        i13 += 9999;
                    }
                    // Example: a 90-frame cooldown that started 45 frames ago gives i14 = 9, so
                    // the overlay starts 9 px lower with 9 rows left. A start at 9990 with
                    // screenFrame at 5 gives −9985 + 9999 = 14 elapsed frames.
                    int i14 = (i13 * 18) / enemyTimers[i10][1];
                    drawClippedImage(uiImages[9], (anchor[0] - 54) + (i10 * 23), (screenSize2[1] - 21) + i14, 16, 18 - i14, 0, i14);
                }
            }
            // Key digit from iArr2, cut from the 5 px wide digit strip.
            drawClippedImage(digitImages[1], (anchor[0] - 55) + (i10 * 23), screenSize2[1] - 22, 5, 7, iArr2[i10] * 5, 0);
            i9 = i10 + 1;
        }
    }

    /**
     * Switches to stage 47 and hands i to loadText along with the fixed second argument 3.
     */
    private void showScreen(int i) {
        screenId2 = 47;
        loadText(i, 3);
    }

    /**
     * Scrolls the messages list upward 4 px per call and draws it in one of two styles: 0 gets the
     * centered style with two footer images, any other value the offset style with leading
     * characters stripped.
     */
    private void drawCreditsScroll(int i) {
        int i3;
        boolean z = false;
        // When the first line reaches the top limit it is dropped: lineY jumps down 20 and
        // scrollOffset advances, with no movement on that call. For example, panelWidth + 8
        // becomes +4, then +0, then +20 with the next line first.
        if (lineY <= panelWidth) {
            lineY += 20;
            scrollOffset++;
        } else {
            lineY -= 4;
        }
        int i4 = lineY;
        int i5 = scrollOffset;
        while (!z) {
            // Drawing stops at y ≥ panelX + 20 or at index lineCount − 1, so indices up to
            // lineCount − 2 are drawn.
            if (i4 < panelX + 20 && i5 < lineCount - 1) {
                // lines inside the middle band are drawn brighter
                if (i4 >= panelWidth + 40 && i4 <= panelX - 40) {
                    if (i == 0) {
                        i3 = 16764685;
                    } else {
                        i3 = 16777215;
                    }
                } else if (i == 0) {
                    i3 = 10449671;
                } else {
                    i3 = 9868950;
                }
                if (i == 0) {
                    drawString(messages[i5], anchor[0] - 40, i4, i3, 0);
                } else if (i5 % 2 == 0) {
                    drawString(messages[i5].substring(2), anchor[0] - 50, i4, i3, 0);
                } else {
                    drawString(messages[i5].substring(1), anchor[0] - 50, i4, i3, 0);
                }
                i4 += 20;
                i5++;
                continue;
            }
            z = true;
        }
        // Opaque bands of height headerHeight at the top and bottom hide lines that scroll into
        // them.
        fillRectAlpha(0, 0, screenSize2[0], headerHeight, 0);
        fillRectAlpha(0, screenSize2[1] - headerHeight, screenSize2[0], headerHeight, 0);
        if (i == 0) {
            drawClippedImage(uiImages2[13], screenSize2[0] - 59, screenSize2[1] - 16, 59, 14, 0, 0);
            drawClippedImage(uiImages2[16], 0 + 1, screenSize2[1] - 16, 59, 14, 0, 0);
        }
        // For style 0, reaching the end sets the next screen (11) and its phase fields once. For
        // other styles, fadeStep grows by 1 on every call while at the end.
        if (scrollOffset == lineCount) {
            if (i == 0) {
                nextState = 0;
                nextScreen = 11;
                animTick2 = 1;
                actionPhase = 0;
                return;
            }
            fadeStep++;
        }
    }

    /**
     * Shows the current entry's text in a translucent band while its timer is below 15.
     */
    private void drawPopup() {
        if (chests[npcIndex].timer < 15) {
            setAlpha(150);
            fillRectAlpha(0, 27, screenSize2[0], 25, 13014);
            // Alpha is restored to 255 so later drawing is opaque again.
            setAlpha(255);
            drawString(chests[npcIndex].text, anchor[0], 27 + 2 + 1, 16776960, 1);
        }
    }

    /**
     * Draws the character picker. Index 1 shows labels 5–9, and the portrait is the first third of
     * effectImages[difficulty]'s width.
     */
    private void drawCharacterSelect() {
        int i = 0;
        if (difficulty == 1) {
            i = 5;
        }
        drawBox((anchor[0] - 80) + 0, anchor[1] - 77, 160, 167, 12246672, 9879143);
        drawBox((anchor[0] - 79) + 0, anchor[1] - 76, 158, 165, 9879143, 15987653);
        fillRectAlpha((anchor[0] - 78) + 0, anchor[1] - 75, 156, font.getHeight() + 2, 13167773);
        fillRectAlpha((anchor[0] - 78) + 0, (anchor[1] - 75) + font.getHeight() + 2, 156, 1, 9879143);
        drawString("选择人物", anchor[0] + 0, anchor[1] - 71, 8479307, 1);
        for (int i2 = 0; i2 < 5; i2++) {
            drawString(itemLabels[i2 + i], (anchor[0] - 37) + 0, ((anchor[1] - 26) + (i2 * font.getHeight())) - font.getHeight(), 8479307, 0);
        }
        drawBox((anchor[0] - 74) + 0, anchor[1] - 37, 33, 66, 14934965, 15987653);
        drawClippedImage(effectImages[difficulty], ((anchor[0] - 58) + 0) - (effectImages[difficulty].getWidth() / 3 / 2), ((anchor[1] - 26) + 49) - effectImages[difficulty].getHeight() - 17, effectImages[difficulty].getWidth() / 3, effectImages[difficulty].getHeight(), 0, 0);
        fillRectAlpha((anchor[0] - 65) + 0, anchor[1] + 9, 15, 1, 9879143);
        // The clip's source x is 20 for index 0 and 0 for index 1, so each character shows a
        // different half of the 40 px strip.
        drawClippedImage(effectImages[2], (anchor[0] - 68) + 0, anchor[1] + 9 + 3, 20, 10, 20 - (difficulty * 20), 0);
        fillRectAlpha((anchor[0] - 78) + 0, (anchor[1] + 50) + 10, 156, 1, 9879143);
        // The highlight moves 52 px right for index 1, placing it under the second name.
        drawBox((anchor[0] - 48) + 0 + (difficulty * 52), anchor[1] + 54 + 10, 48, font.getHeight() + 3, 9879143, 14870271);
        drawString("诺雷", (anchor[0] - 23) + 0, (anchor[1] + 58) + 10, 8479307, 1);
        drawString("夜彤", anchor[0] + 29, (anchor[1] + 58) + 10, 8479307, 1);
    }

    /**
     * Outlines one region, chosen by bgmId, on one frame in three. Each case draws two nested
     * rectangles 1 px apart, giving a 2 px frame.
     */
    private void drawSelectionCursor() {
        if (currentFrame % 3 == 0) {
            if (bgmId == 0) {
                drawRect((anchor[0] - 89) + 0, screenSize2[1] - 41, 27, 39, 16711680);
                drawRect((anchor[0] - 90) + 0, screenSize2[1] - 42, 29, 41, 16711680);
                return;
            }
            if (bgmId == 1) {
                drawRect((anchor[0] + 45) + 0, screenSize2[1] / 2 - 47, 27, 20, 16711680);
                drawRect((anchor[0] + 44) + 0, screenSize2[1] / 2 - 48, 29, 22, 16711680);
                return;
            }
            // Values 2–4 are three stacked rows 29 px apart: bgmId 3 sits 29 px below bgmId 2.
            if (bgmId >= 2 && bgmId <= 4) {
                drawRect((anchor[0] - 73) + 0, (screenSize2[1] / 2) - 24 + ((bgmId - 2) * 29), 146, 27, 16711680);
                drawRect((anchor[0] - 74) + 0, (screenSize2[1] / 2) - 25 + ((bgmId - 2) * 29), 148, 29, 16711680);
                return;
            }
            if (bgmId == 5) {
                drawRect((anchor[0] - 74) + 0, ((screenSize2[1] / 2) - 24) + 58 - 3 - 3, 147, 27, 16711680);
                drawRect((anchor[0] - 75) + 0, ((screenSize2[1] / 2) - 24) + 58 - 3 - 4, 149, 29, 16711680);
                return;
            }
            if (bgmId == 6) {
                drawRect(9, screenSize2[1] - 56, 19, 19, 16711680);
                drawRect(8, screenSize2[1] - 57, 21, 21, 16711680);
                return;
            }
            // Values 7 and 9 outline two separate regions at once.
            if (bgmId == 7) {
                drawRect((anchor[0] - 51) + 0, (screenSize2[1] / 2) - 47, 38, 17, 16711680);
                drawRect((anchor[0] - 52) + 0, (screenSize2[1] / 2) - 48, 40, 19, 16711680);
                drawRect((anchor[0] + 29) + 0, ((screenSize2[1] / 2) - 47) + 109, 42, 14, 16711680);
                drawRect((anchor[0] + 28) + 0, ((screenSize2[1] / 2) - 48) + 109, 44, 16, 16711680);
                return;
            }
            if (bgmId == 8) {
                drawRect((anchor[0] - 58) + 0, screenSize2[1] - 25, 91, 24, 16711680);
                drawRect((anchor[0] - 59) + 0, screenSize2[1] - 26, 93, 26, 16711680);
                return;
            }
            if (bgmId == 9) {
                drawRect((anchor[0] - 58) + 0, screenSize2[1] - 25, 23, 24, 16711680);
                drawRect((anchor[0] - 59) + 0, screenSize2[1] - 26, 25, 26, 16711680);
                drawRect((anchor[0] + 61) + 0, screenSize2[1] - 41, 27, 39, 16711680);
                drawRect((anchor[0] + 60) + 0, screenSize2[1] - 42, 29, 41, 16711680);
                return;
            }
            if (bgmId == 10) {
                drawRect((anchor[0] + 61) + 0, screenSize2[1] - 41, 27, 39, 16711680);
                drawRect((anchor[0] + 60) + 0, screenSize2[1] - 42, 29, 41, 16711680);
            }
        }
    }
}
