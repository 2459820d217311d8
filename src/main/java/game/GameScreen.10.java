/*
 * Advances every unit and hazard tile by one frame. updateEntities walks the first spriteCount
 * units through a state machine keyed by Actor.state: 0 idle, 1 grid walking, 2 attacking, 3 and 5
 * dying, 4 hurt, 9 death countdown, 10 dead, 11 free movement and 12 waiting to respawn. Most
 * transitions are staged in nextState and applied at the start of that unit's next update. All
 * timers compare against frameTick2, a tick counter whose differences are corrected to wrap at
 * 9999. Units with a hazardType place tiles into the ten-slot projectiles pool, which is ticked
 * after the unit loop. Kills feed stats2, skillLevels and eventTable, and at most one
 * spawnRandomEvent call is made per frame.
 */
package game;

import javax.microedition.lcdui.Image;

// This file shows part of the GameScreen class: the per-frame update of the units and
// hazards, with the unit state machine.
// Members used here and declared elsewhere in the class:
//   private void setupActor(int idx)
//   private void advanceActor(int idx)
//   private void updateUnitCell(int idx)
//   private void addEffect(int[] args)
//   private void spawnRandomEvent(int idx)
//   private void loadText(int id, int value)
//   private int evaluateMove(int x, int y, int px, int py, int dir, int range, int mode, int idx)
//   private int walkPath(int range, int[] pos, int dir, int limit, int step)
//   private static int swapPairIndex(int v)
final class GameScreen extends ScreenPainter implements Runnable {

  /**
   * State codes held in Actor.state and nextState. In state 0 a unit stays idle until the target
   * is within 100 pixels on both axes; state 1 steps cell by cell toward it; state 2 runs the
   * attack timing.
   */
  private final int ACT_WALK = 0;
  private final int ACT_WALK_GRID = 1;
  private final int ACT_ATTACK = 2;
  /**
   * setupActor runs only on the frame UNIT_DEAD takes effect, and advanceActor runs on every frame
   * after that. States 3 and 5 fall into it once deathHold reaches zero.
   */
  private final int UNIT_DEAD = 10;

  private main midlet;
  private Thread thread;
  private int frameTick;
  private int stateTimer;
  private String message;
  private byte mode;
  private int selection;
  private boolean paused;
  private byte subMode;
  private boolean gameOver;
  private boolean soundOn;
  private int scrollOffset;
  private boolean keyLocked;
  private byte screenId;
  private Image backdrop;
  private int loadProgress;
  private Image[] tileImages;
  private Image[] heroImages;
  private Image[] enemyImages;
  private Image[] effectImages;
  private Image[] itemImages;
  private Image[] iconImages;
  private Image panelImage;
  private Image cursorImage;
  private Image[] bossImages;
  private Image[] npcImages;
  private Image[] bulletImages;
  private Image[] burstImages;
  private Image[] digitImages;
  private Image[] fontImages;
  private Image[] buttonImages;
  private Image[] portraitImages;
  private Image[] skillImages;
  private Image[] weatherImages;
  private int[] keyStates;
  private int battleCount;
  private long lastEventTime;
  /**
   * soundPending 1 requests the sound numbered soundId. This method uses 7 for a level-up and 22
   * for the cue one tick before a dying unit is removed.
   */
  private int soundId;
  private int volume;
  private int soundPending;
  private int cooldown;
  private int actionTimer;
  private String titleText;
  private int panelHeight;
  private int frameTick2;
  private int animTick2;
  private int fadeStep;
  private int[][] mapTiles;
  private int cameraX;
  private int cameraY;
  private int viewWidth;
  private int viewHeight;
  private int chrOffset;
  private int actionPhase;
  private int panelX;
  private int panelWidth;
  private int lineY;
  /**
   * While accumulated or ghostState equals 1, only units in state 11 update, and hazard tiles
   * neither spawn nor tick.
   */
  private int accumulated;
  private int timer;
  /**
   * Kill rewards and level-ups in state 9 are applied only while aimed is 0.
   */
  private int aimed;
  private int ghostState;
  private int phase2;
  /**
   * Only rows 0 to 10 are scanned. Column 1 must be positive, column 2 must equal 2, and column 22
   * must be 0 until the row completes. Column 3, if positive, names the keyCode required; column 4
   * names the unit typeId; column 6 counts matches; column 5 is the count that sets column 22.
   */
  private int[][] eventTable;
  private int hasEvent;
  /**
   * A single stamp shared by all units, so a spawn by any hazard unit restarts every other unit's
   * interval as well.
   */
  private int eventTurn;
  private int eventIndex;
  private int dialogState;
  private int animState;
  private int animTimer;
  private int spriteCount;
  /**
   * Only indexes below spriteCount are read, and each of those entries is dereferenced without a
   * null check.
   */
  private Actor[] units;
  /**
   * Fixed pool of 10 hazard tiles, where active 0 marks a free slot. Stage 0 lasts 16 updates;
   * stage 1 gives two hit checks and frees the slot on the third update.
   */
  private Projectile[] projectiles;
  /**
   * Map width and height in cells. Hazard cells outside 0 to size-1 are dropped, and the boss
   * sweep uses width*20 as its pixel extent.
   */
  private int[] mapSize;
  /**
   * Matched against eventTable column 3 for rows that require a particular code.
   */
  private int keyCode;
  int difficulty2;
  /**
   * Pixel position that units steer toward and measure their range against, in the same
   * coordinates as Actor.pixelX and pixelY.
   */
  private int targetX;
  private int targetY;
  /**
   * Cell of the target. Hazards land on it, lining up means sharing its row or column, and a
   * stage-1 tile on this cell scores a hit.
   */
  private int gridX;
  private int gridY;
  /**
   * Index 1 collects each kill's expReward and index 11 its goldReward.
   */
  private int[] stats2;
  /**
   * One row per killer id 0 to 3: [0] level up to 6, [1] experience, [2] experience needed to pass
   * to the next level.
   */
  private int[][] skillLevels;
  /**
   * Set to 2 together with levelUpTick when a kill raises a level.
   */
  private int levelUpState;
  private int levelUpTick;
  /**
   * For killer 0, row 12 column 1 adds 5 percent experience per point.
   */
  private int[][] attributes;
  /**
   * Melee strikes register only while this is below 3.
   */
  private int controlLock;
  /**
   * Records the facing of the last unit whose melee strike registered.
   */
  private int lastDir;
  /**
   * At 0 the state machine runs; at 1 with phase 0, every living unit is reset to idle instead.
   */
  private int freezeFlag;
  private int phase;
  /**
   * Any nonzero value stops both melee strikes and hazard tiles from scoring.
   */
  private int blocked;

