/*
 * Draws one on-screen actor and the markers around it, all from state held in this object's
 * fields. paintActor turns the world position into screen coordinates with cameraOffset and picks
 * one of three body drawings: a walking strip, an action strip with an optional overlay, or a
 * two-piece body split at the waist. It then adds special-round effects, choice overlays, a
 * progress bar, slot icons, floating number bubbles and an alert badge. paintEffect draws small
 * hint images around the feet and is called before the body for facing 1 and after it for the
 * other facings. The drawing reads its inputs and, apart from advancing moveSteps, changes no
 * field.
 */
package game;
import javax.microedition.lcdui.Image;

/**
 * Every drawing call below (drawImage, drawClippedImage, setAlpha, fillRectAlpha, drawCharacter,
 * splitDigits) is made on this object.
 */
final class GameScreen extends ScreenPainter implements Runnable {
    private main midlet;
    private Thread thread;
    /**
     * Sprite table indexed by role: 0-3 are three-frame walking strips per facing, 4-7 are
     * three-frame action strips (facing + 4), 8-11 are action overlays (8 + facing), and 12-14 are
     * used by the choice overlays.
     */
    private Image[] attackFrames;
    private Image[] iconImages;
    /**
     * Entries 0 and 1 alternate as a two-frame pulse, and entries 3-5 cycle with frameTick2 % 3
     * for the alert flash.
     */
    private Image[] barImages;
    private Image[] hintImages;
    private Image[] effectImages;
    /**
     * Glyph strips ten pixels wide per digit, so digit d is clipped from source x d * 10. Only
     * entries 3, 4 and 5 are used.
     */
    private Image[] digitImages;
    /**
     * Entry 0 is drawn for alertType 1 and entry 22 for alertType 2.
     */
    private Image[] badgeFrames;
    private int frameTick2;
    private int ghostState;
    /**
     * Element 0 is subtracted from world x and element 1 from world y to get screen coordinates.
     */
    private int[] cameraOffset;
    private int moveState;
    private int difficulty;
    private int gridX;
    private int gridY;
    private int selectedIndex;
    private int alertType;
    private int alertTime;
    private int walkStep;
    private int facing2;
    private int controlLock;
    private int actionCode2;
    private int choiceLocked;
    private int moveActive;
    private int animFrame2;
    private int maxSteps;
    private int moveSteps;
    private int actionResult;
    private int hoverOffset;
    /**
     * Five rows are read. Column 0 is a kind (zero or less means empty, 1 is an icon, 3 adds an
     * extra icon, 4 and 5 pick a digit strip), column 1 the number shown, columns 2 and 3 the
     * world x and y.
     */
    private int[][] bubbles;
    /**
     * Two slots: column 0 picks the icon variant (0 or 1), and the slot is drawn only when column
     * 1 equals 1.
     */
    private int[][] choiceRecord;
    private int blinkCount;
    private int effectTimer;
    private int specialMode;
    private int phase;
    private int bonusRound;
    private int attackBase;
    private int damageDiv;
    private int active4;
    private int blocked;
    private int altFrame;

