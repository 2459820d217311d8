/*
 * Runs the scripted story sequences of the main game screen, one small step per call to
 * updateChapter. The field bonus picks the chapter and fadeStep picks the step inside it. Most
 * steps do their work and then increment fadeStep. Dialog steps instead set lineCount and clear
 * moveState, and the common tail calls startLevel without advancing the step. Fades move fadeLevel
 * by 80 per call, and camera pans split a distance into 5 or 10 equal increments counted in
 * fadeAlpha, with the working pair cameraX2/cameraY2 copied into cameraX/cameraY. When a chapter
 * ends, bonus moves on and shared screen, battle and camera state is reset.
 */
package game;
import javax.microedition.lcdui.Image;

// GameScreen -- обработчик основного игрового экрана
final class GameScreen extends ScreenPainter implements Runnable {

  private Thread  thread;
  private String  name;
  private byte  chapter;
  private boolean  paused;
  private Image  bg;
  private Image[]  barImages;
  private Image[]  speechImages;
  private Image  bImage;
  private Image[]  mapImage;
  private Image[]  iconImages;
  private int[]  goalScore;
  /**
   * Sound effect picked by the scripts, always set together with soundId = 1; the values 10, 13,
   * 18 and 20 are used here.
   */
  private int  effectId;
  /**
   * Reset to 0 whenever a step changes frameCounter, at the end of some fades and after every
   * chapter, so the two values restart together.
   */
  private int  animTimer;
  private int  soundId;
  /**
   * Set to 0, 7, 8, 11 or 12 by scripted steps, and restored from baseStats[10] when a chapter
   * ends, if that entry is positive.
   */
  private int  frameCounter;
  /**
   * 1 while chapter 1 shows screen 13, and back to 0 when it returns to screen 23.
   */
  private int  cursorIndex;
  private int  frameTick2;
  private int  animTick2;
  private int  nextScreen;
  private int  accumulated;
  /**
   * Chapter index for updateChapter: 0 to 6 have scripts, chapter 2 completes on its first call,
   * and the index is incremented each time a chapter finishes.
   */
  private int  bonus;
  /**
   * Step number inside the current chapter. Values with no case in a chapter's switch do nothing
   * in updateChapter.
   */
  private int  fadeStep;
  /**
   * Only entry 10 is read here, as the frameCounter to restore after a chapter when it is above 0.
   */
  private int[]  baseStats;
  /**
   * Set to 1 before every scripted pan, and cleared at chapter 0 step 1 and when any chapter
   * completes.
   */
  private int  cameraLocked;
  /**
   * Camera position actually used. Pans and pins write cameraX2/cameraY2 first and then copy them
   * here, so after a pan step both pairs always hold the same values.
   */
  private int  cameraX;
  private int  cameraY;
  private int  animFrame;
  /**
   * Pass counter for the repeated fade loop of chapter 6. The loop ends only on the pass where it
   * becomes exactly 3.
   */
  private int  scrollOffset;
  /**
   * 2 during each chapter 6 flash pass and 0 once that pass has faded back up.
   */
  private int  active2;
  /**
   * Staged together with moveState = 0 right before each startLevel call, with values from 1 to 27
   * in these scripts.
   */
  private int  lineCount;
  /**
   * battleFrame and battleStep are set to 2 and 1 for each chapter 6 flash pass, and both are
   * zeroed when a chapter completes.
   */
  private int  battleFrame;
  private int  battleStep;
  /**
   * 1 while chapter 1 shows screen 13 and 0 once it returns to screen 23.
   */
  private int  active3;
  private int  detailOpen;
  private int  levelIndex;
  private int  selectedRow;
  private int  actionSub;
  private int  col;
  /**
   * In chapter 1 this becomes selectedRow + 1 at step 29, and it is set to 0 or 2 when the menu
   * view opens.
   */
  private int  spawnCount;
  /**
   * Screen fade level, kept between 0 and 255. It moves in steps of 80, and the tail of
   * updateChapter clamps the overshoot unless fadeSpeed is 2 or 4.
   */
  private int  fadeLevel;
  /**
   * 1 while a scripted fade is running, cleared when the fade-in completes.
   */
  private int  fading;
  /**
   * The scripts use 5, 6 and 7. The values 2 and 4 switch off the fadeLevel clamp in
   * updateChapter.
   */
  private int  fadeSpeed;
  /**
   * Per-call pan increment. It is computed with truncating integer division, so a pan ends with a
   * snap that covers the remainder.
   */
  private int  stepDx;
  private int  stepDy;
  /**
   * Shared counter. It counts pan increments (0 to 4 or 0 to 9) and pose-hold calls (0 to 3), and
   * in chapter 6 it serves as a separate 0 to 255 level ramped in steps of 20.
   */
  private int  fadeAlpha;
  /**
   * Working camera point that pans add to or subtract from. It is copied into cameraX/cameraY on
   * the same call.
   */
  private int  cameraX2;
  private int  cameraY2;
  /**
   * Set to 2 at chapter 1 step 19 and to 1 at chapter 6 step 31.
   */
  private int  exitFlag;
  private int  dialogState;
  /**
   * Number of entries of units that chapters 4 and 5 loop over. It must not exceed units.length.
   */
  private int  spriteCount;
  private Unit[]  units;
  /**
   * Chapter 6 makes the first enemyCount - 2 entries of enemies visible.
   */
  private int  enemyCount;
  private Enemy[]  enemies;
  /**
   * Forced to 24 at the start of every updateChapter call. A step that sets 13 or 23 changes it
   * only until the next call, except when the chapter ends, which sets 23.
   */
  private int  screenId;
  private int[]  screenSize2;
  private int  nextState;
  private int  moveState;
  /**
   * Together with hasSave == 1, this decides whether chapter 1 loads and releases the character
   * and skill images.
   */
  int  bonusFlag2;
  private int  ctr;
  private int  hasSave;
  private int  cutsceneFlag;
  /**
   * A value of 0 makes chapter 1 load the character skill images with offset 12 instead of 0.
   */
  private int  difficulty;
  int  difficulty2;
  /**
   * Pan target shared by several chapters. Chapter 6 shifts targetX by -10 when its flash loop
   * ends.
   */
  private int  targetX;
  private int  targetY;
  /**
   * Rows of at least three ints. Chapter 1 step 17 fills the first five rows with 7, the row index
   * and 0.
   */
  private int[][]  slotData;
  /**
   * Rows of at least two ints. The first five rows hold the frameTick2 stamp and the getSkillPower
   * value of that index.
   */
  private int[][]  enemyTimers;
  /**
   * Three rows of two ints are filled when chapter 2 completes, as the pairs (2, 0), (4, 1) and
   * (5, 2).
   */
  private int[][]  enemyCards;
  /**
   * Entry 0 is set to 3, 4 and then 5 as chapter 1 runs from step 41 to step 44.
   */
  private int[]  itemCounts;
  private int  animState;
  private int  facing2;
  private int  attackPower;
  private int  actionResult;
  /**
   * Four ints seeded at chapter 1 step 50, raised at step 54 and replaced by a zeroed array at
   * step 57.
   */
  private int[]  bonusData;
  private int  lastTile;
  /**
   * Set to 45 or 55 for parts of chapter 1 and back to 0 before that chapter ends.
   */
  private int  bottomMargin;
  /**
   * Set to values from 0 to 10 as chapter 1 runs, and reset to -1 after each of its countdowns.
   */
  private int  bgmId;
  /**
   * Countdown for chapter 1. It is loaded with 20, 40 or 50 and lowered by one per call until it
   * reaches 0.
   */
  private int  tileIndex;