  /**
   * Each unit is first gated by alive and the pause flags. Then staged states are applied, hazards
   * are spawned, the unit's state case runs, and finally popups, trail, cell and animation are
   * refreshed. Hazard tiles are aged after all units.
   */
  private void updateEntities() {
    // Reused probe buffer for walkPath: pixelX, pixelY, cellX, cellY.
    int tmp[] = new int[4];
    // Seven addEffect arguments in order: owner index, cell x, cell y, two mode values, power, and
    // effect kind.
    int tmpspawn[] = new int[7];
    // Only the first unit that finishes its death countdown this frame is passed to
    // spawnRandomEvent.
    boolean spawnTriggered = false;
    int triggerIndex = 0;
    int sideDir1 = 0, sideDir2 = 0;
    // Cell offsets for direction codes 0 up, 1 down, 2 left and 3 right, matching how moveDir
    // moves pixels below.
    int newdirs[][] = new int[][] {
      { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 }
    };
    for (int i = 0; i < spriteCount; i++) {
      int targetanim = 0;
      int inRange = 0;
      boolean startAttack = false;
      int canact;
      // Units in state 11 keep moving even while accumulated or ghostState is 1; all others are
      // skipped for the frame.
      if (accumulated != 1 && ghostState != 1 || units[i].state == 11) {
        canact = 1;
      } else {
        canact = 0;
      }
      if (units[i].alive != 1 || canact != 1) continue;
      if (freezeFlag == 0) {
        // States 3 and 5 are held while deathHold is nonzero and are queued for UNIT_DEAD once it
        // is zero.
        if (units[i].state == 3 || units[i].state == 5) {
          if (units[i].deathHold == 0) units[i].nextState = UNIT_DEAD;
        }
        // Applies the transition staged on an earlier frame. Branches that write state and
        // nextState together take effect immediately instead.
        if (units[i].state != units[i].nextState) {
          units[i].state = units[i].nextState;
          if (units[i].nextState == UNIT_DEAD) setupActor(i);
        }
        // Per-frame hit flags are cleared first, so a value set below lasts only until this unit's
        // next update.
        units[i].hitType = 0;
        units[i].flashTimer = 0;
        units[i].knockback = 0;
        // Hazards come only from living states below 9, and only outside the accumulated and
        // ghostState pause.
        if (accumulated != 1 && ghostState != 1 && units[i].state < 9) {
          // Any unit not in the attack state loses its attack progress, so an interrupted swing
          // starts over.
          if (units[i].state != 2) {
            units[i].attackPhase = 0;
            units[i].attackFrame = 0;
          }
          // tick differences wrap around at 9999
          if (hasEvent > 0 && units[i].hazardType > 0 && (frameTick2 - eventTurn < 0 ? frameTick2 - eventTurn + 9999 : frameTick2 - eventTurn) > units[i].interval) {
            int spawnX = 0, spawnY = 0;
            int spawnNum = 0;
            // The last digit of hazardType picks the shape: 0 is one tile on the target cell, 1 is
            // the target cell plus its four neighbours, 2 is the four cells around the unit. Other
            // digits spawn nothing but still reset eventTurn.
            int pattern = units[i].hazardType % 10;
            switch (pattern) {
              case 0:
                spawnNum = 1;
                break;
              case 1:
                spawnNum = 5;
                break;
              case 2:
                spawnNum = 4;
                break;
            }
            for (int j = 0; j < spawnNum; j++) {
              int cloneRow = 0;
              boolean freeClone = false;
              // Takes the lowest free slot. When all 10 slots are busy, that tile is skipped and
              // no live slot is overwritten.
              for (int k = 0; k < 10; k++) {
                if (projectiles[k].active != 0) continue;
                freeClone = true;
                cloneRow = k;
                break;
              }
              if (freeClone != true) continue;
              switch (pattern) {
                case 0:
                  spawnX = gridX;
                  spawnY = gridY;
                  break;
                case 1:
                  // j 0 is the centre tile, and j 1 to 4 use newdirs 0 to 3.
                  if (j == 0) {
                    spawnX = gridX;
                    spawnY = gridY;
                  } else {
                    spawnX = gridX + newdirs[j - 1][0];
                    spawnY = gridY + newdirs[j - 1][1];
                  }
                  break;
                case 2:
                  spawnX = units[i].cellX + newdirs[j][0];
                  spawnY = units[i].cellY + newdirs[j][1];
                  break;
              }
              // An off-map tile is dropped without marking its slot, so the next tile of the
              // pattern can take the same slot.
              if (spawnX < 0 || spawnX >= mapSize[0] || spawnY < 0 || spawnY >= mapSize[1]) continue;
              projectiles[cloneRow].cellX = spawnX;
              projectiles[cloneRow].cellY = spawnY;
              projectiles[cloneRow].timer = 0;
              projectiles[cloneRow].owner = i;
              projectiles[cloneRow].stage = 0;
              // active is written last, after the tile's cell, timer, owner and stage.
              projectiles[cloneRow].active = 1;
            }
            // The stamp is taken even when no slot was free or every tile fell off the map.
            eventTurn = frameTick2;
          }
        }
        // An external attack request jumps straight into the strike phase and skips the
        // attackDelay wind-up.
        if (units[i].attackTrigger == 1) {
          units[i].state = ACT_ATTACK;
          units[i].attackPhase = 1;
          units[i].attackFrame = 0;
          units[i].attackTrigger = 0;
        }
        // The buff expires once more than buffDuration wrapped ticks have passed since buffStart.
        if (units[i].buffActive == 1 && (frameTick2 - units[i].buffStart < 0 ? frameTick2 -
          units[i].buffStart + 9999 : frameTick2 - units[i].buffStart) > units[i].buffDuration) units[i].buffActive = 0;
        switch (units[i].state) {
          case ACT_WALK:
            // Behaviors below 2 act as idle chasers. They face along the larger axis of the gap
            // and switch to grid walking. For example, dx -30 and dy 80 give |dy| > |dx| with dy
            // positive, so wantedDir is 1 (down).
            if (units[i].behavior < 2) {
              int dx = targetX - units[i].pixelX;
              int dy = targetY - units[i].pixelY;
              int cx = dx > 0 ? dx : -dx;
              int cy = dy > 0 ? dy : -dy;
              if (cx < 100 && cy < 100) {
                if (cx > cy) {
                  if (dx > 0) units[i].wantedDir = 3;
                  else units[i].wantedDir = 2;
                } else {
                  if (dy > 0) units[i].wantedDir = 1;
                  else units[i].wantedDir = 0;
                }
                units[i].direction = units[i].wantedDir;
                units[i].nextState = units[i].state = ACT_WALK_GRID;
                units[i].lastActionTick = frameTick2;
              }
              // moveDir is refreshed even while the unit stays idle, so its walk animation cycles
              // in place although its pixels do not change.
              units[i].moveDir = units[i].wantedDir;
            } else if (units[i].behavior == 2) {
              int waittime = ((frameTick2 - units[i].lastActionTick) < 0 ? frameTick2 -
                units[i].lastActionTick + 9999 : frameTick2 - units[i].lastActionTick);
              // For any other bossPhase the threshold stays 0, so the shooter fires on every tick
              // after the first.
              if (units[i].bossPhase == 0) targetanim = units[i].fireDelay;
              else if (units[i].bossPhase == 1) targetanim = units[i].attackDelay;
              if (waittime > targetanim) {
                tmpspawn[0] = i;
                tmpspawn[1] = units[i].cellX;
                tmpspawn[2] = units[i].cellY;
                tmpspawn[3] = 1;
                tmpspawn[4] = 0;
                tmpspawn[5] = units[i].power;
                tmpspawn[6] = units[i].effectKind;
                addEffect(tmpspawn);
                units[i].charging = 0;
                units[i].lastActionTick = frameTick2;
                switch (units[i].direction) {
                  case 0:
                    units[i].direction = 2;
                    break;
                  case 1:
                    units[i].direction = 3;
                    break;
                  case 2:
                    units[i].direction = 1;
                    break;
                  case 3:
                    units[i].direction = 0;
                    break;
                }
              }
              // charging rises when waittime is two below the threshold, which is three ticks
              // before the shot at threshold + 1.
              if (waittime == targetanim - 2) units[i].charging = 1;
            } else if (units[i].behavior >= 5) {
              int bossSpawn[] = new int[7];
              // Six cells fired in phase 1: columns -1 to 1, two and three rows below the boss.
              int dir[][] = new int[][] {
                { -1, 2 }, { 0, 2 }, { 1, 2 }, { -1, 3 }, { 0, 3 }, { 1, 3 }
              };
              // Phase 0 sweeps in 10-pixel steps between x 10 and width*20 - 10, adding 1 to
              // bossCounter at each turn.
              switch (units[i].bossPhase) {
                case 0:
                  if (units[i].bossStep == 0) {
                    if (units[i].pixelX > 10) {
                      units[i].pixelX -= 10;
                    } else {
                      units[i].bossStep = 1;
                      units[i].bossCounter += 1;
                    }
                  } else if (units[i].bossStep == 1) {
                    if (units[i].pixelX < mapSize[0] * 20 - 10) {
                      units[i].pixelX += 10;
                    } else {
                      units[i].bossStep = 0;
                      units[i].bossCounter += 1;
                    }
                  }
                  updateUnitCell(i);
                  // After four turns the boss leaves the sweep as it passes x = width*10 + 10.
                  // With width 8 that is x 90, the centre of cell 4.
                  if (units[i].bossCounter == 4 && units[i].pixelX ==
                    mapSize[0] * 10 + 10) {
                    units[i].bossPhase = 1;
                    units[i].bossStep = 0;
                    units[i].bossCounter = 0;
                    break;
                  }
                  // Fires only on frames when pixelX sits on a cell centre and the target's column
                  // is within one cell, so at most once per cell crossed. charging shows whether
                  // this frame fired.
                  if (absDiff(gridX, units[i].cellX) <= 1 && units[i].
                    pixelX % 20 == 10) {
                    bossSpawn[0] = i;
                    bossSpawn[1] = units[i].cellX;
                    bossSpawn[2] = units[i].cellY;
                    bossSpawn[3] = 1;
                    bossSpawn[4] = 0;
                    bossSpawn[5] = units[i].power;
                    bossSpawn[6] = units[i].effectKind;
                    addEffect(bossSpawn);
                    units[i].charging = 1;
                    break;
                  }
                  units[i].charging = 0;
                  break;
                case 1:
                  // Moves 10 pixels on each of two frames, up for side 0 and down for side 1. It
                  // then fires the six-cell spread on side 0 or raises bossGuard on side 1, and
                  // starts phase 2's clock.
                  if (units[i].bossStep < 2) {
                    units[i].bossStep += 1;
                    if (units[i].bossSide == 0) {
                      units[i].pixelY -= 10;
                    } else if (units[i].bossSide == 1) {
                      units[i].pixelY += 10;
                    }
                  } else {
                    units[i].lastActionTick = frameTick2;
                    units[i].bossPhase = 2;
                    units[i].bossStep = 0;
                    if (units[i].bossSide == 0) {
                      for (int n = 0; n < 6; n++) {
                        bossSpawn[0] = i;
                        bossSpawn[1] = units[i].cellX + dir[n][0];
                        bossSpawn[2] = units[i].cellY + dir[n][1];
                        bossSpawn[3] = 0;
                        bossSpawn[4] = 1;
                        bossSpawn[5] = units[i].power + 1;
                        bossSpawn[6] = 1;
                        addEffect(bossSpawn);
                      }
                    } else {
                      units[i].bossGuard = 1;
                    }
                  }
                  break;
                case 2: {
                  // bossCounter is reused as the hold time: attackDelay for side 0, fireDelay for
                  // side 1. After that it undoes the 20-pixel shift one step per frame, flips the
                  // side and re-centres pixelX on its cell.
                  int clk = ((frameTick2 - units[i].lastActionTick) < 0 ? frameTick2 -
                    units[i].lastActionTick + 9999 : frameTick2 - units[i].lastActionTick);
                  if (units[i].bossSide == 0) units[i].bossCounter = units[i].
                    attackDelay;
                  else if (units[i].bossSide == 1) units[i].bossCounter =
                    units[i].fireDelay;
                  if (clk > units[i].bossCounter) {
                    units[i].bossGuard = 0;
                    if (units[i].bossStep < 2) {
                      units[i].bossStep += 1;
                      if (units[i].bossSide == 0) {
                        units[i].pixelY += 10;
                      } else if (units[i].bossSide == 1) {
                        units[i].pixelY -= 10;
                      }
                    } else {
                      units[i].bossPhase = 0;
                      units[i].bossStep = 0;
                      units[i].bossCounter = 0;
                      if (units[i].bossSide == 0) units[i].bossSide = 1;
                      else units[i].bossSide = 0;
                      units[i].pixelX = units[i].cellX * 20 + 10;
                    }
                  }
                  break;
                }
              }
            }
            break;
          // Turns are decided only when the unit stands exactly on a cell anchor, with pixelX at
          // the cell centre and pixelY on the cell's bottom edge. Between anchors it keeps its
          // heading.
          case ACT_WALK_GRID: {
            int targetx = 0, targety = 0;
            int moved;
            int dx = targetX - units[i].pixelX;
            int dy = targetY - units[i].pixelY;
            if (dx > 0) targetx = dx;
            else targetx = -dx;
            if (dy > 0) targety = dy;
            else targety = -dy;
            if (units[i].pixelX % 20 == 10 && units[i].pixelY % 20 == 0) {
              if (targetx <= units[i].range && targety <= units[i].range) {
                // Within range but off both the target's row and column, the unit first moves
                // along the shorter gap to line up. Otherwise it closes the longer gap. For
                // example, dx 40 and dy -15 with range 60 give 40 > 15, so wantedDir is 0 (up),
                // toward the target's row.
                if (units[i].cellX != gridX && units[i].cellY != gridY) {
                  if (targetx < targety) {
                    if (dx > 0) units[i].wantedDir = 3;
                    else units[i].wantedDir = 2;
                  } else {
                    if (dy > 0) units[i].wantedDir = 1;
                    else units[i].wantedDir = 0;
                  }
                } else {
                  if (targetx >= targety) {
                    if (dx > 0) units[i].wantedDir = 3;
                    else units[i].wantedDir = 2;
                  } else {
                    if (dy > 0) units[i].wantedDir = 1;
                    else units[i].wantedDir = 0;
                  }
                }
              } else {
                if (targetx >= targety) {
                  if (dx > 0) units[i].wantedDir = 3;
                  else units[i].wantedDir = 2;
                } else {
                  if (dy > 0) units[i].wantedDir = 1;
                  else units[i].wantedDir = 0;
                }
              }
              // As used here, result 0 starts a sidestep search, 1 walks that way, and 2 walks
              // that way and begins an attack.
              moved = evaluateMove(units[i].cellX, units[i].cellY, units[i].pixelX, units[i].pixelY, units[i].wantedDir, 20, 1, i);
              if (moved == 0) {
                // Tries both perpendicular directions. When both are open, even frameTick2 picks
                // sideDir1 and odd picks sideDir2. When neither is open it falls back to
                // swapPairIndex(wantedDir).
                if (units[i].wantedDir == 0 || units[i].wantedDir == 1) {
                  sideDir1 = 2;
                  sideDir2 = 3;
                } else if (units[i].wantedDir == 2 || units[i].wantedDir == 3) {
                  sideDir1 = 0;
                  sideDir2 = 1;
                }
                moved = evaluateMove(units[i].cellX, units[i].cellY, units[i].pixelX, units[i].pixelY, sideDir1, 20, 1, i);
                int moved2 = evaluateMove(units[i].cellX, units[i].cellY, units[i].pixelX, units[i].pixelY, sideDir2, 20, 1, i);
                if (moved == 1 && moved2 == 1) {
                  if (frameTick2 % 2 == 0) {
                    units[i].direction = sideDir1;
                  } else {
                    units[i].direction = sideDir2;
                  }
                } else if (moved == 1) {
                  units[i].direction = sideDir1;
                } else if (moved2 == 1) {
                  units[i].direction = sideDir2;
                } else {
                  units[i].direction = swapPairIndex(units[i].wantedDir);
                }
                // The chosen direction is checked again, and a refusal leaves the unit standing
                // with moveDir 4 this frame.
                moved = evaluateMove(units[i].cellX, units[i].cellY, units[i].pixelX, units[i].pixelY, units[i].direction, 20, 1, i);
                if (moved != 1) {
                  units[i].moveDir = 4;
                } else {
                  units[i].moveDir = units[i].direction;
                }
              } else if (moved == 1) {
                units[i].direction = units[i].wantedDir;
                units[i].moveDir = units[i].wantedDir;
              } else if (moved == 2) {
                units[i].direction = units[i].wantedDir;
                units[i].moveDir = units[i].wantedDir;
                startAttack = true;
              }
            } else {
              // Off an anchor, the coordinate across the heading is snapped back to the cell line,
              // so the unit stays on its row or column.
              if (units[i].direction == 0 || units[i].direction == 1) {
                if (units[i].pixelX % 20 != 10) units[i].pixelX = units[i].cellX * 20 + 10;
              } else if (units[i].direction == 2 || units[i].direction == 3) {
                if (units[i].pixelY % 20 != 0) units[i].pixelY = (units[i].cellY + 1) * 20;
              }
              // Between anchors the step is checked with the unit's own speed instead of 20, and a
              // refusal turns it to swapPairIndex(direction).
              moved = evaluateMove(units[i].cellX, units[i].cellY, units[i].pixelX, units[i].pixelY, units[i].direction, units[i].speed, 1, i);
              if (moved == 0) units[i].direction = swapPairIndex(units[i].direction);
              units[i].moveDir = units[i].direction;
            }
            // Facing vertically in the target's column, or horizontally in its row, walkPath
            // probes ahead over the unit's range; a result of 2 starts an attack.
            if (units[i].direction < 2 && units[i].cellX == gridX || units[i].direction > 1 && units[i].cellY ==
              gridY) {
              tmp[0] = units[i].pixelX;
              tmp[1] = units[i].pixelY;
              tmp[2] = units[i].cellX;
              tmp[3] = units[i].cellY;
              int tmpretn = walkPath(units[i].range, tmp, units[i].direction, 91, 99);
              if (tmpretn == 2) {
                startAttack = true;
              }
            }
            // attackKind 2 with rangedMode 0 enters the attack state on every grid-walk frame,
            // wherever it stands.
            if (units[i].attackKind == 2 && units[i].rangedMode == 0) startAttack = true;
            // The attack opens in phase 0 with waiting 1, so the first strike comes only after
            // attackDelay ticks. The pixel move below is skipped for this frame.
            if (startAttack) {
              units[i].nextState = units[i].state = ACT_ATTACK;
              units[i].waiting = 1;
              units[i].attackPhase = 0;
              units[i].attackFrame = 0;
              units[i].charging = 0;
              units[i].lastActionTick = frameTick2;
              break;
            }
            if (units[i].moveDir == 0) {
              units[i].pixelY -= units[i].speed;
            } else if (units[i].moveDir == 1) {
              units[i].pixelY += units[i].speed;
            } else if (units[i].moveDir == 2) {
              units[i].pixelX -= units[i].speed;
            } else if (units[i].moveDir == 3) {
              units[i].pixelX += units[i].speed;
            }
            break;
          }
          case ACT_ATTACK:
            if (units[i].attackPhase == 0) {
              int waittime = ((frameTick2 - units[i].lastActionTick) < 0 ? frameTick2 -
                units[i].lastActionTick + 9999 : frameTick2 - units[i].lastActionTick);
              // The wind-up wait has no range check; only after it does the unit start testing
              // alignment.
              if (units[i].waiting == 1) {
                if (waittime > units[i].attackDelay) {
                  units[i].attackPhase = 1;
                  units[i].attackFrame = 0;
                  units[i].waiting = 0;
                  units[i].lastActionTick = frameTick2;
                }
              } else {
                // The unit stays in the attack only while it remains lined up on its facing axis
                // and within range in pixels. Otherwise it resumes grid walking.
                if (units[i].direction == 0 || units[i].direction == 1) {
                  if (absDiff(targetY, units[i].pixelY) <= units[i].range && gridX ==
                    units[i].cellX) inRange = 1;
                  else inRange = 0;
                } else if (units[i].direction == 2 || units[i].direction == 3) {
                  if (absDiff(targetX, units[i].pixelX) <= units[i].range && gridY ==
                    units[i].cellY) inRange = 1;
                  else inRange = 0;
                }
                if (inRange == 1) {
                  tmp[0] = units[i].pixelX;
                  tmp[1] = units[i].pixelY;
                  tmp[2] = units[i].cellX;
                  tmp[3] = units[i].cellY;
                  int tmpretn = walkPath(units[i].range, tmp, units[i].direction, 91, 99);
                  // walkPath result 2 repeats the strike once attackDelay has passed; result 1
                  // steps forward one speed to close in; any other value leaves it standing.
                  if (tmpretn == 2) {
                    waittime = ((frameTick2 - units[i].lastActionTick) < 0 ? frameTick2 - units[i].lastActionTick + 9999 : frameTick2 - units[i].lastActionTick);
                    if (waittime > units[i].attackDelay) {
                      units[i].attackPhase = 1;
                      units[i].attackFrame = 0;
                      units[i].waiting = 0;
                      units[i].lastActionTick = frameTick2;
                    }
                  } else if (tmpretn == 1) {
                    if (units[i].direction == 0) {
                      units[i].pixelY -= units[i].speed;
                    } else if (units[i].direction == 1) {
                      units[i].pixelY += units[i].speed;
                    } else if (units[i].direction == 2) {
                      units[i].pixelX -= units[i].speed;
                    } else if (units[i].direction == 3) {
                      units[i].pixelX += units[i].speed;
                    }
                    units[i].moveDir = units[i].direction;
                  }
                } else {
                  units[i].charging = 0;
                  units[i].attackPhase = 0;
                  units[i].nextState = units[i].state = ACT_WALK_GRID;
                  units[i].moveDir = units[i].direction;
                }
              }
            } else {
              // Phase 1 strikes once, on the frame attackFrame goes from 0 to 1. The next frame
              // ends the phase and restarts the delay clock.
              if (units[i].attackFrame < 1) {
                units[i].attackFrame += 1;
              } else {
                units[i].attackPhase = 0;
                units[i].attackFrame = 0;
                units[i].hitType = 0;
                units[i].lastActionTick = frameTick2;
                // attackKind 2 returns to grid walking after every strike.
                if (units[i].attackKind == 2) units[i].nextState = units[i].state = ACT_WALK_GRID;
                break;
              }
              // A melee strike lands only when walkPath reports 2, blocked is 0 and controlLock is
              // below 3. It replaces pendingDamage with damage rather than adding to it.
              if (units[i].attackKind == 0 || (units[i].attackKind == 2 && units[i].rangedMode
                == 1)) {
                tmp[0] = units[i].pixelX;
                tmp[1] = units[i].pixelY;
                tmp[2] = units[i].cellX;
                tmp[3] = units[i].cellY;
                targetanim = walkPath(units[i].range, tmp, units[i].direction, 91, 99);
                if (targetanim == 2) {
                  if (blocked == 0 && controlLock < 3) {
                    units[i].hitType = 1;
                    units[i].pendingDamage = units[i].damage;
                    lastDir = units[i].direction;
                  }
                }
              } else if (units[i].attackKind == 1 || units[i].attackKind == 2) {
                tmpspawn[0] = i;
                tmpspawn[1] = units[i].cellX;
                tmpspawn[2] = units[i].cellY;
                // 2 - attackKind gives 1 for kind 1 and 0 for kind 2, and a positive pierce sets
                // the next argument to 1.
                tmpspawn[3] = 2 - units[i].attackKind;
                if (units[i].pierce > 0) {
                  tmpspawn[4] = 1;
                } else {
                  tmpspawn[4] = 0;
                }
                tmpspawn[5] = units[i].power;
                tmpspawn[6] = units[i].effectKind;
                addEffect(tmpspawn);
              }
            }
            break;
          // State 3 is a one-frame step: it clears the attack, shows dyingFrame and queues
          // UNIT_DEAD.
          case 3:
            units[i].attackPhase = 0;
            units[i].attackFrame = 0;
            units[i].nextState = UNIT_DEAD;
            units[i].frameIndex = units[i].dyingFrame;
            break;
          // flashTimer is set to 5 every hurt frame and cleared again at the top of the next one.
          // hurtFrame cycles 0, 1, 2 until more than hurtDuration ticks have passed since
          // hurtTick. Then hp at or below 0 queues state 9, and anything else resumes grid
          // walking.
          case 4: {
            units[i].blink = 0;
            units[i].flashTimer = 5;
            int clock = (frameTick2 - units[i].hurtTick < 0 ? frameTick2 -
              units[i].hurtTick + 9999 : frameTick2 - units[i].hurtTick);
            if (clock > units[i].hurtDuration) {
              if (units[i].hp <= 0) {
                units[i].hp = 0;
                units[i].attackPhase = 0;
                units[i].attackFrame = 0;
                units[i].hitType = 0;
                units[i].nextState = 9;
                units[i].deathTick = frameTick2;
              } else {
                units[i].nextState = units[i].state = ACT_WALK_GRID;
                units[i].attackPhase = 0;
                units[i].attackFrame = 0;
              }
            } else {
              if (units[i].hurtFrame < 2) units[i].hurtFrame++;
              else units[i].hurtFrame = 0;
            }
            break;
          }
          // Death countdown. After more than 4 ticks the unit is hidden. A unit with hazardType 0
          // and a positive interval goes to state 12 to respawn; any other unit is removed by
          // setting alive to 0.
          case 9: {
            units[i].moveDir = 4;
            int tmpretn = ((frameTick2 - units[i].deathTick) < 0 ? frameTick2 -
              units[i].deathTick + 9999 : frameTick2 - units[i].deathTick);
            if (tmpretn > 4) {
              units[i].nextState = units[i].state = ACT_WALK;
              units[i].visible = 0;
              units[i].marked = 0;
              // respawnCount grows only while respawnCount*interval is below 10000, which bounds
              // the state 12 delay. With interval 3000 it stops at 4, because 4*3000 = 12000.
              if (units[i].hazardType == 0 && units[i].interval > 0 &&
                units[i].alive == 1) {
                if (units[i].respawnCount * units[i].interval < 10000) {
                  units[i].respawnCount++;
                }
                units[i].nextState = units[i].state = 12;
                units[i].deathTick = frameTick2;
              } else {
                units[i].alive = 0;
              }
              if (aimed == 0) {
                stats2[1] += units[i].expReward;
                stats2[11] += units[i].goldReward;
                int myid = units[i].killedBy;
                if (myid < 4 && skillLevels[myid][0] < 6) {
                  if (myid > 0) {
                    skillLevels[myid][1] += units[i].expReward;
                  } else {
                    // Killer 0 gets the attribute bonus. For example, expReward 200 with attribute
                    // 3 gives 200 + 200*15/100 = 230.
                    skillLevels[myid][1] += units[i].expReward + ((units[i].expReward *
                          (attributes[myid + 12][1] * 5)) / 100);
                  }
                  // At most one level per kill, with the surplus carried over, and a gain exactly
                  // equal to [2] does not level. For example, 2900 against 2800 gives the next
                  // level with 100 kept. Reaching level 6 sets [1] to 28700, and the level check
                  // above then stops further gains.
                  if (skillLevels[myid][1] > skillLevels[myid][2]) {
                    skillLevels[myid][0]++;
                    skillLevels[myid][1] -= skillLevels[myid][2];
                    switch (skillLevels[myid][0]) {
                      case 2:
                        skillLevels[myid][2] = 2800;
                        break;
                      case 3:
                        skillLevels[myid][2] = 8680;
                        break;
                      case 4:
                        skillLevels[myid][2] = 16450;
                        break;
                      case 5:
                        skillLevels[myid][2] = 28700;
                        break;
                      case 6:
                        skillLevels[myid][1] = 28700;
                        break;
                    }
                    levelUpTick = frameTick2;
                    levelUpState = 2;
                    soundPending = 1;
                    soundId = 7;
                  }
                }
              }
              // Each qualifying row whose keyCode and typeId match counts the kill, opens the
              // unit's text with loadText and sets dialogState 4. If several rows match, the last
              // one sets eventIndex.
              for (int j = 0; j < 11; j++) {
                if (eventTable[j][1] <= 0) continue;
                if (eventTable[j][2] != 2) continue;
                if (eventTable[j][22] != 0) continue;
                if (eventTable[j][3] > 0) {
                  int code = keyCode;
                  if (eventTable[j][3] == code && eventTable[j][4] ==
                    units[i].typeId) {
                    eventTable[j][6]++;
                    eventIndex = j + 1;
                    loadText(units[i].typeId, 2);
                    dialogState = 4;
                    animState = frameTick2;
                    animTimer = 0;
                  }
                } else {
                  if (eventTable[j][4] == units[i].typeId) {
                    eventTable[j][6]++;
                    eventIndex = j + 1;
                    loadText(units[i].typeId, 2);
                    dialogState = 4;
                    animState = frameTick2;
                    animTimer = 0;
                  }
                }
                // The completion test runs for every qualifying row, whether or not it matched
                // this kill.
                if (eventTable[j][5] <= eventTable[j][6]) {
                  eventTable[j][22] = 1;
                }
              }
              if (spawnTriggered == false) {
                triggerIndex = i;
                spawnTriggered = true;
              }
            } else if (tmpretn == 4) {
              soundPending = 1;
              soundId = 22;
            }
            break;
          }
          // UNIT_DEAD hands the unit to advanceActor every frame.
          case UNIT_DEAD:
            advanceActor(i);
            break;
          // Moves by speed along moveDir with no collision check; moveDir 4 or any other value
          // leaves it in place.
          case 11:
            switch (units[i].moveDir) {
              case 0:
                units[i].pixelY -= units[i].speed;
                break;
              case 1:
                units[i].pixelY += units[i].speed;
                break;
              case 2:
                units[i].pixelX -= units[i].speed;
                break;
              case 3:
                units[i].pixelX += units[i].speed;
                break;
            }
            break;
          // Waits respawnCount*interval*5/2 wrapped ticks; count 2 and interval 300 give 1500. It
          // then restores cell, direction and hp from spawnData and resets every per-life field.
          case 12: {
            int tmpretn = ((frameTick2 - units[i].deathTick) < 0 ? frameTick2 -
              units[i].deathTick + 9999 : frameTick2 - units[i].deathTick);
            if (tmpretn > (units[i].respawnCount * units[i].interval) * 5 / 2) {
              units[i].cellX = units[i].spawnData[0];
              units[i].cellY = units[i].spawnData[1];
              units[i].direction = units[i].spawnData[2];
              units[i].hp = units[i].spawnData[3];
              units[i].animFrame = 0;
              units[i].moveDir = 4;
              units[i].nextState = units[i].state = ACT_WALK;
              units[i].visible = 1;
              units[i].alive = 1;
              units[i].attackPhase = 0;
              units[i].knockback = 0;
              units[i].flashTimer = 0;
              units[i].attackTrigger = 0;
              units[i].deathHold = 0;
              units[i].marked = 0;
              units[i].effectTimer = 0;
              units[i].slowTimer = 0;
              units[i].stunTimer = 0;
              units[i].statusTimer = 0;
              units[i].buffActive = 0;
              units[i].bossPhase = 0;
              units[i].bossStep = 0;
              units[i].bossCounter = 0;
              units[i].bossSide = 0;
              units[i].rangedMode = 0;
              units[i].lastActionTick = frameTick2;
              for (int j = 0; j < 5; j++) {
                for (int k = 0; k < 4; k++) {
                  units[i].trail[j][k] = 0;
                }
              }
              for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 2; k++) {
                  units[i].popups[j][k] = 0;
                }
              }
              units[i].anchor[0] = 0;
              units[i].anchor[1] = 1;
              // Pixels are rebuilt from the restored cell, using the centre for x and the bottom
              // edge for y.
              units[i].pixelX = units[i].cellX * 20 + 10;
              units[i].pixelY = (units[i].cellY + 1) * 20;
            }
            break;
          }
        }
      } else if (freezeFlag == 1 && phase == 0) {
        if (units[i].state != 0) {
          units[i].nextState = units[i].state = ACT_WALK;
        }
        units[i].attackPhase = 0;
        units[i].attackFrame = 0;
        units[i].animFrame = 0;
        units[i].deathHold = 0;
      }
      if (units[i].visible == 1) {
        // Each popup whose column 1 is positive ages once in column 0, and it is cleared on the
        // update after column 0 reaches 1.
        for (int j = 0; j < 4; j++) {
          if (units[i].popups[j][1] <= 0) continue;
          if (units[i].popups[j][0] < 1) {
            units[i].popups[j][0]++;
          } else {
            units[i].popups[j][1] = 0;
          }
        }
        // Shifts the five-entry trail one slot toward index 0, dropping entry 0 and zeroing entry
        // 4.
        for (int j = 0; j < 4; j++) {
          units[i].trail[j][0] = units[i].trail[j + 1][0];
          units[i].trail[j][1] = units[i].trail[j + 1][1];
          units[i].trail[j][2] = units[i].trail[j + 1][2];
          units[i].trail[j][3] = units[i].trail[j + 1][3];
          if (j != 3) continue;
          units[i].trail[j + 1][0] = 0;
          units[i].trail[j + 1][1] = 0;
          units[i].trail[j + 1][2] = 0;
          units[i].trail[j + 1][3] = 0;
        }
        // Runs after all pixel moves, so the unit's cell matches its pixel position for the next
        // frame.
        updateUnitCell(i);
        // The walk frame cycles 0 to 3 only while moveDir is a real direction.
        if (units[i].moveDir < 4) {
          if (units[i].animFrame < 3) units[i].animFrame++;
          else units[i].animFrame = 0;
        }
      }
    }
    // Called after the loop so every unit has finished updating first.
    if (spawnTriggered == true) {
      spawnRandomEvent(triggerIndex);
    }

    // Hazard tiles age only outside the accumulated and ghostState pause, matching the spawn gate.
    if (accumulated != 1 && ghostState != 1) {
      for (int i = 0; i < 10; i++) {
        if (projectiles[i].active != 1) continue;
        if (projectiles[i].stage == 0) {
          if (projectiles[i].timer < 15) projectiles[i].timer++;
          else {
            projectiles[i].timer = 0;
            projectiles[i].stage = 1;
          }
        } else if (projectiles[i].stage == 1) {
          if (projectiles[i].timer < 2) {
            projectiles[i].timer++;
            // Scores only on the two stage-1 checks, and only while the target stands on the
            // tile's cell. hitType 2 and twice the damage are recorded on the Actor that spawned
            // the tile, and the damage accumulates.
            if (projectiles[i].cellX == gridX && projectiles[i].cellY == gridY && blocked == 0) {
              units[projectiles[i].owner].hitType = 2;
              units[projectiles[i].owner].pendingDamage += (units[projectiles[i].owner].damage << 1);
            }
          } else {
            projectiles[i].active = 0;
          }
        }
      }
    }
  }
}