    /**
     * Takes world coordinates, usually the actor's foot point. Draw order matters because later
     * images cover earlier ones: front effect, body, back effect, alert flash, progress bar or
     * choice overlay, slot icons, bubbles, badge.
     */
    private void paintActor(int x, int y) {
        int offsetX = 0;
        int offsetY = 0;
        int auraY = 0;
        int pad = 0;
        int pattern = 1;
        int spareA = 0;
        int labelDx = 0;
        int labelDy = 0;
        int spareB = 0;
        int spareC = 0;
        int spareD = 0;
        // Scratch buffer for splitDigits. Ten entries fit every decimal digit of a non-negative
        // int.
        int[] counts = new int[10];
        int sx = x - this.cameraOffset[0];
        int sy = y - this.cameraOffset[1];
        // offsetX and offsetY are used only by the split-body drawing at the end of the outer
        // branch. They move the upper half down 2 or 6 px, and sideways by 3 or 7 px when facing 2
        // or 3.
        if (this.actionResult == 1) {
            offsetY = 2;
        } else if (this.actionResult == 2) {
            offsetY = 6;
        }
        switch (this.facing2) {
            case 2: {
                if (this.actionResult == 1) {
                    offsetX = 3;
                    break;
                }
                if (this.actionResult == 2) {
                    offsetX = 7;
                    break;
                }
                break;
            }
            case 3: {
                if (this.actionResult == 1) {
                    offsetX = -3;
                    break;
                }
                if (this.actionResult == 2) {
                    offsetX = -7;
                    break;
                }
                break;
            }
        }
        // With auraY at 10, paintEffect moves its hint cluster 10 px right for facing 2 and 10 px
        // left for facing 3.
        if (this.controlLock == 1 && (this.actionCode2 == 2 || this.actionCode2 == 3)) {
            auraY = 10;
        }
        // For facing 1 the hint effect is drawn before the body so the body covers it, and it sits
        // 10 px higher than for other facings.
        if (this.facing2 == 1 && this.effectTimer > 0) {
            this.paintEffect(this.blinkCount, this.facing2, sx, sy - 10, auraY, this.effectTimer);
        }
        // actionResult 0 uses the full sprites. Any other value takes the split-body branch below.
        if (this.actionResult == 0) {
            int baseY = sy;
            int baseX = sx;
            GameScreen self = this;
            int spare1 = 0;
            int spare2 = 0;
            int spare3 = 0;
            int spare4 = 0;
            int spare5 = 0;
            int flip = 0;
            // Walking cycle over strip columns. Column 0 is the standing pose, used whenever
            // moveState is 0, so walkStep must stay within 0-3.
            int[] steps = new int[]{1, 2, 1, 2};
            int spriteX = 0;
            int spriteY = 0;
            int fxX = 0;
            int fxY = 0;
            int hasFx = 0;
            int spare6 = 0;
            int drawDefault = 0;
            if (self.actionCode2 == 0) {
                int facing = self.facing2;
                // Each strip holds three equal frames side by side, so one frame is a third of the
                // image width.
                int frameW = self.attackFrames[facing].getWidth() / 3;
                int frameH = self.attackFrames[facing].getHeight();
                int frame = self.moveState == 0 ? 0 : steps[self.walkStep];
                // Anchors the frame bottom-centre on the foot point. For example, sx 100 with
                // frameW 24 gives drawX 88, and facing 2 at difficulty 0 moves it to 78.
                int drawX = baseX - frameW / 2;
                int drawY = baseY - frameH;
                if (self.difficulty == 0) {
                    switch (self.facing2) {
                        case 2: {
                            drawX -= 10;
                            break;
                        }
                        case 3: {
                            drawX += 10;
                            break;
                        }
                    }
                } else {
                    switch (self.facing2) {
                        case 2: {
                            drawX -= 3;
                            break;
                        }
                        case 3: {
                            drawX += 5;
                            break;
                        }
                    }
                }
                // Copies the chosen column (source x frameW * frame) from the walking strip.
                self.drawClippedImage(self.attackFrames[facing], drawX, drawY, frameW, frameH, frameW * frame, 0);
                if (self.blocked == 1) {
                    self.drawCharacter(drawX, drawY, 0, frame);
                }
                if (self.altFrame == 1) {
                    self.drawCharacter(drawX, drawY, 0, frame);
                }
            } else {
                // Action strips sit four entries after the walking strips for the same facing.
                int frameIdx = self.facing2 + 4;
                int frameW = self.attackFrames[frameIdx].getWidth() / 3;
                int frameH = self.attackFrames[frameIdx].getHeight();
                // Difficulty 1 uses one fixed placement per facing. Otherwise the placement also
                // gets a small nudge for actionCode2 2 and 3, since those draw different columns.
                if (self.difficulty == 1) {
                    switch (self.facing2) {
                        case 0: {
                            spriteX = baseX - 17;
                            spriteY = baseY - frameH;
                            break;
                        }
                        case 1: {
                            spriteX = baseX - 18;
                            spriteY = baseY - frameH;
                            break;
                        }
                        case 2: {
                            spriteX = baseX - 28;
                            spriteY = baseY - 30;
                            break;
                        }
                        case 3: {
                            spriteX = baseX - 10;
                            spriteY = baseY - 30;
                            break;
                        }
                    }
                } else {
                    switch (self.facing2) {
                        case 0: {
                            spriteX = baseX - 18;
                            spriteY = baseY - frameH;
                            if (self.actionCode2 == 2) {
                                spriteX -= 5;
                                spriteY -= 2;
                                break;
                            }
                            if (self.actionCode2 == 3) {
                                spriteX += 6;
                                spriteY -= 2;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            spriteX = baseX - 17;
                            spriteY = baseY - 38;
                            if (self.actionCode2 == 2) {
                                ++spriteX;
                                spriteY += 6;
                                break;
                            }
                            if (self.actionCode2 == 3) {
                                spriteX -= 4;
                                spriteY += 13;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            spriteX = baseX - 35;
                            spriteY = baseY - 38;
                            if (self.actionCode2 == 2) {
                                spriteX -= 4;
                                spriteY += 7;
                                break;
                            }
                            if (self.actionCode2 == 3) {
                                spriteX -= 5;
                                ++spriteY;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            spriteX = baseX - 15;
                            spriteY = baseY - 38;
                            if (self.actionCode2 == 2) {
                                spriteX += 4;
                                spriteY += 7;
                                break;
                            }
                            if (self.actionCode2 == 3) {
                                spriteX += 5;
                                ++spriteY;
                            }
                            break;
                        }
                    }
                }
                // Codes 4 and up draw column 0 plus an overlay image. fxX and fxY are its offset
                // from the sprite's top-left, used only at the default draw.
                if (self.actionCode2 >= 4) {
                    hasFx = 1;
                    flip = 0;
                    if (self.difficulty == 1) {
                        switch (self.facing2) {
                            case 0: {
                                fxX = 6;
                                fxY = 11;
                                break;
                            }
                            case 1: {
                                fxX = 8;
                                fxY = 19;
                                break;
                            }
                            case 2: {
                                fxX = 7;
                                fxY = 8;
                                break;
                            }
                            case 3: {
                                fxX = 23;
                                fxY = 8;
                            }
                        }
                    } else {
                        switch (self.facing2) {
                            case 0: {
                                fxX = 25;
                                fxY = 17;
                                break;
                            }
                            case 1: {
                                fxX = 8;
                                fxY = 30;
                                break;
                            }
                            case 2: {
                                fxX = 26;
                                fxY = 22;
                                break;
                            }
                            case 3: {
                                fxX = 13;
                                fxY = 22;
                            }
                        }
                    }
                } else if (self.actionCode2 > 0) {
                    if (self.actionCode2 == 2) {
                        flip = 1;
                    } else if (self.actionCode2 == 3) {
                        flip = 2;
                    }
                }
                // In special mode the bonusRound case decides what is drawn and phase steps the
                // animation. Cases 2, 4, 5 and 9 draw no action sprite, case 6 draws it itself,
                // and any other round falls back to the default draw.
                if (self.specialMode == 1) {
                    switch (self.bonusRound) {
                        case 2: {
                            // (frameTick2 % 2 << 1) is 0 or 2, so the image bobs 2 px on alternate
                            // ticks.
                            self.drawImage(self.effectImages[0], baseX - self.effectImages[0].getWidth() / 2, baseY - self.effectImages[0].getHeight() - (this.frameTick2 % 2 << 1));
                            self.drawImage(self.barImages[this.phase % 2], baseX - 19, baseY - 14);
                            // phase % 4 is a four-step shrink: steps 0-1 draw images 1 and 2, step
                            // 2 draws 2 and 3, and step 3 draws only 3. The offsets centre each
                            // image on the same point 18 px above the base.
                            if (this.phase % 4 == 0 || this.phase % 4 == 1) {
                                self.drawImage(self.effectImages[1], baseX - 22, baseY - 18 - 22);
                                self.drawImage(self.effectImages[2], baseX - 14, baseY - 18 - 14);
                                break;
                            }
                            if (this.phase % 4 != 2 && this.phase % 4 != 3) break;
                            if (this.phase % 4 == 2) {
                                self.drawImage(self.effectImages[2], baseX - 14, baseY - 18 - 14);
                            }
                            self.drawImage(self.effectImages[3], baseX - 7, baseY - 18 - 7);
                            break;
                        }
                        case 4: {
                            // Runs only for phases 1-6, and phase - 1 picks both an offset and
                            // effectImages entry 0-5. For phase 3, offset (27, 16) puts
                            // effectImages[2] at baseX - 26, baseY - 51.
                            if (this.phase <= 0 || this.phase >= 7) break;
                            self.drawImage(self.effectImages[6], baseX - 36, baseY - 70 - (this.frameTick2 % 2 << 1));
                            self.drawImage(self.effectImages[7], baseX - self.effectImages[7].getWidth() / 2, baseY - self.effectImages[7].getHeight() - (this.frameTick2 % 2 << 1));
                            // Three-frame strip, 46 px per frame, column chosen by frameTick2 % 3.
                            self.drawClippedImage(self.effectImages[8], baseX - 23, baseY - 11, 46, 13, this.frameTick2 % 3 * 46, 0);
                            switch (this.phase - 1) {
                                case 0: {
                                    fxX = 27;
                                    fxY = 52;
                                    break;
                                }
                                case 1: {
                                    fxX = 34;
                                    fxY = 17;
                                    break;
                                }
                                case 2: {
                                    fxX = 27;
                                    fxY = 16;
                                    break;
                                }
                                case 3: {
                                    fxX = 16;
                                    fxY = 9;
                                    break;
                                }
                                case 4: {
                                    fxX = 11;
                                    fxY = 6;
                                    break;
                                }
                                case 5: {
                                    fxX = 8;
                                    fxY = 3;
                                }
                            }
                            self.drawImage(self.effectImages[this.phase - 1], baseX + fxX - 5 - 48, baseY + fxY - 9 - 58);
                            break;
                        }
                        case 5: {
                            if (this.phase <= 0) break;
                            // Upper image pulses between alpha 27 on even phases and 104 on odd
                            // phases, then alpha goes back to 255 for the rest.
                            if (this.phase % 2 == 0) {
                                self.setAlpha(27);
                            } else {
                                self.setAlpha(104);
                            }
                            self.drawImage(self.effectImages[7], baseX - 36, baseY - 70 - (this.frameTick2 % 2 << 1));
                            self.setAlpha(255);
                            self.drawImage(self.effectImages[6], baseX - 11, baseY - 31 - (this.frameTick2 % 2 << 1));
                            self.drawClippedImage(self.barImages[this.phase % 2], baseX - 19, baseY - 14, 38, 14, 0, 0);
                            break;
                        }
                        case 6: {
                            // Early phases show only the sprite and an image that rises 2 px per
                            // phase.
                            if (this.phase <= 1) {
                                self.drawClippedImage(self.attackFrames[frameIdx], spriteX, spriteY, frameW, frameH, frameW * flip, 0);
                                self.drawImage(self.effectImages[0], baseX - 35, baseY - 59 - (this.phase << 1));
                                break;
                            }
                            // Grid cells are 20 px: gridX * 20 + 10 is the cell's centre and -13
                            // is half the 26 px frame. For gridX 3 with no scroll this gives 57.
                            // fxY puts the 57 px tall frame's bottom on the cell's lower edge.
                            fxX = self.gridX * 20 + 10 - self.cameraOffset[0] - 13;
                            fxY = (self.gridY + 1) * 20 - self.cameraOffset[1] - 57;
                            // Phases 2-5 map to strip columns 0-3. Later phases subtract 4, so
                            // phases 6 and 7 replay columns 2 and 3.
                            int fxStep = this.phase > 5 ? this.phase - 4 : this.phase - 2;
                            self.setAlpha(204);
                            self.drawClippedImage(self.effectImages[1], fxX, fxY - 20, 26, 57, fxStep * 26, 0);
                            self.setAlpha(255);
                            self.drawClippedImage(self.attackFrames[frameIdx], spriteX, spriteY, frameW, frameH, frameW * flip, 0);
                            self.setAlpha(204);
                            self.drawImage(self.effectImages[0], baseX - 35, baseY - 59 - (this.phase << 1));
                            // Repeats the effect one cell left, one cell right and one cell below
                            // the target cell, partly transparent.
                            self.drawImage(self.effectImages[2], fxX - 20, fxY + 46);
                            self.drawImage(self.effectImages[2], fxX + 20, fxY + 46);
                            self.drawImage(self.effectImages[2], fxX, fxY + 20 + 46);
                            self.drawClippedImage(self.effectImages[1], fxX - 20, fxY, 26, 57, fxStep * 26, 0);
                            self.drawClippedImage(self.effectImages[1], fxX + 20, fxY, 26, 57, fxStep * 26, 0);
                            self.drawClippedImage(self.effectImages[1], fxX, fxY + 20, 26, 57, fxStep * 26, 0);
                            self.setAlpha(255);
                            break;
                        }
                        case 9: {
                            self.drawImage(self.effectImages[0], baseX - self.effectImages[0].getWidth() / 2, baseY - self.effectImages[0].getHeight() - (this.frameTick2 % 2 << 1));
                            break;
                        }
                        // Unlisted rounds draw the ordinary action sprite.
                        default: {
                            drawDefault = 1;
                        }
                    }
                } else if (self.choiceLocked != 1 || self.difficulty != 0 || this.selectedIndex != 1 || this.moveActive != 1) {
                    if (this.choiceLocked != 1 || this.difficulty != 1 || this.selectedIndex != 1 || this.moveActive != 1) {
                        drawDefault = 1;
                    }
                }
                if (drawDefault == 1) {
                    self.drawClippedImage(self.attackFrames[frameIdx], spriteX, spriteY, frameW, frameH, frameW * flip, 0);
                    // The action overlay is drawn only for codes 4 and up, and only when no choice
                    // is locked and special mode is off.
                    if (hasFx == 1 && self.choiceLocked == 0 && self.specialMode == 0) {
                        self.drawImage(self.attackFrames[8 + self.facing2], spriteX + fxX, spriteY + fxY);
                    }
                }
                if (self.blocked == 1) {
                    self.drawCharacter(spriteX, spriteY, 1, this.actionCode2);
                }
                if (self.altFrame == 1) {
                    self.drawCharacter(spriteX, spriteY, 1, this.actionCode2);
                }
            }
        } else {
            // Split body: first the bottom 10 rows of frame 0 at the foot point, then the top 20
            // rows moved by offsetX/offsetY. Both pieces are lifted by hoverOffset.
            this.drawClippedImage(this.attackFrames[this.facing2], sx + (this.facing2 == 2 ? -22 : -8), sy - 10 - this.hoverOffset, this.attackFrames[this.facing2].getWidth() / 3, 10, 0, this.attackFrames[this.facing2].getHeight() - 10);
            this.drawClippedImage(this.attackFrames[this.facing2], sx + (this.facing2 == 2 ? -22 : -8) + offsetX, sy - 32 + offsetY - this.hoverOffset, this.attackFrames[this.facing2].getWidth() / 3, 20, 0, 0);
        }
        // Non-facing-1 effects go over the body, 2 px below the foot point.
        if (this.facing2 != 1 && this.effectTimer > 0) {
            this.paintEffect(this.blinkCount, this.facing2, sx, sy + 2, auraY, this.effectTimer);
        }
        if (this.alertType >= 1) {
            // Ticks since the alert began. The flash shows during the first six of them.
            int age = this.frameTick2 - this.alertTime < 0 ? 9999 + this.alertTime : this.frameTick2 - this.alertTime;
            if (age < 6) {
                this.drawClippedImage(this.barImages[3 + this.frameTick2 % 3], sx - this.barImages[3 + this.frameTick2 % 3].getWidth() / 2, sy - this.barImages[3 + this.frameTick2 % 3].getHeight() / 2 - 16, this.barImages[3 + this.frameTick2 % 3].getWidth(), this.barImages[3 + this.frameTick2 % 3].getHeight(), 0, 0);
            }
        }
        // The progress bar uses barImages 3-5 as an animated marker above the actor.
        if (this.active4 == 1) {
            this.drawClippedImage(this.barImages[3 + this.frameTick2 % 3], sx - this.barImages[3 + this.frameTick2 % 3].getWidth() / 2, sy - this.barImages[3 + this.frameTick2 % 3].getHeight() / 2 - 16, this.barImages[3 + this.frameTick2 % 3].getWidth(), this.barImages[3 + this.frameTick2 % 3].getHeight(), 0, 0);
            if (this.active4 == 1) {
                // progress bar; blinks once full
                int elapsed = this.frameTick2 - this.attackBase < 0 ? this.frameTick2 + 9999 - this.attackBase : this.frameTick2 - this.attackBase;
                // Dark frame 32x4, then an inner track 30x2. The fill is drawn over it as two
                // one-pixel lines.
                this.fillRectAlpha(sx - 16, sy - 4, 32, 4, 0);
                this.fillRectAlpha(sx - 15, sy - 3, 30, 2, 4210752);
                int barW;
                // Fill grows linearly over damageDiv ticks. With damageDiv 20 and elapsed 10 it is
                // 10 * 30 / 20 = 15 px. Once full, pattern takes frameTick2 % 2, so the full bar
                // shows only on odd ticks.
                if (elapsed >= this.damageDiv) {
                    barW = 30;
                    pattern = this.frameTick2 % 2;
                } else {
                    barW = elapsed * 30 / this.damageDiv;
                }
                // pattern starts at 1, so a partial bar is drawn on every tick.
                if (pattern == 1) {
                    this.fillRectAlpha(sx - 15, sy - 3, barW, 1, 3790591);
                    this.fillRectAlpha(sx - 15, sy - 2, barW, 1, 32204);
                }
            }
        } else if (this.active4 == 0 && this.choiceLocked == 1) {
            // Idle marker alternates barImages 0 and 1 with animFrame2.
            if (this.moveActive == 0) {
                this.drawImage(this.barImages[this.animFrame2 % 2], sx - 19, sy - 12);
            }
            if (this.difficulty == 0 && this.moveActive == 1) {
                // Difficulty 0, selection 1: a four-step fade that is faint at steps 0 and 3 and
                // stronger at 1 and 2, above a bobbing image and the pulse bar.
                if (this.selectedIndex == 1) {
                    if (this.animFrame2 == 0 || this.animFrame2 == 3) {
                        this.setAlpha(27);
                    } else if (this.animFrame2 == 1 || this.animFrame2 == 2) {
                        this.setAlpha(104);
                    }
                    this.drawImage(this.attackFrames[13], sx - 36, sy - 70 - (this.frameTick2 % 2 << 1));
                    this.setAlpha(255);
                    this.drawImage(this.attackFrames[12], sx - 11, sy - 31 - (this.frameTick2 % 2 << 1));
                    this.drawImage(this.barImages[this.animFrame2 % 2], sx - 19, sy - 12);
                } else if (this.selectedIndex == 3) {
                    if (this.animFrame2 == 0 || this.animFrame2 == 3) {
                        this.setAlpha(154);
                    } else if (this.animFrame2 == 1 || this.animFrame2 == 2) {
                        this.setAlpha(77);
                    }
                    this.drawImage(this.attackFrames[12], sx - 33, sy - 76 - (this.frameTick2 % 2 << 1));
                    this.setAlpha(255);
                    this.drawClippedImage(this.attackFrames[13], sx - 23, sy - 11, 46, this.attackFrames[13].getHeight(), this.frameTick2 % 3 * 46, 0);
                }
            } else if (this.difficulty == 1 && this.moveActive == 1) {
                int frameSel;
                int dy;
                int dx;
                if (this.selectedIndex == 1) {
                    // Faint at the first and sixth steps, then alternating between alpha 104 and
                    // 154.
                    if (this.animFrame2 == 0 || this.animFrame2 == 5) {
                        this.setAlpha(27);
                    } else if (this.animFrame2 % 2 == 0) {
                        this.setAlpha(104);
                    } else {
                        this.setAlpha(154);
                    }
                    this.drawImage(this.attackFrames[13], sx - 36, sy - 70 - (this.frameTick2 % 2 << 1));
                    this.setAlpha(255);
                    this.drawImage(this.attackFrames[12], sx - 12, sy - 31 - (this.frameTick2 % 2 << 1));
                } else if (this.selectedIndex == 2) {
                    // moveSteps cycles 0, 1, 2 on each paint. Alpha goes 127, 204, 127 and the
                    // upper image rises 5 px per step. This is the only field this method writes.
                    if (this.moveSteps == 0 || this.moveSteps == 2) {
                        this.setAlpha(127);
                    } else if (this.moveSteps == 1) {
                        this.setAlpha(204);
                    }
                    dx = 0;
                    dy = 0;
                    // Moves the overlay one 20 px cell toward the facing: 0 is up, 1 down, 2 left,
                    // 3 right.
                    switch (this.facing2) {
                        case 0: {
                            dy = -20;
                            break;
                        }
                        case 1: {
                            dy = 20;
                            break;
                        }
                        case 2: {
                            dx = -20;
                            break;
                        }
                        case 3: {
                            dx = 20;
                        }
                    }
                    this.drawImage(this.attackFrames[12], sx - 35 + dx, sy - 59 - 5 * this.moveSteps + dy);
                    this.setAlpha(255);
                    this.drawImage(this.attackFrames[13], sx - 13 + dx, sy - 13 + dy);
                    if (this.moveSteps < 2) {
                        ++this.moveSteps;
                    } else {
                        this.moveSteps = 0;
                    }
                } else if (this.selectedIndex == 3) {
                    dx = 0;
                    dy = 0;
                    switch (this.facing2) {
                        case 0: {
                            dy = -20;
                            break;
                        }
                        case 1: {
                            dy = 20;
                            break;
                        }
                        case 2: {
                            dx = -20;
                            break;
                        }
                        case 3: {
                            dx = 20;
                        }
                    }
                    // With maxSteps 6 the three frames loop twice. Otherwise the first step uses
                    // frame 0, the last step frame 2, and the steps between use frame 1 with a 1
                    // px jitter.
                    if (this.maxSteps == 6) {
                        frameSel = this.animFrame2 % 3;
                    } else {
                        if (this.animFrame2 == 0) {
                            frameSel = 0;
                        } else if (this.animFrame2 + 1 == this.maxSteps) {
                            frameSel = 2;
                        } else {
                            frameSel = 1;
                            dx += this.frameTick2 % 2;
                        }
                    }
                    this.setAlpha(170);
                    // Frames are taken 47 px apart but clipped 46 px wide.
                    this.drawClippedImage(this.attackFrames[14], sx - 23 + dx, sy - 48 + dy, 46, 48, frameSel * 47, 0);
                    this.setAlpha(255);
                    this.drawClippedImage(this.attackFrames[13], sx - 23 + dx, sy - 11 + dy, 46, 13, this.frameTick2 % 3 * 46, 0);
                }
            }
        }
        // Slot 0 sits 15 px above slot 1. If the bubble row with the same index is active,
        // iconImages entries 2-3 are used instead of 0-1.
        for (int slot = 0; slot < 2; ++slot) {
            if (this.choiceRecord[slot][1] != 1) continue;
            int iconOffset = 0;
            int labelY = slot == 0 ? sy - 20 : sy - 5;
            if (this.bubbles[slot][0] > 0) {
                if (this.choiceRecord[slot][0] == 0) {
                    labelDx = 15;
                    labelDy = 18;
                } else if (this.choiceRecord[slot][0] == 1) {
                    labelDx = 17;
                    labelDy = 17;
                }
                iconOffset = 2;
            } else {
                if (this.choiceRecord[slot][0] == 0) {
                    labelDx = 17;
                    labelDy = 19;
                } else if (this.choiceRecord[slot][0] == 1) {
                    labelDx = 17;
                    labelDy = 19;
                }
            }
            // Icons are half-transparent unless ghostState is 1.
            if (this.ghostState != 1) {
                this.setAlpha(130);
            }
            this.drawImage(this.iconImages[iconOffset + this.choiceRecord[slot][0]], sx - labelDx, labelY - labelDy);
            this.setAlpha(255);
        }
        // Later rows are drawn more opaque and lower. Alpha is 255 - (4 - row) * 30, which is 135
        // for row 0 and 255 for row 4, and rows are raised (4 - row) * 7 px, 28 px for row 0.
        for (int bubble = 0; bubble < 5; ++bubble) {
            if (this.bubbles[bubble][0] <= 0) continue;
            int bubbleY = this.bubbles[bubble][3] - this.cameraOffset[1];
            if (this.bubbles[bubble][0] == 3) {
                // Extra icon for kind 3: rows 2-3 are opaque and centred, row 0 is 40 px right at
                // alpha 100, row 1 is 20 px right and row 4 is 40 px left, both at alpha 200.
                int alpha = bubble == 2 || bubble == 3 ? 255 : (bubble == 1 || bubble == 4 ? 200 : 100);
                this.setAlpha(alpha);
                int iconX = bubble == 2 || bubble == 3 ? this.bubbles[bubble][2] - this.cameraOffset[0] : this.bubbles[bubble][2] - this.cameraOffset[0] - (bubble - 2) * 20;
                this.drawImage(this.iconImages[5], iconX - this.iconImages[5].getWidth() / 2, bubbleY - (this.iconImages[5].getHeight() + 2));
                this.setAlpha(255);
            }
            this.setAlpha(255 - (4 - bubble) * 30);
            if (this.bubbles[bubble][0] != 1) {
                int kind = 3;
                // Kinds 4 and 5 choose their own digit strip, and every other kind uses strip 3.
                int count = this.splitDigits(counts, this.bubbles[bubble][1]);
                if (this.bubbles[bubble][0] == 4 || this.bubbles[bubble][0] == 5) {
                    kind = this.bubbles[bubble][0];
                }
                for (int k = 0; k < count; ++k) {
                    int bx = this.bubbles[bubble][2] - this.cameraOffset[0];
                    // Digit k goes 10 px left of digit k - 1, so counts[0] is rightmost. The
                    // height always comes from strip 3.
                    this.drawClippedImage(this.digitImages[kind], bx - k * 10, bubbleY - (this.digitImages[3].getHeight() + 2) - (4 - bubble) * 7, 10, 11, counts[k] * 10, 0);
                }
            } else {
                // Kind 1 shows an icon instead of digits.
                int bubbleX = this.bubbles[bubble][2] - this.cameraOffset[0];
                this.drawImage(this.iconImages[4], bubbleX - this.iconImages[4].getWidth() / 2, bubbleY - (this.iconImages[4].getHeight() + 2) - (4 - bubble) * 7);
            }
            this.setAlpha(255);
        }
        // The alert badge is drawn last, above everything else, bobbing 2 px on alternate ticks.
        if (this.alertType == 1) {
            this.drawClippedImage(this.badgeFrames[0], sx - 22, sy - 48 - (this.frameTick2 % 2 << 1), 45, 12, 0, 0);
        } else if (this.alertType == 2) {
            this.drawClippedImage(this.badgeFrames[22], sx - 22, sy - 48 - (this.frameTick2 % 2 << 1), 45, 12, 0, 0);
        }
    }

    /**
     * Draws hint images only when timer equals 1. blinkCount 0-2 picks one of three layouts, and
     * other values draw nothing. Facings 0 and 1 share one x, while 2 and 3 move by offset in
     * opposite directions. For example, x 100, facing 2 and offset 10 give iconX 99.
     */
    private void paintEffect(int blinkCount, int facing, int x, int y, int offset, int timer) {
        int iconX = 0;
        if (timer == 1) {
            switch (facing) {
                case 0: 
                case 1: {
                    iconX = x - 15;
                    break;
                }
                case 2: {
                    iconX = x - 11 + offset;
                    break;
                }
                case 3: {
                    iconX = x - 21 - offset;
                }
            }
            if (blinkCount == 0) {
                this.drawImage(this.hintImages[0], iconX + 9, y - 7);
                this.drawImage(this.hintImages[2], iconX + 3, y - 11);
                this.drawImage(this.hintImages[2], iconX + 23, y - 8);
            } else if (blinkCount == 1) {
                this.drawImage(this.hintImages[1], iconX, y - 6);
                this.drawImage(this.hintImages[2], iconX + 11, y - 6);
                this.drawImage(this.hintImages[2], iconX + 19, y - 9);
            } else if (blinkCount == 2) {
                this.drawImage(this.hintImages[1], iconX + 5, y - 6);
                this.drawImage(this.hintImages[2], iconX + 16, y - 6);
            }
        }
    }
}
