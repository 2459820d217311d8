/*
 * Drives a game canvas: paint either draws a full-screen overlay directly (a backdrop, an exit
 * prompt or a pause prompt) or renders the frame into the inherited off-screen buffer through show
 * and then copies that buffer to the screen. show first asks whether to enable sound while phase2
 * is 0, then dispatches on screenId to the intro, panel, game update or menu drawing, and finally
 * runs a fade driven by actionTimer and actionPhase. show sets the dirty flag that paint reads
 * right afterwards to decide on soft-key labels. updateState starts and stops music from
 * soundPending, animTimer and a three-second timer on lastEventTime, and closeStreams releases the
 * two data streams.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends ScreenPainter implements Runnable {
    private main midlet;
    private Thread thread; //游戏线程
    private DataInputStream dataStream; //游戏数据流
    private InputStream resourceStream; //游戏资源流
    private int mode3;
    private boolean gameOver;
    private boolean dirty; //游戏屏幕刷新标记
    /**
     * While 0, show draws only the sound prompt and nothing else.
     */
    private byte phase2;
    private byte mode2;
    private int stage;
    private int level2;
    int difficulty2;
    public SoundPlayer sound; //游戏音乐播放器
    private int moveState;
    private boolean unitsAlive;
    private Image backdrop;
    private long lastEventTime;
    private int soundPending;
    private int soundId;
    private int animTimer;
    private int frameCounter;
    private Image[] attackFrames;
    private int extraState;
    private int unitSprite;
    private int frameTick;
    private int animTick;
    private int bgCount;
    private int nextState;
    private int actionTimer;
    /**
     * Fade level stepped by 80 per frame and clamped to 0..255; fed to setAlpha for the overlay.
     */
    private int actionPhase;
    private int choiceLocked;
    private int accumulated;
    private int[] exitData;
    private int animationBlock;
    private int bonus;
    private int ghostState;
    private int flagA;
    private int flagFp;
    private int dialogHold;
    private int nextScreen;
    private int autoNext;
    private int facing;
    private int fading;
    /**
     * Text position for centred prompts: index 0 is x, index 1 is y.
     */
    private int[] anchor;
    private int frameTick2;
    private int ctr;
    private byte dir;
    /**
     * Index 0 is used as the screen width and index 1 as the height.
     */
    private int[] screenSize2;
    private int actionType;
    private int screenId;
    private Image[] iconImages2;

    public final void paint(Graphics g) {
        // Precedence is fixed: backdrop, then the exit prompt ("Exit the game?", No on the left,
        // Yes on the right), then the pause prompt, and only then the buffered frame.
        System.out.println(("Elryden...paint--------------------------------...") + screenId);
        g.setFont(font);
        if (unitsAlive) {
            g.setColor(0);
            g.fillRect(0, 0, screenSize2[0], screenSize2[1]);
            g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (dir == 1) {
            g.setClip(0, 0, screenSize2[0], screenSize2[1]);
            g.setColor(0);
            g.fillRect(0, 0, screenSize2[0], screenSize2[1]);
            g.setColor(16777215);
            g.drawString(("是否退出游戏"), anchor[0], anchor[1], Graphics.TOP | Graphics.HCENTER);
            g.drawString(("否"), 0, screenSize2[1], Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(("是"), screenSize2[0], screenSize2[1], Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        if (mode2 == 1) {
            g.setClip(0, 0, screenSize2[0], screenSize2[1]);
            g.setColor(0);
            g.fillRect(0, 0, screenSize2[0], screenSize2[1]);
            g.setColor(16777215);
            g.drawString(("游戏已暂停"), anchor[0], anchor[1], Graphics.TOP | Graphics.HCENTER);
            g.drawString(("返回"), screenSize2[0], screenSize2[1], Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        Graphics g2 = super.getBufferGraphics();
        // Stored in the inherited field before show runs, so that field refers to the same buffer
        // graphics that show receives.
        bufferGraphics = g2;
        show(g2);
        // dirty is false only on the frame where a fade-in finishes, so labels are skipped on that
        // frame.
        if (dirty) {
            // Screens 7, 9 and 10 show only "Back" on the right; 4 shows only "OK"; 5, 6 and 8
            // show both; every other screen gets no labels.
            if (screenId != 7 && screenId != 9 && screenId != 10) {
                if (screenId == 5) {
                }
                if (screenId == 4 || screenId == 5 || screenId == 6 || screenId == 8) {
                    switch (screenId) {
                        case 4:
                            setLabels("确定", "");
                            break;

                        default:
                            setLabels("确定", "返回");
                            break;
                    }
                    // Labels are blanked for as long as a fade is running.
                    if (actionTimer > 0)
                        setLabels("", "");
                    drawSoftLabels();
                }
            } else {
                setLabels("", "返回");
                drawSoftLabels();
            }
        }
        bufferGraphics.setFont(font);
        // The buffer is copied in a single call, so the screen never shows a half-drawn frame.
        g.drawImage(super.getBufferImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void show(Graphics g) {
        new StringBuffer("show..GameState:").append(screenId).toString();
        dirty = true;
        if (phase2 == 0) {
            g.setColor(0);
            g.fillRect(0, 0, screenSize2[0], screenSize2[1]);
            g.setColor(16777215);
            // The prompt asks whether to turn sound on, with Yes on the left and No on the right,
            // the reverse of the exit prompt.
            g.drawString(("是否开启声音"), anchor[0], anchor[1], Graphics.TOP | Graphics.HCENTER);
            g.drawString(("是"), 0, screenSize2[1], Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(("否"), screenSize2[0], screenSize2[1], Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        boolean flag;
        flag = false;
        if (nextScreen == 0 && mode3 == 0) {
            if (screenId == 1) {
                drawIntro();
            } else if (screenId == 39) {
                drawPanel();
            } else if (screenId != 3 && screenId != 49 && screenId != 50 && screenId >= 13) {
                if (screenId < 44) {
                    updateGame();
                    // level2 counts frames while flagA is 1 and stage is positive: from 0 it
                    // reaches 26 on the 26th call, and that resets the stage, move state and
                    // dialog hold.
                    if (flagA == 1 && stage > 0) {
                        level2++;
                        if (level2 > 25) {
                            dialogHold = 0;
                            level2 = 0;
                            stage = 0;
                            moveState = 0;
                        }
                    }
                    // The "Return to main menu?" prompt is drawn over a filled overlay on top of
                    // the game frame.
                    if (gameOver) {
                        fillRectAlpha(0, 0, screenSize2[0], screenSize2[1], 0);
                        g.setColor(16776969);
                        g.drawString(("是否要返回主菜单"), anchor[0], anchor[1], Graphics.TOP | Graphics.HCENTER);
                        g.drawString(("确定"), 0, screenSize2[1], Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(("返回"), screenSize2[0], screenSize2[1], Graphics.BOTTOM | Graphics.RIGHT);
                    }
                } else if (screenId == 51 || screenId == 52) {
                    fillRectAlpha(0, 0, screenSize2[0], screenSize2[1], 16777215);
                    drawImage(iconImages2[0], anchor[0] - iconImages2[0].getWidth() / 2, screenSize2[1] - iconImages2[0].getHeight());
                    setAlpha(130);
                    setAlpha(255);
                }
            } else {
                if (screenId == 3) {
                    fillRectAlpha(0, 0, screenSize2[0], screenSize2[1], 16777215);
                    drawImage(iconImages2[0], anchor[0] - iconImages2[0].getWidth() / 2, 0);
                    // Blinks the second icon: with frameTick2 running 0..999 it shows on 3 of
                    // every 7 frames (remainders 0, 1 and 2).
                    if (frameTick2 % 7 <= 2)
                        drawImage(iconImages2[1], screenSize2[0] / 2 - iconImages2[1].getWidth() / 2, screenSize2[1] / 2 - iconImages2[1].getHeight() / 2);
                    if (frameTick2 < 999)
                        frameTick2++;
                    else
                        frameTick2 = 0;
                } else {
                    drawMenu();
                }
                flag = true;
            }
            // flag is set only by the menu-style screens; animTimer set to 1 keeps the looping
            // sound 30 from restarting on every frame.
            if (flag && sound.volume != 0 && animTimer == 0) {
                sound.playSound(30, true);
                animTimer = 1;
            }
            if (autoNext == 1)
                drawDialog(0);
        }
        // Fade-in from 0 runs 80, 160, 240, then 320, which is clamped to 255 and ends the fade.
        // Fade-out from 255 runs 175, 95, 15, then -65, which is clamped to 0.
        if (actionTimer == 1) {
            nextState = 0;
            animationBlock = 1;
            if (actionPhase <= 255)
                actionPhase += 80;
            if (actionPhase >= 255) {
                actionPhase = 255;
                actionTimer = 0;
                dirty = false;
            }
        } else if (actionTimer == 2) {
            ctr = 0;
            if (actionPhase > 0)
                actionPhase -= 80;
            if (actionPhase <= 0) {
                actionPhase = 0;
                actionTimer = 0;
            }
        }
        if (actionTimer > 0) {
            System.out.println(actionPhase + (" l_time"));
            setAlpha(actionPhase);
            System.out.println(bgCount + " =BKImageCount1");
            fillRectAlpha(0, 0, screenSize2[0], screenSize2[1], 0);
            // 175 is reached only by the first fade-out step from 255, so the hard black fill
            // happens once per fade-out.
            if (actionPhase == 175) {
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
            }
            // The "Loading..." text is drawn on every fade frame unless bgCount is 58.
            if (bgCount != 58)
                drawString("读取中...", 170, 280, 16777215, 0);
        }
    }

    private void updateState() {
        // Clears the sprite once frameTick has hit 1 while choices are unlocked.
        if (frameTick == 1 && choiceLocked == 0) {
            frameTick = 0;
            unitSprite = 0;
        }
        // When no looping state is active, animTimer returns to 0 once more than 3000 ms have
        // passed since the last sound event, which lets the stop or loop logic below run again.
        if (animTimer == 1 && ghostState == 0 && accumulated == 0 && System.currentTimeMillis() - lastEventTime > 3000L)
            animTimer = 0;
        if (soundPending == 1) {
            // Sound ids in this list are never started here; the same list is excluded again for
            // looping ids below.
            if (soundId != 4 && soundId != 5 && soundId != 6 && soundId != 10 && soundId != 12 && soundId != 16 && soundId != 20 && soundId != 21 && soundId != 42) {
                sound.playSound(soundId, false);
                System.out.println("212222");
            }
            animTimer = 1;
            lastEventTime = System.currentTimeMillis();
        }
        // animTimer 0 means nothing is playing: ghostState or accumulated start the looping sound
        // frameCounter + 30; otherwise music stops unless the exit-data and bonus conditions hold.
        if (animTimer == 0)
            if (ghostState == 1 || accumulated == 1) {
                if ((frameCounter + 30) != 4 && (frameCounter + 30) != 5 && (frameCounter + 30) != 6 && (frameCounter + 30) != 10 && (frameCounter + 30) != 12 && (frameCounter + 30) != 16 && (frameCounter + 30) != 20 && (frameCounter + 30) != 21 && (frameCounter + 30) != 42)
                    sound.playSound(frameCounter + 30, true);
                animTimer = 3;
            } else {
                // Setting animTimer to 3 on this path leaves the current sound running and skips
                // stopSound.
                if (flagFp != 1 && exitData[1] + 30 > 0 && bonus != 1 && bonus < 4) {
                    animTimer = 3;
                    return;
                }
                SoundPlayer.stopSound();
            }
    }

    private void resetMenu() {
        // Restores the menu fields to their starting values; facing starts at 6 rather than 0.
        actionType = 0;
        facing = 6;
        frameTick2 = 0;
        fading = 0;
    }

    private void closeStreams() {
        // Both references are set to null only if both closes succeed; any IOException is
        // swallowed.
        try {
            dataStream.close();
            resourceStream.close();
            dataStream = null;
            resourceStream = null;
        } catch (IOException ignored) {
        }
    }
}