  /**
   * Advances the current chapter script by one step. It is meant to be called repeatedly, because
   * fades, pans and countdowns each need several calls. The steps after a dialog hand-off have no
   * case here, so they wait until fadeStep is changed outside this method. The tail runs on every
   * call: it starts a queued dialog, copies facing2 into attackPower, clamps fadeLevel and, when a
   * chapter finishes, resets shared state.
   */
  private void updateChapter()
  {
    // Steps only record what they want in these flags. The tail after the switch acts on them once
    // per call.
    int startNext = 0;
    int chapterDone = 0;
    int spare = 0;
    // Reset on every call, so any other screenId a step sets lasts only until the next call.
    this.screenId = 24;
    this.actionResult = 0;
    
    // Outer dispatch on the chapter index. Any value outside 0 to 6 matches no case, so only the
    // tail runs.
    switch (this.bonus) {
      // ======== CHAPTER 0 ========
      case 0:
        switch (this.fadeStep) {
          case 0:
            // Moves enemies 1 and 2 apart by 20 in x, only once, since fadeStep moves to 1 in the
            // same call.
            this.enemies[1].x = this.enemies[1].x - 10;
            this.enemies[2].x = this.enemies[2].x + 10;
            ++this.fadeStep;
            break;
          case 1:
            // Dialog hand-off: lineCount and moveState are staged and the tail calls startLevel.
            // fadeStep stays at 1, and the next step this switch handles is 3.
            this.cameraLocked = 0;
            this.cutsceneFlag = 0;
            this.lineCount = 4;
            this.moveState = 0;
            startNext = 1;
            break;
          case 3:
            this.enemies[1].pose = 2;
            this.enemies[2].pose = 3;
            this.lineCount = 8;
            this.moveState = 0;
            startNext = 1;
            break;
          case 5:
            // Starts a fade-out. fading and fadeSpeed are set once here, and step 6 then lowers
            // fadeLevel.
            this.fading = 1;
            this.fadeSpeed = 6;
            SoundPlayer.stopSound();
            ++this.fadeStep;
            break;
          case 6:
            // Lowers fadeLevel by 80 and switches the scene in the same call that reaches 0. From
            // 255 the values are 175, 95, 15 and then -65, which is clamped to 0 and enters the
            // new level on the fourth call.
            if (this.fadeLevel > 0) {
              this.fadeLevel = this.fadeLevel - 80;
            }
            if (this.fadeLevel <= 0) {
              this.fadeLevel = 0;
              // The level is entered while the screen is fully dark. Unit 0 gets state 11 with
              // ax/ay cleared, and both camera pairs are pinned on enemies[6], so the fade-in
              // starts already centred there.
              this.enterLevel(124, 9, 27, 2, 0, 0);
              this.cameraLocked = 1;
              this.units[0].ax = 0;
              this.units[0].ay = 0;
              this.units[0].state = 11;
              this.cameraX2 = this.enemies[6].x;
              this.cameraY = this.enemies[6].y;
              this.cameraY2 = this.cameraY;
              this.cameraX = this.cameraX2;
              ++this.fadeStep;
            }
            break;
          case 7:
            // Fade-in that mirrors step 6. From 0 the values are 80, 160, 240 and 320. The fourth
            // call passes 255, is clamped, and queues the next dialog in that same call.
            if (this.fadeLevel < 255) {
              this.fadeLevel = this.fadeLevel + 80;
            }
            if (this.fadeLevel > 255) {
              this.fadeLevel = 255;
              this.fading = 0;
              this.frameCounter = 8;
              this.animTimer = 0;
              this.cutsceneFlag = 1;
              this.lineCount = 3;
              this.moveState = 0;
              startNext = 1;
            }
            break;
          case 9:
            this.cameraLocked = 1;
            // Starts a 10-step pan. The distance from unit 0 to enemies[6] is cut into tenths with
            // truncating division. Example: enemies[6].x = 200 and units[0].x = 57 give stepDx =
            // 14.
            this.stepDx = (this.enemies[6].x - this.units[0].x) / 10;
            this.stepDy = (this.enemies[6].y - this.units[0].y) / 10;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 10:
            // Ten calls subtract the increment, moving the camera from enemies[6] toward unit 0.
            // On the eleventh call fadeAlpha is 10, and the camera snaps onto the unit, covering
            // the dropped remainder (143 - 140 = 3 in the example) and starting a full-level fade.
            if (this.fadeAlpha > 9) {
              this.fading = 1;
              this.fadeSpeed = 5;
              this.fadeLevel = 255;
              this.cameraX2 = this.units[0].x;
              this.cameraY2 = this.units[0].y;
              ++this.fadeStep;
            }
            else {
              this.cameraX2 -= this.stepDx;
              this.cameraY2 -= this.stepDy;
              ++this.fadeAlpha;
            }
            // Copied on every call, including the snap call, so the shown camera follows each
            // increment.
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 11:
            // This fade breaks while lowering, so it advances on the call after the level first
            // goes non-positive: 255, 175, 95, 15, -65 (clamped to 0 by the tail), and then 0
            // fails the test. That takes five calls.
            if (this.fadeLevel > 0) {
              this.fadeLevel = this.fadeLevel - 80;
              break;
            }
            ++this.fadeStep;
            break;
          case 12:
            // Rises with a break: 0, 80, 160, 240, then 320, which the tail clamps to 255. The
            // next call sees 255 and goes on, again five calls.
            if (this.fadeLevel < 255) {
              this.fadeLevel = this.fadeLevel + 80;
              break;
            }
            // Unit 0 gets ax/ay 1 and state 13 at full brightness. Its counter then drives step
            // 13.
            this.units[0].ax = 1;
            this.units[0].ay = 1;
            this.units[0].state = 13;
            ++this.fadeStep;
            break;
          case 13:
            // Raises units[0].counter by one per call and acts when it equals 10. The wait
            // therefore depends on the counter's value when this step is entered.
            if (this.units[0].counter == 10) {
              this.units[0].state = 14;
              this.cameraLocked = 1;
              // The pan aims at enemies[6] with 20 added to y, and the snap in step 14 uses the
              // same offset.
              this.stepDx = (this.enemies[6].x - this.units[0].x) / 10;
              this.stepDy = (this.enemies[6].y + 20 - this.units[0].y) / 10;
              this.fadeAlpha = 0;
              ++this.fadeStep;
              break;
            }
            this.units[0].counter++;
            break;
          case 14:
            // Here the increment is added, so the camera travels from unit 0 toward the shifted
            // enemy point and lands exactly on it.
            if (this.fadeAlpha > 9) {
              this.cameraX2 = this.enemies[6].x;
              this.cameraY2 = this.enemies[6].y + 20;
              ++this.fadeStep;
            }
            else {
              this.cameraX2 += this.stepDx;
              this.cameraY2 += this.stepDy;
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 15:
            this.lineCount = 14;
            this.moveState = 0;
            startNext = 1;
            break;
          case 17:
            // Plays effect 20 and puts the first six enemies into state 4. This method never sets
            // state 33, which step 18 waits for.
            this.soundId = 1;
            this.effectId = 20;
            for (int index = 0; index < 6; index++) {
              this.enemies[index].state = 4;
            }
            ++this.fadeStep;
            break;
          case 18:
            // Only enemies[0] is checked. When it reaches 33, a speed-7 fade starts from full
            // level, enemies[7] gets state 37 and effect 10 plays.
            if (this.enemies[0].state == 33) {
              this.fading = 1;
              this.fadeSpeed = 7;
              this.fadeLevel = 255;
              this.enemies[7].state = 37;
              this.soundId = 1;
              this.effectId = 10;
              ++this.fadeStep;
            }
            break;
          case 19:
            if (this.fadeLevel > 0) {
              this.fadeLevel = this.fadeLevel - 80;
              break;
            }
            // At full dark the six enemies turn to facing 4 and enemies[7] to facing 3, so the
            // change happens while the screen is dark.
            for (int index = 0; index < 6; index++) {
              this.enemies[index].facing = 4;
            }
            this.enemies[7].facing = 3;
            this.animTimer = 0;
            ++this.fadeStep;
            break;
          case 20:
            if (this.fadeLevel < 255) {
              this.fadeLevel = this.fadeLevel + 80;
              break;
            }
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 22:
            this.cameraLocked = 1;
            this.cutsceneFlag = 0;
            // The increment is measured from enemies[6] with 40 subtracted from y toward
            // targetX/targetY. The camera itself starts from wherever the previous steps left it.
            this.stepDx = (this.targetX - this.enemies[6].x) / 10;
            this.stepDy = (this.targetY - (this.enemies[6].y - 40)) / 10;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 23:
            if (this.fadeAlpha > 9) {
              // The snap puts the camera exactly on the target. Step 24 then completes chapter 0.
              this.cameraX2 = this.targetX;
              this.cameraY2 = this.targetY;
              ++this.fadeStep;
            }
            else {
              this.cameraX2 += this.stepDx;
              this.cameraY2 += this.stepDy;
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 24:
            chapterDone = 1;
        }
        break;

      // ======== CHAPTER 1 ========
      case 1:
        switch (this.fadeStep) {
          case 0:
            // cutsceneFlag is cleared once before the opening dialog.
            this.cutsceneFlag = 0;
            ++this.fadeStep;
            break;
          case 1:
            this.lineCount = 12;
            this.moveState = 0;
            startNext = 1;
            break;
          case 3:
            this.fading = 1;
            this.fadeSpeed = 6;
            // Combined fade. fading and fadeSpeed are set again on each call while fadeLevel
            // drops, and sound stops and level 130 is entered on the call that reaches 0.
            if (this.fadeLevel > 0) {
              this.fadeLevel = this.fadeLevel - 80;
            }
            if (this.fadeLevel <= 0) {
              this.fadeLevel = 0;
              SoundPlayer.stopSound();
              this.enterLevel(130, 9, 15, 2, 0, 0);
              this.cutsceneFlag = 0;
              ++this.fadeStep;
            }
            break;
          case 4:
            if (this.fadeLevel < 255) {
              this.fadeLevel = this.fadeLevel + 80;
            }
            if (this.fadeLevel > 255) {
              this.fadeLevel = 255;
              this.fading = 0;
              // frameCounter 7, the animTimer reset and the dialog with lineCount 17 all apply on
              // the call where the fade-in passes 255.
              this.frameCounter = 7;
              this.animTimer = 0;
              this.lineCount = 17;
              this.moveState = 0;
              startNext = 1;
            }
            break;
          case 6:
            // Steps 6 to 8 hand movement to stepItem. This case never increments fadeStep itself,
            // so the script waits here until other code changes fadeStep.
            this.stepItem(0, 1, 16, 1, 1);
            break;
          case 7:
            this.stepItem(0, 0, 7, 2, 2);
            break;
          case 8:
            this.stepItem(0, 0, 8, 3, 3);
            break;
          case 9:
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 11:
            this.stepItem(1, 1, 16, 1, 2);
            break;
          case 12:
            this.lineCount = 7;
            this.moveState = 0;
            startNext = 1;
            break;
          case 14:
            this.stepItem(0, 0, 2, 2, 0);
            break;
          case 15:
            this.stepItem(0, 1, 9, 0, 0);
            break;
          case 16:
            this.stepItem(1, 1, 19, 1, 1);
            break;
          case 17:
            this.fading = 1;
            this.fadeSpeed = 6;
            if (this.fadeLevel > 0) {
              this.fadeLevel = this.fadeLevel - 80;
            }
            if (this.fadeLevel <= 0) {
              this.fadeLevel = 0;
              this.cutsceneFlag = 1;
              // Fills five slots with 7, the index and 0, and stamps each timer row with the
              // current frameTick2 and getSkillPower of that index. slotData needs five rows of
              // three and enemyTimers five rows of two.
              for (int index = 0; index < 5; index++) {
                this.slotData[index][0] = 7;
                this.slotData[index][1] = index;
                this.slotData[index][2] = 0;
                this.enemyTimers[index][0] = this.frameTick2;
                this.enemyTimers[index][1] = getSkillPower(index);
              }
              // Level 128 is entered while dark, only after the slot and timer tables are filled.
              this.enterLevel(128, 4, 2, 1, 0, 0);
              ++this.fadeStep;
            }
            break;
          case 18:
            if (this.fadeLevel < 255) {
              this.fadeLevel = this.fadeLevel + 80;
            }
            if (this.fadeLevel > 255) {
              this.fadeLevel = 255;
              this.fading = 0;
              // loadMessages(7, 1) runs once, on the call where the fade-in completes, before step
              // 19 stages the dialog.
              this.loadMessages(7, 1);
              ++this.fadeStep;
            }
            break;
          case 19:
            this.exitFlag = 2;
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 21:
            // Sets bgmId 0, bottomMargin 45 and a tileIndex of 20 before the dialog. Step 24 then
            // counts that value down.
            this.bottomMargin = 45;
            this.bgmId = 0;
            this.tileIndex = 20;
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 23:
            ++this.fadeStep;
            break;
          case 24:
            // Lowers tileIndex one per call. It hits 10 on the tenth call, which calls
            // nextChapter(1) once, and 0 on the twentieth. The twenty-first call finds it not
            // above 0 and advances.
            if (this.tileIndex > 0) {
              this.tileIndex--;
              if (this.tileIndex == 10) {
                this.nextChapter(1);
              }
              break;
            }
            this.tileIndex = 0;
            ++this.fadeStep;
            break;
          case 25:
            this.lineCount = 1;
            startNext = 1;
            break;
          case 27:
            // Opens the menu view as screen 13. bgmId and bottomMargin are reset, the screen-23
            // images are released, and then the mode-1 item images and the extra menu images load.
            this.bgmId = -1;
            this.bottomMargin = 0;
            // Released under the same hasSave/bonusFlag2 test that steps 41 and 47 use when
            // loading, so releases pair with loads as long as those flags stay the same in
            // between.
            if (this.hasSave == 1 && this.bonusFlag2 == 1) {
              this.releaseChrImages();
              this.releaseSkillImages();
            }
            this.releaseItemImages();
            // Menu selection starts at row 0 with levelIndex 3, spawnCount 0, and dialogState, ctr
            // and animTick2 cleared.
            this.cursorIndex = 1;
            this.screenId = 13;
            this.active3 = 1;
            this.detailOpen = 1;
            this.selectedRow = 0;
            this.levelIndex = 3;
            this.spawnCount = 0;
            this.dialogState = 0;
            this.ctr = 0;
            this.animTick2 = 0;
            this.loadItemImages(1);
            this.loadExtraMenuImages();
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 29:
            // Steps 29 to 37 each set a new bgmId from 1 to 5 before a dialog. Steps 29 to 35 also
            // set actionSub from 0 to 3, and step 37 sets levelIndex 1.
            this.bgmId = 1;
            // With selectedRow 0 from step 27, spawnCount becomes 1.
            this.spawnCount = this.selectedRow + 1;
            this.actionSub = 0;
            this.col = 0;
            this.lineCount = 2;
            this.moveState = 0;
            startNext = 1;
            break;
          case 31:
            this.bgmId = 2;
            this.actionSub = 1;
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 33:
            this.bgmId = 3;
            this.actionSub = 2;
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 35:
            // bottomMargin is 55 only when screenSize2[1] is below 180, and 0 otherwise.
            if (this.screenSize2[1] < 180) {
              this.bottomMargin = 55;
            }
            else {
              this.bottomMargin = 0;
            }
            this.bgmId = 4;
            this.actionSub = 3;
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 37:
            this.bgmId = 5;
            this.levelIndex = 1;
            this.lineCount = 2;
            this.moveState = 0;
            startNext = 1;
            break;
          case 39:
            // Resets the menu choice to row 1 with levelIndex 3, and clears actionSub, col,
            // spawnCount, bgmId and bottomMargin.
            this.bgmId = -1;
            this.bottomMargin = 0;
            this.levelIndex = 3;
            this.selectedRow = 1;
            this.actionSub = 0;
            this.col = 0;
            this.spawnCount = 0;
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 41:
            // Returns to screen 23. Item and menu images are released first, then the character
            // and skill images load under the hasSave/bonusFlag2 test, with offset 12 when
            // difficulty is 0 and 0 otherwise.
            this.releaseItemImages();
            this.releaseMenuImages();
            this.cursorIndex = 0;
            this.screenId = 23;
            this.active3 = 0;
            if (this.hasSave == 1 && this.bonusFlag2 == 1) {
              int offset = 0;
              if (this.difficulty == 0) {
                offset = 12;
              }
              this.loadChrSkillImages(offset);
              this.loadSkillImages();
            }
            this.loadItemImages(0);
            // nextScreen 0, animState 2 and itemCounts[0] = 3 set the starting values that step
            // 44's countdown later changes.
            this.nextScreen = 0;
            this.animState = 2;
            this.itemCounts[0] = 3;
            this.bgmId = 6;
            // Starts a 20-call countdown that step 42 runs down. bgmId is cleared to -1 when it
            // reaches 0.
            this.tileIndex = 20;
            ++this.fadeStep;
            break;
          case 42:
            if (this.tileIndex > 0) {
              this.tileIndex--;
              break;
            }
            this.bgmId = -1;
            this.tileIndex = 0;
            ++this.fadeStep;
            break;
          case 43:
            // The same menu switch as step 27, but with spawnCount 2, bgmId 7 and a 50-call
            // countdown instead of a dialog.
            if (this.hasSave == 1 && this.bonusFlag2 == 1) {
              this.releaseChrImages();
              this.releaseSkillImages();
            }
            this.releaseItemImages();
            this.cursorIndex = 1;
            this.screenId = 13;
            this.active3 = 1;
            this.detailOpen = 1;
            this.selectedRow = 0;
            this.levelIndex = 3;
            this.spawnCount = 2;
            this.dialogState = 0;
            this.ctr = 0;
            this.animTick2 = 0;
            this.loadItemImages(1);
            this.loadExtraMenuImages();
            this.bgmId = 7;
            this.tileIndex = 50;
            ++this.fadeStep;
            break;
          case 44:
            // Counts down from 50. At 30, itemCounts[0] becomes 4 and animState 1. At 15, it
            // becomes 5 and animState 0. After 0, bgmId resets and the step advances.
            if (this.tileIndex > 0) {
              this.tileIndex--;
              if (this.tileIndex == 30) {
                this.itemCounts[0] = 4;
                this.animState = 1;
                break;
              }
              if (this.tileIndex == 15) {
                this.itemCounts[0] = 5;
                this.animState = 0;
              }
              break;
            }
            this.bgmId = -1;
            this.tileIndex = 0;
            ++this.fadeStep;
            break;
          case 45:
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 47:
            // The same return to screen 23 as step 41, but it goes straight into a dialog without
            // resetting animState, itemCounts or the countdown.
            this.releaseItemImages();
            this.releaseMenuImages();
            this.cursorIndex = 0;
            this.screenId = 23;
            this.active3 = 0;
            if (this.hasSave == 1 && this.bonusFlag2 == 1) {
              int offset = 0;
              if (this.difficulty == 0) {
                offset = 12;
              }
              this.loadChrSkillImages(offset);
              this.loadSkillImages();
            }
            this.loadItemImages(0);
            this.nextScreen = 0;
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 49:
            this.bgmId = 8;
            // Starts a 40-call countdown. At 20, bgmId switches to 9 and bonusData is seeded with
            // 1, 10, 1 and 0, which step 54 builds on.
            this.tileIndex = 40;
            ++this.fadeStep;
            break;
          case 50:
            if (this.tileIndex > 0) {
              this.tileIndex--;
              if (this.tileIndex == 20) {
                this.bgmId = 9;
                this.bonusData[0] = 1;
                this.bonusData[1] = 10;
                this.bonusData[2] = 1;
                this.bonusData[3] = 0;
              }
              break;
            }
            this.bgmId = -1;
            this.tileIndex = 0;
            ++this.fadeStep;
            break;
          case 51:
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 53:
            this.bgmId = 10;
            this.tileIndex = 20;
            ++this.fadeStep;
            break;
          case 54:
            if (this.tileIndex > 0) {
              this.tileIndex--;
              // Each nonzero multiple of five (15, 10, 5) adds 10 to bonusData[1] and 1 to
              // bonusData[0]. From the step 50 seed this gives 20, 30 and 40 with bonusData[0] at
              // 2, 3 and 4, and reaching 40 sets bonusData[3] to 3. The value 0 is excluded, so
              // there is no fourth increase.
              if (this.tileIndex != 0 && this.tileIndex % 5 == 0) {
                bonusData[1] += 10;
                bonusData[0]++;
                if (bonusData[1] >= 40) {
                  bonusData[3] = 3;
                }
              }
              break;
            }
            this.bgmId = -1;
            this.tileIndex = 0;
            // bottomMargin 45 is set as the countdown ends, so it applies during the dialog of
            // step 55.
            this.bottomMargin = 45;
            ++this.fadeStep;
            break;
          case 55:
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 57:
            // A new zeroed bonusData array and bottomMargin 0 are set before chapter 1 completes.
            this.bonusData = new int[4];
            this.bottomMargin = 0;
            chapterDone = 1;
        }
        break;

      // ======== CHAPTER 2 ========
      case 2:
        // Chapter 2 has no script and completes on its first call. The tail then runs its extra
        // setup because bonus becomes 3.
        chapterDone = 1;
        break;

      // ======== CHAPTER 3 ========
      case 3:
        switch (this.fadeStep) {
          case 0:
            this.cutsceneFlag = 0;
            // The camera starts on targetX/targetY and pans in five increments toward unit 0.
            // stepDx is target minus unit and is subtracted, while stepDy is unit minus target and
            // is added, so both axes move toward the unit.
            this.cameraLocked = 1;
            this.cameraX2 = this.targetX;
            this.cameraY2 = this.targetY;
            this.stepDx = (this.targetX - this.units[0].x) / 5;
            this.stepDy = (this.units[0].y - this.targetY) / 5;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 1:
            // Five increments (fadeAlpha 0 to 4), then the snap on the sixth call. Example:
            // targetX 100 and units[0].x 37 give stepDx 12; five steps bring the camera to 40, and
            // the snap removes the last 3.
            if (this.fadeAlpha > 4) {
              this.cameraX2 = this.units[0].x;
              this.cameraY2 = this.units[0].y;
              ++this.fadeStep;
            }
            else {
              this.cameraX2 -= this.stepDx;
              this.cameraY2 += stepDy;
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 2:
            // stepActor moves unit 0 while the camera is pinned to it on every call.
            this.stepActor(0, 1, 6, 0, 0);
            this.cameraX2 = this.units[0].x;
            this.cameraY = this.units[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 3:
            this.stepActor(0, 1, 17, 1, 1);
            // The camera follows unit 0 only while its moveStep is below 10, and keeps its
            // position for the rest of this move.
            if (this.units[0].moveStep < 10) {
              this.cameraX2 = this.units[0].x;
              this.cameraY = this.units[0].y;
              this.cameraY2 = this.cameraY;
              this.cameraX = this.cameraX2;
            }
            break;
          case 4:
            // A five-increment pan from the current camera point to enemies[0].
            this.stepDx = (this.enemies[0].x - this.cameraX2) / 5;
            this.stepDy = (this.cameraY2 - this.enemies[0].y) / 5;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 5:
            if (this.fadeAlpha > 4) {
              this.cameraX2 = this.enemies[0].x;
              this.cameraY = this.enemies[0].y;
              this.cameraY2 = this.cameraY;
              // On the snap call, frameCounter 8 is set and a dialog is queued. fadeStep stays at
              // 5, and the next handled step is 7.
              this.frameCounter = 8;
              this.animTimer = 0;
              this.cameraLocked = 1;
              this.lineCount = 1;
              this.moveState = 0;
              startNext = 1;
            }
            else {
              this.cameraX2 += this.stepDx;
              this.cameraY2 -= this.stepDy;
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 7:
            // Steps 7 to 14 alternate stepItem moves with dialogs, pinning the camera to
            // enemies[0] after each move call.
            this.stepItem(0, 1, 5, 1, 2);
            this.cameraX2 = this.enemies[0].x;
            this.cameraY = this.enemies[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 8:
            this.stepItem(0, 0, 8, 2, 2);
            this.cameraX2 = this.enemies[0].x;
            this.cameraY = this.enemies[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 9:
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 11:
            this.stepItem(0, 0, 7, 2, 0);
            this.cameraX2 = this.enemies[0].x;
            this.cameraY = this.enemies[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 12:
            // enemies[2] is hidden just before the dialog.
            this.enemies[2].visible = 0;
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 14:
            this.stepItem(0, 0, 18, 3, 1);
            this.cameraX2 = this.enemies[0].x;
            this.cameraY = this.enemies[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 15:
            this.cameraLocked = 1;
            this.cameraX2 = this.enemies[0].x;
            this.cameraY2 = this.enemies[0].y;
            // The camera is placed on enemies[0] and pans back to unit 0 by subtracting the
            // unit-to-enemy increment.
            this.stepDx = (this.enemies[0].x - this.units[0].x) / 5;
            this.stepDy = (this.units[0].y - this.enemies[0].y) / 5;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 16:
            if (this.fadeAlpha > 4) {
              this.cameraX2 = this.units[0].x;
              this.cameraY2 = this.units[0].y;
              ++this.fadeStep;
            }
            else {
              this.cameraX2 -= this.stepDx;
              this.cameraY2 += stepDy;
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 17:
            this.stepActor(0, 1, 6, 0, 1);
            this.cameraX2 = this.units[0].x;
            this.cameraY = this.units[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 18:
            // Pose 1 and a zeroed fadeAlpha prepare the counter that step 21 uses after the
            // dialog.
            this.units[0].pose = 1;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 19:
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 21:
            // Keeps pose 2 for four calls (fadeAlpha 0 to 3). On the fifth call it sets pose 3 and
            // advances. facing stays 3 the whole time.
            if (this.fadeAlpha > 3) {
              this.units[0].pose = 3;
              this.units[0].facing = 3;
              ++this.fadeStep;
            }
            else {
              this.units[0].pose = 2;
              this.units[0].facing = 3;
              ++this.fadeAlpha;
            }
            break;
          case 22:
            ++this.fadeStep;
            break;
          case 23:
            this.stepDx = (this.enemies[0].x - this.units[0].x) / 5;
            this.stepDy = (this.enemies[0].y - this.units[0].y) / 5;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 24:
            if (this.fadeAlpha > 4) {
              this.cameraX2 = this.enemies[0].x;
              this.cameraY2 = this.enemies[0].y;
              ++this.fadeStep;
            }
            else {
              this.cameraX2 += this.stepDx;
              this.cameraY2 += this.stepDy;
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 25:
            this.stepItem(0, 1, 14, 1, 1);
            this.cameraX2 = this.enemies[0].x;
            this.cameraY = this.enemies[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 26:
            this.cameraLocked = 1;
            this.cameraX2 = this.enemies[0].x;
            this.cameraY2 = this.enemies[0].y;
            // The camera is placed on enemies[0], but the increment is derived from unit 0 toward
            // targetX/targetY. The snap on the sixth call puts the camera on unit 0 either way.
            this.stepDx = (this.targetX - this.units[0].x) / 5;
            this.stepDy = (this.targetY - this.units[0].y) / 5;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 27:
            if (this.fadeAlpha > 4) {
              this.cameraX2 = this.units[0].x;
              this.cameraY2 = this.units[0].y;
              ++this.fadeStep;
            }
            else {
              this.cameraX2 += this.stepDx;
              this.cameraY2 += this.stepDy;
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 28:
            this.stepActor(0, 0, 17, 3, 1);
            this.cameraX2 = this.units[0].x;
            this.cameraY = this.units[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 29:
            this.stepDx = (this.enemies[0].x - this.units[0].x) / 5;
            this.stepDy = (this.enemies[0].y - this.units[0].y) / 5;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 30:
            if (this.fadeAlpha > 4) {
              this.cameraX2 = this.enemies[0].x;
              this.cameraY2 = this.enemies[0].y;
              ++this.fadeStep;
            }
            else {
              this.cameraX2 += this.stepDx;
              this.cameraY2 += this.stepDy;
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 31:
            this.stepItem(0, 1, 17, 1, 1);
            this.cameraX2 = this.enemies[0].x;
            this.cameraY = this.enemies[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 32:
            // fadeAlpha is zeroed on every call of this step, so step 33 always counts from 0 once
            // the script moves on.
            this.stepItem(0, 0, 21, 3, 0);
            this.cameraX2 = this.enemies[0].x;
            this.cameraY = this.enemies[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            this.fadeAlpha = 0;
            break;
          case 33:
            // Enemy 0 shows pose 1 for four calls, then pose 2, and the step advances.
            if (this.fadeAlpha > 3) {
              this.enemies[0].pose = 2;
              ++this.fadeStep;
            }
            else {
              this.enemies[0].pose = 1;
              ++this.fadeAlpha;
            }
            break;
          case 34:
            this.enemies[0].pose = 1;
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 36:
            // enemies[1] appears with pose 2 while enemies[0] turns to pose 3 before the dialog.
            this.enemies[1].visible = 1;
            this.enemies[1].pose = 2;
            this.enemies[0].pose = 3;
            this.lineCount = 5;
            this.moveState = 0;
            startNext = 1;
            break;
          case 38:
            this.stepItem(0, 1, 14, 0, 0);
            break;
          case 39:
            this.stepItem(1, 1, 14, 0, 1);
            break;
          case 40:
            // frameCounter 12 is set, then a pan from the current camera back toward unit 0 by
            // subtracting the unit-to-enemy increment.
            this.frameCounter = 12;
            this.animTimer = 0;
            this.stepDx = (this.enemies[0].x - this.units[0].x) / 5;
            this.stepDy = (this.enemies[0].y - this.units[0].y) / 5;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 41:
            if (this.fadeAlpha > 4) {
              this.cameraX2 = this.units[0].x;
              this.cameraY2 = this.units[0].y;
              ++this.fadeStep;
            }
            else {
              this.cameraX2 -= this.stepDx;
              this.cameraY2 -= this.stepDy;
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 42:
            this.stepActor(0, 1, 15, 1, 1);
            this.cameraX2 = this.units[0].x;
            this.cameraY = this.units[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            // Like step 32, this zeroes fadeAlpha on every call so the pose count in step 43
            // starts at 0.
            this.fadeAlpha = 0;
            break;
          case 43:
            if (this.fadeAlpha > 3) {
              this.units[0].pose = 3;
              this.units[0].facing = 3;
              ++this.fadeStep;
            }
            else {
              this.units[0].pose = 2;
              this.units[0].facing = 3;
              ++this.fadeAlpha;
            }
            break;
          case 44:
            this.units[0].pose = 1;
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 46:
            this.stepActor(0, 1, 6, 0, 0);
            this.cameraX2 = this.units[0].x;
            this.cameraY = this.units[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 47:
            this.stepActor(0, 0, 10, 2, 2);
            break;
          case 48:
            // A five-increment pan from the current camera point to enemies[0]. frameCounter 8 is
            // set on the snap call.
            this.stepDx = (this.enemies[0].x - this.cameraX2) / 5;
            this.stepDy = (this.enemies[0].y - this.cameraY2) / 5;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 49:
            if (this.fadeAlpha > 4) {
              this.frameCounter = 8;
              this.animTimer = 0;
              this.cameraX2 = this.enemies[0].x;
              this.cameraY2 = this.enemies[0].y;
              ++this.fadeStep;
            }
            else {
              this.cameraX2 += this.stepDx;
              this.cameraY2 += this.stepDy;
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 50:
            this.stepItem(0, 1, 17, 1, 3);
            this.cameraX2 = this.enemies[0].x;
            this.cameraY = this.enemies[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 51:
            // No camera pin follows this move, so the camera keeps its last position.
            this.stepItem(1, 1, 17, 1, 2);
            break;
          case 52:
            this.fading = 1;
            this.fadeSpeed = 5;
            // The same combined fade as chapter 1 step 3, at speed 5. placeActor runs once, on the
            // call that reaches full dark.
            if (this.fadeLevel > 0) {
              this.fadeLevel = this.fadeLevel - 80;
            }
            if (this.fadeLevel <= 0) {
              this.fadeLevel = 0;
              this.placeActor(1, 1, 23, 17, 2);
              ++this.fadeStep;
            }
            break;
          case 53:
            if (this.fadeLevel < 255) {
              this.fadeLevel = this.fadeLevel + 80;
            }
            if (this.fadeLevel > 255) {
              this.fadeLevel = 255;
              this.fading = 0;
              this.lineCount = 7;
              this.moveState = 0;
              startNext = 1;
            }
            break;
          case 55:
            // frameCounter 11 is set, placeActor runs, and enemies[2] is made visible before the
            // dialog.
            this.frameCounter = 11;
            this.animTimer = 0;
            this.placeActor(1, 2, 22, 17, 0);
            this.enemies[2].visible = 1;
            ++this.fadeStep;
            break;
          case 56:
            this.lineCount = 3;
            this.moveState = 0;
            startNext = 1;
            break;
          case 58:
            this.placeActor(0, 0, 21, 17, 0);
            chapterDone = 1;
        }
        break;

      // ======== CHAPTER 4 ========
      case 4:
        switch (this.fadeStep) {
          case 0:
            // Every unit up to spriteCount gets state 5, and every unit except the first is moved
            // by -28 in x. This runs once, because this step stages a dialog.
            for (int index = 0; index < this.spriteCount; index++) {
              this.units[index].state = 5;
              if (index > 0) {
                this.units[index].x = this.units[index].x - 28;
              }
            }
            this.cutsceneFlag = 0;
            this.lineCount = 3;
            this.moveState = 0;
            startNext = 1;
            break;
          case 2:
            // Steps 2 to 4 move actor 2 with stepItem and wait for fadeStep to change outside this
            // case.
            this.stepItem(2, 0, 16, 3, 0);
            break;
          case 3:
            this.stepItem(2, 1, 6, 0, 2);
            break;
          case 4:
            this.stepItem(2, 0, 15, 2, 2);
            break;
          case 5:
            this.frameCounter = 8;
            this.animTimer = 0;
            this.lineCount = 11;
            this.moveState = 0;
            startNext = 1;
            break;
          case 7:
          case 11:
          case 15:
          case 19:
            // Shared setup for the pans at steps 7, 11, 15 and 19. Both branches compute the same
            // increment, from units[1] toward targetX/targetY, and the matching move step picks
            // the direction.
            this.cameraLocked = 1;
            if (this.fadeStep == 7 || this.fadeStep == 15) {
              this.stepDx = (this.targetX - this.units[1].x) / 10;
              this.stepDy = (this.units[1].y - this.targetY) / 10;
            }
            else {
              this.stepDx = (this.targetX - this.units[1].x) / 10;
              this.stepDy = (this.units[1].y - this.targetY) / 10;
            }
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 8:
          case 12:
          case 16:
          case 20:
            // Steps 8 and 16 subtract stepDx, add stepDy and end on units[2]. Steps 12 and 20 add
            // stepDx, subtract stepDy and end on targetX/targetY. Each uses ten increments and
            // snaps on the eleventh call.
            if (this.fadeAlpha > 9) {
              if (this.fadeStep == 8 || this.fadeStep == 16) {
                this.cameraX2 = this.units[2].x;
                this.cameraY2 = this.units[2].y;
              }
              else {
                this.cameraX2 = this.targetX;
                this.cameraY2 = this.targetY;
              }
              ++this.fadeStep;
            }
            else {
              if (this.fadeStep == 8 || this.fadeStep == 16) {
                this.cameraX2 -= this.stepDx;
                this.cameraY2 += stepDy;
              }
              else {
                this.cameraX2 += this.stepDx;
                this.cameraY2 -= stepDy;
              }
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 9:
          case 13:
          case 17:
          case 21:
            // Dialog steps 9 and 17 also clear lastTile and use lineCount 1, while 13 and 21 use
            // 5. The next handled step after 21 is 23.
            if (this.fadeStep == 9 || this.fadeStep == 17) {
              this.lastTile = 0;
              this.lineCount = 1;
            }
            else {
              this.lineCount = 5;
            }
            this.moveState = 0;
            startNext = 1;
            break;
          case 23:
            this.fading = 1;
            this.fadeSpeed = 6;
            if (this.fadeLevel > 0) {
              this.fadeLevel = this.fadeLevel - 80;
            }
            if (this.fadeLevel <= 0) {
              this.fadeLevel = 0;
              this.cutsceneFlag = 0;
              // Six placements rebuild the scene while dark, and then both camera pairs are pinned
              // on units[2].
              this.placeActor(2, 2, 6, 10, 3);
              this.placeActor(2, 3, 8, 10, 3);
              this.placeActor(2, 4, 6, 12, 3);
              this.placeActor(2, 5, 8, 12, 3);
              this.placeActor(2, 1, 10, 11, 3);
              this.placeActor(2, 0, 11, 12, 0);
              this.cameraX2 = this.units[2].x;
              this.cameraY = this.units[2].y;
              this.cameraY2 = this.cameraY;
              this.cameraX = this.cameraX2;
              ++this.fadeStep;
            }
            break;
          case 24:
            // Fade-in only. Step 25 queues the dialog on the following call.
            if (this.fadeLevel < 255) {
              this.fadeLevel = this.fadeLevel + 80;
            }
            if (this.fadeLevel > 255) {
              this.fadeLevel = 255;
              this.fading = 0;
              ++this.fadeStep;
            }
            break;
          case 25:
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 27:
            this.cameraLocked = 1;
            // A ten-increment pan from units[2] to enemies[2].
            this.stepDx = (this.enemies[2].x - this.units[2].x) / 10;
            this.stepDy = (this.units[2].y - this.enemies[2].y) / 10;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 28:
            if (this.fadeAlpha > 9) {
              this.cameraX2 = this.enemies[2].x;
              this.cameraY2 = this.enemies[2].y;
              ++this.fadeStep;
            }
            else {
              this.cameraX2 += this.stepDx;
              this.cameraY2 -= stepDy;
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 29:
            this.lineCount = 2;
            this.moveState = 0;
            startNext = 1;
            break;
          case 31:
            this.stepItem(2, 1, 10, 1, 2);
            this.cameraX2 = this.enemies[2].x;
            this.cameraY = this.enemies[2].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 32:
            this.stepItem(2, 0, 11, 2, 1);
            this.cameraX2 = this.enemies[2].x;
            this.cameraY = this.enemies[2].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 33:
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 35:
            this.cameraLocked = 1;
            // A pan from enemies[2] to enemies[1]. The snap call queues a dialog instead of
            // advancing.
            this.stepDx = (this.enemies[1].x - this.enemies[2].x) / 10;
            this.stepDy = (this.enemies[2].y - this.enemies[1].y) / 10;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 36:
            if (this.fadeAlpha > 9) {
              this.cameraX2 = this.enemies[1].x;
              this.cameraY2 = this.enemies[1].y;
              this.lineCount = 1;
              this.moveState = 0;
              startNext = 1;
            }
            else {
              this.cameraX2 += this.stepDx;
              this.cameraY2 -= stepDy;
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 38:
            // enemies[0] is hidden on every call of step 38, not only the first.
            this.enemies[0].visible = 0;
            this.stepItem(1, 1, 9, 1, 2);
            break;
          case 39:
            this.stepItem(1, 0, 9, 2, 0);
            break;
          case 40:
            this.stepItem(1, 1, 6, 0, 0);
            break;
          case 41:
            // The same effect-20 start as chapter 0 step 17, but only for enemies[1]. Step 42
            // waits for its state to read 33.
            this.soundId = 1;
            this.effectId = 20;
            this.enemies[1].state = 4;
            ++this.fadeStep;
            break;
          case 42:
            if (this.enemies[1].state == 33) {
              this.frameCounter = 8;
              this.animTimer = 0;
              this.fading = 1;
              this.fadeSpeed = 5;
              this.fadeLevel = 255;
              ++this.fadeStep;
            }
            break;
          case 43:
            if (this.fadeLevel > 0) {
              this.fadeLevel = this.fadeLevel - 80;
              break;
            }
            // While dark, enemies[1] is hidden, seven placements are made, and the camera is
            // pinned on enemies[2].
            this.enemies[1].visible = 0;
            this.placeActor(1, 2, 11, 10, 1);
            this.placeActor(2, 2, 11, 8, 1);
            this.placeActor(2, 3, 12, 9, 2);
            this.placeActor(2, 4, 10, 11, 3);
            this.placeActor(2, 5, 12, 11, 2);
            this.placeActor(2, 1, 10, 9, 3);
            this.placeActor(2, 0, 11, 12, 0);
            this.cameraX2 = this.enemies[2].x;
            this.cameraY = this.enemies[2].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            ++this.fadeStep;
            break;
          case 44:
            if (this.fadeLevel < 255) {
              this.fadeLevel = this.fadeLevel + 80;
              break;
            }
            this.lineCount = 11;
            this.moveState = 0;
            startNext = 1;
            break;
          case 46:
            this.stepActor(0, 1, 11, 0, 0);
            break;
          case 47:
            // flashing is set for one call. Step 48 then starts a speed-7 fade from full level,
            // and step 49 clears flashing once it is dark.
            this.units[0].flashing = 1;
            ++this.fadeStep;
            break;
          case 48:
            this.fading = 1;
            this.fadeSpeed = 7;
            this.fadeLevel = 255;
            ++this.fadeStep;
            break;
          case 49:
            if (this.fadeLevel > 0) {
              this.fadeLevel = this.fadeLevel - 80;
              break;
            }
            this.cameraX2 = this.units[0].x;
            this.cameraY = this.units[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            this.units[0].flashing = 0;
            // At full dark unit 0 gets form 2, effect 13 starts and enemies[2] is hidden, all
            // before the fade-in.
            this.units[0].form = 2;
            this.soundId = 1;
            this.effectId = 13;
            this.enemies[2].visible = 0;
            ++this.fadeStep;
            break;
          case 50:
            if (this.fadeLevel < 255) {
              this.fadeLevel = this.fadeLevel + 80;
              break;
            }
            // Sound stops once the fade-in has reached 255.
            SoundPlayer.stopSound();
            this.animTimer = 0;
            ++this.fadeStep;
            break;
          case 51:
            this.stepActor(0, 1, 10, 0, 2);
            this.cameraX2 = this.units[0].x;
            this.cameraY = this.units[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 52:
            // Steps 52 to 55 lower units[0].pose from 3 to 0, one value per call.
            this.units[0].pose = 3;
            ++this.fadeStep;
            break;
          case 53:
            this.units[0].pose = 2;
            ++this.fadeStep;
            break;
          case 54:
            this.units[0].pose = 1;
            ++this.fadeStep;
            break;
          case 55:
            this.units[0].pose = 0;
            ++this.fadeStep;
            break;
          case 56:
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 58:
            this.stepActor(0, 0, 9, 2, 0);
            this.cameraX2 = this.units[0].x;
            this.cameraY = this.units[0].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 59:
            this.cameraLocked = 1;
            // A vertical-only pan. With stepDx 0 and stepDy 6, and the move subtracting stepDy,
            // the camera's y drops 6 per call. Ten calls move it 60, which matches the snap to
            // units[0].y - 60 on the eleventh call.
            this.stepDx = 0;
            this.stepDy = 6;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 60:
            if (this.fadeAlpha > 9) {
              this.cameraX2 = this.units[0].x;
              this.cameraY = this.units[0].y;
              this.cameraY = this.cameraY - 60;
              this.cameraY2 = this.cameraY;
              this.cameraX = this.cameraX2;
              ++this.fadeStep;
            }
            else {
              this.cameraX2 += this.stepDx;
              this.cameraY2 -= stepDy;
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 61:
            // Needs at least six units. Units 1 to 5 take pose 2 before the final dialog.
            this.units[1].pose = 2;
            this.units[2].pose = 2;
            this.units[3].pose = 2;
            this.units[4].pose = 2;
            this.units[5].pose = 2;
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 63:
            // The final placement before chapter 4 completes.
            this.placeActor(0, 0, 9, 7, 1);
            chapterDone = 1;
        }
        break;

      // ======== CHAPTER 5 ========
      case 5:
        switch (this.fadeStep) {
          case 0:
            // Effect 20 plays, every unit up to spriteCount gets state 5, and enemies[3] is shown
            // with state 4. Step 1 then waits for its state to read 33.
            this.soundId = 1;
            this.effectId = 20;
            for (int index = 0; index < this.spriteCount; index++) {
              this.units[index].state = 5;
            }
            this.enemies[3].state = 4;
            this.enemies[3].visible = 1;
            this.units[1].pose = 2;
            this.units[2].pose = 2;
            this.units[3].pose = 2;
            this.units[4].pose = 2;
            this.units[5].pose = 2;
            ++this.fadeStep;
            break;
          case 1:
            // The dialog is queued only on a call where enemies[3] reports 33. Until then this
            // step does nothing.
            if (this.enemies[3].state == 33) {
              this.animTimer = 0;
              this.lineCount = 3;
              this.moveState = 0;
              startNext = 1;
            }
            break;
          case 3:
            this.units[1].pose = 1;
            this.lineCount = 2;
            this.moveState = 0;
            startNext = 1;
            break;
          case 5:
            this.units[1].pose = 0;
            this.lineCount = 2;
            this.moveState = 0;
            startNext = 1;
            break;
          case 7:
            this.fading = 1;
            this.fadeSpeed = 5;
            this.fadeLevel = 255;
            ++this.fadeStep;
            break;
          case 8:
            if (this.fadeLevel > 0) {
              this.fadeLevel = this.fadeLevel - 80;
              break;
            }
            // Two placeActor calls with the same 12 and 10 arguments run while dark, and then both
            // camera pairs are pinned on enemies[3].
            this.placeActor(1, 3, 12, 10, 0);
            this.placeActor(1, 4, 12, 10, 0);
            this.cameraLocked = 1;
            this.cameraX2 = this.enemies[3].x;
            this.cameraY = this.enemies[3].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            ++this.fadeStep;
            break;
          case 9:
            if (this.fadeLevel < 255) {
              this.fadeLevel = this.fadeLevel + 80;
              break;
            }
            ++this.fadeStep;
            break;
          case 10:
          case 11:
            // Steps 10 and 11 share one body. Effect 13 and the unit poses are set only at 10.
            // Both steps hide enemies[3], show enemies[4] and enemies[5] and clear units[5].ax/ay,
            // and each call advances, so the body runs twice.
            if (this.fadeStep == 10) {
              this.soundId = 1;
              this.effectId = 13;
              this.units[1].pose = 3;
              this.units[2].pose = 1;
              this.units[3].pose = 1;
              this.units[4].pose = 3;
            }
            this.enemies[3].visible = 0;
            this.enemies[4].visible = 1;
            this.units[5].ay = 0;
            this.units[5].ax = 0;
            this.enemies[5].visible = 1;
            ++this.fadeStep;
            break;
          case 12:
            // Undoes the visibility swap of steps 10 and 11 by showing enemies[3] and hiding
            // enemies[4].
            this.frameCounter = 12;
            this.animTimer = 0;
            this.enemies[3].visible = 1;
            this.enemies[4].visible = 0;
            this.units[0].pose = 3;
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 14:
            this.frameCounter = 8;
            this.animTimer = 0;
            this.units[1].pose = 1;
            this.lineCount = 5;
            this.moveState = 0;
            startNext = 1;
            break;
          case 16:
            this.units[1].pose = 2;
            this.units[2].pose = 2;
            this.units[3].pose = 2;
            this.units[4].pose = 2;
            this.lineCount = 2;
            this.moveState = 0;
            startNext = 1;
            break;
          case 18:
            chapterDone = 1;
        }
        break;

      // ======== CHAPTER 6 ========
      case 6:
        switch (this.fadeStep) {
          case 0:
            // Unit 0's ax/ay and cutsceneFlag are cleared once before the opening dialog.
            this.units[0].ay = 0;
            this.units[0].ax = 0;
            this.cutsceneFlag = 0;
            ++this.fadeStep;
            break;
          case 1:
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 3:
            this.enemies[0].visible = 0;
            // enemies[0] is hidden on every call of step 3 while actor 4 moves. Step 5 shows it
            // again and places it.
            this.stepItem(4, 0, 4, 2, 1);
            break;
          case 4:
            this.stepItem(4, 1, 12, 1, 2);
            break;
          case 5:
            this.enemies[0].visible = 1;
            this.placeActor(1, 0, 3, 12, 0);
            ++this.fadeStep;
            break;
          case 6:
            this.stepItem(4, 0, 6, 3, 0);
            break;
          case 7:
            this.stepItem(4, 1, 11, 0, 0);
            break;
          case 8:
            // Sound stops before a speed-5 fade from full level.
            SoundPlayer.stopSound();
            this.fading = 1;
            this.fadeSpeed = 5;
            this.fadeLevel = 255;
            ++this.fadeStep;
            break;
          case 9:
            if (this.fadeLevel > 0) {
              this.fadeLevel = this.fadeLevel - 80;
              break;
            }
            this.frameCounter = 8;
            this.animTimer = 0;
            // Makes the first enemyCount - 2 enemies visible and leaves the last two unchanged. An
            // enemyCount of 2 or less skips the loop.
            for (int index = 0; index < this.enemyCount - 2; index++) {
              this.enemies[index].visible = 1;
            }
            this.units[0].state = 11;
            this.units[0].ay = 1;
            this.units[0].ax = 1;
            ++this.fadeStep;
            break;
          case 10:
            if (this.fadeLevel < 255) {
              this.fadeLevel = this.fadeLevel + 80;
              break;
            }
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 12:
            this.stepItem(4, 1, 10, 0, 0);
            break;
          case 13:
            this.lineCount = 6;
            this.moveState = 0;
            startNext = 1;
            break;
          case 15:
            // Walks enemies 2 and 1 until each is in column 10 with a y that is a multiple of 20,
            // then stops it with a pose. Only the arrival of enemies[1] advances the step, so if
            // it arrives first, enemies[2] keeps moving = 1.
            if (this.enemies[2].column == 10 && this.enemies[2].y % 20 == 0) {
              this.enemies[2].moving = 0;
              this.enemies[2].pose = 3;
            }
            else {
              this.enemies[2].pose = 1;
              this.enemies[2].moving = 1;
            }
            if (this.enemies[1].column == 10 && this.enemies[1].y % 20 == 0) {
              this.enemies[1].moving = 0;
              this.enemies[1].pose = 2;
              ++this.fadeStep;
              break;
            }
            this.enemies[1].pose = 1;
            this.enemies[1].moving = 1;
            break;
          case 16:
            this.fading = 1;
            this.fadeSpeed = 7;
            this.fadeLevel = 255;
            // flashing and glowing last only one call, because the first call of step 17 finds
            // fadeLevel at 255 and clears them.
            this.units[0].flashing = 1;
            this.units[0].glowing = 1;
            this.soundId = 1;
            this.effectId = 18;
            ++this.fadeStep;
            break;
          case 17:
            if (this.fadeLevel > 0) {
              this.units[0].flashing = 0;
              this.units[0].glowing = 0;
              this.fadeLevel = this.fadeLevel - 80;
              break;
            }
            // Sound stops and enemies[4] is hidden at full dark, before the fade-in.
            SoundPlayer.stopSound();
            this.animTimer = 0;
            this.enemies[4].visible = 0;
            ++this.fadeStep;
            break;
          case 18:
            if (this.fadeLevel < 255) {
              this.fadeLevel = this.fadeLevel + 80;
              break;
            }
            this.lineCount = 3;
            this.moveState = 0;
            startNext = 1;
            break;
          case 20:
            this.enemies[2].pose = 2;
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 22:
            this.units[0].pose = 2;
            this.lineCount = 1;
            this.moveState = 0;
            startNext = 1;
            break;
          case 24:
            // Walks enemies[1] until it is in column 8 with a y that is a multiple of 20, then
            // sets pose 1 and advances.
            if (this.enemies[1].column == 8 && this.enemies[1].y % 20 == 0) {
              this.enemies[1].moving = 0;
              this.enemies[1].pose = 1;
              ++this.fadeStep;
            }
            else {
              this.enemies[1].pose = 0;
              this.enemies[1].moving = 1;
            }
            break;
          case 25:
            this.stepActor(0, 0, 4, 2, 1);
            break;
          case 26:
            this.stepActor(0, 1, 12, 1, 2);
            break;
          case 27:
            this.enemies[0].visible = 0;
            this.stepActor(0, 0, 6, 3, 0);
            break;
          case 28:
            this.stepActor(0, 1, 9, 0, 3);
            break;
          case 29:
            this.enemies[0].visible = 1;
            this.placeActor(1, 0, 7, 9, 0);
            ++this.fadeStep;
            break;
          case 30:
            this.stepItem(2, 0, 6, 3, 3);
            break;
          case 31:
            // Prepares the next dialog: frameCounter, difficulty2 and exitFlag are set, text 49 is
            // loaded, and a new three-slot mapImage array is filled.
            this.frameCounter = 0;
            this.animTimer = 0;
            this.difficulty2 = 0;
            this.exitFlag = 1;
            this.loadText(49, 0);
            this.mapImage = new Image[3];
            // The exception is discarded, so if one image fails, it and the later entries stay
            // null.
            try {
              this.mapImage[0] = Image.createImage("/chr/2.png");
              this.mapImage[1] = Image.createImage("/chr/14.png");
              this.mapImage[2] = Image.createImage("/info/10.png");
            } catch (Exception ignored) {}
            // Advances to 32, which has no case here. The next handled step is 33.
            ++this.fadeStep;
            break;
          case 33:
            this.lineCount = 12;
            this.moveState = 0;
            startNext = 1;
            break;
          case 35:
            this.cameraLocked = 1;
            // The camera starts on targetX/targetY and pans in ten increments to enemies[5], which
            // the following moves keep it pinned to.
            this.cameraX2 = this.targetX;
            this.cameraY2 = this.targetY;
            this.stepDx = (this.enemies[5].x - this.targetX) / 10;
            this.stepDy = (this.targetY - this.enemies[5].y) / 10;
            this.fadeAlpha = 0;
            ++this.fadeStep;
            break;
          case 36:
            if (this.fadeAlpha > 9) {
              this.cameraX2 = this.enemies[5].x;
              this.cameraY2 = this.enemies[5].y;
              ++this.fadeStep;
            }
            else {
              this.cameraX2 += this.stepDx;
              this.cameraY2 -= stepDy;
              ++this.fadeAlpha;
            }
            this.cameraX = this.cameraX2;
            this.cameraY = this.cameraY2;
            break;
          case 37:
            this.stepItem(5, 0, 8, 2, 1);
            this.cameraX2 = this.enemies[5].x;
            this.cameraY = this.enemies[5].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 38:
            this.stepItem(5, 1, 9, 1, 2);
            this.cameraX2 = this.enemies[5].x;
            this.cameraY = this.enemies[5].y;
            this.cameraY2 = this.cameraY;
            this.cameraX = this.cameraX2;
            break;
          case 39:
            this.lineCount = 16;
            this.moveState = 0;
            startNext = 1;
            break;
          case 41:
            this.stepItem(6, 0, 9, 2, 1);
            break;
          case 42:
            this.stepItem(6, 1, 10, 1, 2);
            break;
          case 43:
            this.stepItem(6, 0, 8, 2, 2);
            break;
          case 44:
            this.lineCount = 27;
            this.moveState = 0;
            startNext = 1;
            break;
          case 46:
            // Start of the flash loop. Each pass fades out from full level, runs the fadeAlpha
            // ramps, and comes back here until scrollOffset reaches 3.
            this.fading = 1;
            this.fadeSpeed = 6;
            this.fadeLevel = 255;
            ++this.fadeStep;
            break;
          case 47:
            if (this.fadeLevel > 0) {
              this.fadeLevel = this.fadeLevel - 80;
              break;
            }
            // At full dark the normal fade stops and fadeAlpha becomes its own 0 to 255 level.
            // battleStep 1, battleFrame 2 and active2 2 begin the pass.
            this.fading = 0;
            this.battleStep = 1;
            this.battleFrame = 2;
            this.active2 = 2;
            this.fadeAlpha = 255;
            ++this.fadeStep;
            break;
          case 48:
            // fadeAlpha drops by 20 per call: 255, 235, and so on down to 15, then -5. That value
            // is caught, clamped to 0 and advances the step on the thirteenth call.
            if (this.fadeAlpha > 0) {
              this.fadeAlpha -= 20;
            }
            if (this.fadeAlpha < 0) {
              this.fadeAlpha = 0;
              ++this.fadeStep;
            }
            break;
          case 49:
          // Steps 49 to 52 are four idle calls between the two ramps.
          case 50:
          case 51:
          case 52:
            ++this.fadeStep;
            break;
          case 53:
            // Rises by 20 from 0: 20, 40, up to 240 and then 260. The thirteenth call passes 255,
            // ends the pass and raises scrollOffset and animFrame.
            if (this.fadeAlpha < 255) {
              this.fadeAlpha += 20;
            }
            if (this.fadeAlpha > 255) {
              this.active2 = 0;
              this.fadeAlpha = 255;
              this.battleStep = 1;
              this.battleFrame = 2;
              this.scrollOffset++;
              this.animFrame++;
              // The loop ends only when scrollOffset equals exactly 3: cutsceneFlag is set, level
              // 101 is entered and targetX moves by -10. Otherwise fadeStep goes back to 46 for
              // another pass, which gives three passes when scrollOffset starts at 0.
              if (this.scrollOffset == 3) {
                this.cutsceneFlag = 1;
                this.enterLevel(101, 6, 5, 1, 0, 0);
                this.targetX -= 10;
                ++this.fadeStep;
              }
              else {
                this.fadeStep = 46;
              }
            }
            break;
          case 54:
            // battleStep is cleared and fadeLevel rises by 80 per call. From 0 it goes 80, 160,
            // 240, then 320, which is clamped to 255, and the chapter completes on the call after
            // that.
            this.battleStep = 0;
            this.fading = 1;
            this.fadeSpeed = 6;
            if (this.fadeLevel < 255) {
              this.fadeLevel = this.fadeLevel + 80;
              break;
            }
            this.fading = 0;
            chapterDone = 1;
        }
        break;
    }
    // The dialog hand-off happens here, at most once per call, after the step has staged lineCount
    // and moveState.
    if (startNext == 1) {
      this.startLevel();
    }
    // attackPower is refreshed from facing2 on every call, whatever the chapter or step.
    this.attackPower = this.facing2;
    // Clamps the 80-unit overshoot of fades, for example -65 to 0 or 320 to 255. With fadeSpeed 2
    // or 4 the raw value is kept.
    if (this.fadeSpeed != 2 && this.fadeSpeed != 4) {
      if (this.fadeLevel < 0) {
        this.fadeLevel = 0;
      }
      if (this.fadeLevel > 255) {
        this.fadeLevel = 255;
      }
    }
    // Chapter completion: screen 23 and nextState 1 are set, accumulated, battle and camera lock
    // are reset, and then bonus moves on and the skill slots are refreshed.
    if (chapterDone == 1) {
      this.screenId = 23;
      this.nextState = 1;
      this.accumulated = 0;
      this.battleFrame = 0;
      this.battleStep = 0;
      this.cameraLocked = 0;
      this.bonus++;
      this.refreshSkillSlots(1);
      // frameCounter is restored from baseStats[10] only when that entry is positive. Otherwise it
      // keeps the last value a step set.
      if (this.baseStats[10] > 0) {
        this.animTimer = 0;
        this.frameCounter = this.baseStats[10];
      }
      // The three tests together hold only when bonus is now 3, so this setup runs once, right
      // after chapter 2 completes.
      if (this.bonus < 7 && this.bonus != 2 && this.bonus == 3) {
        this.spawnEnemy(0, 0, 0, 0);
        this.handleEvent(2, 22, 1);
        // The timer rows are stamped again with frameTick2 and getSkillPower, the same way as
        // chapter 1 step 17.
        for (int index = 0; index < 5; index++) {
          this.enemyTimers[index][0] = this.frameTick2;
          this.enemyTimers[index][1] = getSkillPower(index);
        }
        this.enemyCards[0][0] = 2;
        this.enemyCards[0][1] = 0;
        this.enemyCards[1][0] = 4;
        this.enemyCards[1][1] = 1;
        this.enemyCards[2][0] = 5;
        this.enemyCards[2][1] = 2;
        // markRegions(10) runs after the cards are set.
        this.markRegions(10);
      }
      // After every chapter, sound stops and animTimer is zeroed once frameCounter may have been
      // restored above.
      SoundPlayer.stopSound();
      this.animTimer = 0;
    }
  }

}
