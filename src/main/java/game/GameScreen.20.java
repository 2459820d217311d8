/*
 * Draws one frame of the scrolling tile map in 20-pixel cells, back to front, so that things lower
 * on the screen overlap things above them. renderTiles turns the camera pixel position into a tile
 * origin plus a sub-cell offset, then walks screen rows and columns. For each cell it draws three
 * things: the ground tile of that row; the objects, chests, units, enemies, pickups, cursors,
 * effects and actors of the map row two above; and the raised "lid" objects of the map row five
 * above. It reads most of the shared fields and writes mapScrollX and mapScrollY. Drawing also
 * moves some counters forward: each enemy's frame, each enemy's beamTimer and tileLoadCounters.
 * All drawing goes through the inherited helpers drawImage2, drawClippedImage, setAlpha and
 * fillRectAlpha, and alpha is always set back to 255 after each translucent draw.
 */
package game;
import javax.microedition.lcdui.Image;

/**
 * The fields are the shared drawing state. renderTiles only reads most of them, but it writes
 * mapScrollX, mapScrollY, tileLoadCounters and some per-enemy counters.
 */
final class GameScreen extends ScreenPainter implements Runnable {

  private main midlet;
  private Thread thread;
  private int viewState;
  private int viewSubState;
  private byte velocityX;
  private boolean running;
  private int flashAlpha;
  private boolean paused;
  private byte velocityY;
  private Image[] tileImages;
  private Image[] menuImages;
  private Image[] attackFrames;
  private Image[] bubbleImages;
  private Image[] effectImages;
  private Image[] markerImages;
  private Image[] entityImages;
  private Image[] actorImages;
  private Image[] enemyImages;
  private Image[] hudImages;
  private Image backgroundImage;
  private Image[] pickupImages;
  private Image[] panelImages;
  private Image[] iconImages;
  private Image[] digitImages;
  private Image[] battleImages;
  private Image[] chestIcons;
  private int renderMode;
  private int tickCount;
  private int[][] levelTable;
  private int menuIndex;
  private int menuOffset;
  private int rageSwitch;
  private int rageLevel;
  private int eventID;
  private int eventStep;
  private int attackerIdx;
  private int attackPhase;
  private int currentLevel;
  /**
   * Maps a ground value taken from mapLayers[0] to an index in tileImages; it is consulted only
   * for values above 0.
   */
  private int[] tileImageIndex;
  /**
   * Forty anchor values per sprite set, stored as x,y pairs at block*8 + direction*2. Block 0 is
   * the rest frame, block 1 the first step column and block 2 the second step column. Offsets 24
   * and 32 hold attack frames 0 and 1. Entries 2,3 and 4,5 of block 0 also serve the overlay image
   * and pose 3.
   */
  private int[] unitMetrics;
  /**
   * Four row-major layers of width mapSize[0]: layer 0 is the ground value, layers 1 to 3 are
   * object id, state and sub-state. An object's state divided by 100 picks its draw pass (0 for
   * the object pass, 1 for the lid pass).
   */
  private int[][] mapLayers;
  /**
   * Pixel position in the map of the top-left corner of the view, as x then y.
   */
  private int[] camera;
  /**
   * Three counters; counter i cycles from 0 up to i, one step per render.
   */
  private int[] tileLoadCounters;
  private int unitCount;
  private Unit[] units;
  private int enemyCount;
  /**
   * Indexed by spriteType - 1, so an enemy's spriteType must be 1 or more.
   */
  private int[] enemyImageBase;
  private Enemy[] enemies;
  /**
   * renderTiles always scans exactly 10 slots, so the array needs at least 10 entries.
   */
  private Chest[] chests;
  /**
   * Scanned as 40 slots when actors are drawn.
   */
  private Actor[] actors;
  /**
   * Scanned as 10 slots in the status effects pass.
   */
  private Effect[] spriteAnims;
  /**
   * Screen width then height, in pixels.
   */
  private int[] screenSize;
  /**
   * Tile column of the camera's left edge; renderTiles recomputes it and mapScrollY on every call.
   */
  private int mapScrollX;
  private int mapScrollY;
  /**
   * Map width then height, in tiles.
   */
  private int[] mapSize;
  int shiftCount;
  private int heroAutoMoveFlag;
  int level;
  private int currentPlaneType;
  private int lastHeroWidth;
  private int moveState;
  private int heroVelocityX;
  /**
   * Only gridCells[1] is read here: it is the number of rows of pickupListAlt to scan.
   */
  private int[] gridCells;
  private int itemType;
  private int genWallType;
  private int stageTimer;
  private int stageType;
  /**
   * Six entries of {tileX, tileY, unused here, active flag}, drawn only in stage type 8.
   */
  private int[][] pickup2d;
  /**
   * Per row, four slots of {tileX, tileY, kind, active flag}, drawn only in stage type 5.
   */
  private int[][][] pickupListAlt;
  /**
   * Four cursor slots of {pixelX, pixelY, tileX, tileY, frame, active flag}.
   */
  private int[][] selectedItem;
  private int selectEnemy;

  // ──────────────────────────────────────────────
  //  Tile / Map Rendering (Large)
  // ──────────────────────────────────────────────
  private void renderTiles() {
    // col and row count cells from the camera's tile origin. col resets at the start of each row
    // and row only grows.
    int col = 0;
    int row = 0;
    // Example: camera x = 47 gives offsetX 7 and mapScrollX 2, so the first column is drawn at x =
    // -7 and shows tile column 2.
    int offsetX = camera[0] % 20;
    int offsetY = camera[1] % 20;
    mapScrollX = camera[0] / 20;
    mapScrollY = camera[1] / 20;

    int dy = -offsetY;
    // The loop runs 100 px past the bottom and 40 px past the right edge. The object pass lags the
    // ground by two rows and the lid pass by five, so rows beyond the screen must still be visited
    // to draw map rows that are on screen.
    while (dy < screenSize[1] + 100) {
      int dx = -offsetX;
      while (dx < screenSize[0] + 40) {
        // Row 0: ground tiles
        int tileIndex;
        // Ground tiles are skipped in the bottom 20 px strip and outside the map. A value of 0
        // draws nothing. Because && short-circuits, the layer read happens only after the bounds
        // checks pass.
        if (dy < screenSize[1] - 20 && mapScrollY + row < mapSize[1]
            && dx < screenSize[0] && mapScrollX + col < mapSize[0]
            && (tileIndex = mapLayers[0][(mapScrollY + row) * mapSize[0] + mapScrollX + col]) > 0) {
          drawImage2(tileImages[tileImageIndex[tileIndex]], dx, dy);
        }

        // Row 2: terrain objects
        if (dy > -offsetY + 20
            && mapScrollY + row - 2 < mapSize[1]
            && dy < screenSize[1] + 20) {
          if (dx < screenSize[0] + 20
              && mapScrollX + col < mapSize[0]) {
            // Row-major index into the object layers for the map row two above the current screen
            // row.
            final int objIndex = (mapScrollY + row - 2) * mapSize[0] + mapScrollX + col;
            final int objName = mapLayers[1][objIndex];
            final int objState = mapLayers[2][objIndex];
            final int objSubState = mapLayers[3][objIndex];

            // Only states 0 to 99 are drawn here, 20 px up; states 100 to 199 wait for the lid
            // pass.
            if (objName > 0 && objState / 100 == 0) {
              drawSprite(objName, objState, objSubState, dx, dy - 20);
            }

            // Check chests
            for (int chestSlot = 0; chestSlot < 10; chestSlot++) {
              if (chests[chestSlot].active == 1
                  && chests[chestSlot].tileX == mapScrollX + col
                  && chests[chestSlot].tileY == mapScrollY + row - 2
                  && (chests[chestSlot].blinkMode == 0
                      || chests[chestSlot].blinkMode == 1 && tickCount % 2 == 0)) {
                final int chestImageIndex = chests[chestSlot].imageIndex;
                drawImage2(chestIcons[chestImageIndex],
                    dx + 10 - chestIcons[chestImageIndex].getWidth() / 2,
                    dy - 20 - chestIcons[chestImageIndex].getHeight());
              }
            }

            // Check hero/NPC units
            for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
              if (units[unitIndex].visible == 1
                  && units[unitIndex].tileX == mapScrollX + col
                  && units[unitIndex].tileY == mapScrollY + row - 2) {
                // Scratch buffer filled by splitDigits for damage numbers; it holds up to ten
                // digits.
                int[] digits = new int[10];
                int drawX2 = 0;
                int drawY2 = 0;
                int effectLift = 0;
                int shakeX = 0;
                int shakeY = 0;
                int stunShakeX = 0;
                // Maps walkFrame 0 to 3 onto sheet column 0, 1, 0, 2, so column 0 comes back
                // between the two step columns. walkFrame must stay within 0 to 3. The same value
                // also picks the unitMetrics block (<< 3).
                final int[] dirSign = {0, 1, 0, 2};
                int frameW = 0;
                int frameH = 0;
                int anchorX = 0;
                int anchorY = 0;
                int srcX = 0;
                int imgIndex = 0;
                // Offsets of the left and right half of each of the three slices, per split direction
                final int[][] splitOffsets = {
                    {0, 4, -4, 0, 4, 0, 0, 4, 0, 4, -4, 0},
                    {0, -4, 4, 0, -4, 0, 0, 4, 0, 4, 4, 0}
                };

                if (units[unitIndex].state == 5) {
                  // State 5 jitters the body 0 or 3 px sideways on alternate ticks.
                  stunShakeX = tickCount % 2 * 3;
                }

                // pixelX and pixelY are the unit's anchor point in map pixels; subtracting the
                // camera gives screen coordinates.
                int drawX = units[unitIndex].pixelX - camera[0];
                int drawY = units[unitIndex].pixelY - camera[1];
                int direction = units[unitIndex].direction;
                int unitIdx = units[unitIndex].spriteSet;
                int pose = units[unitIndex].poseType;

                // In states 1 and 2 the upper body drops 2 or 6 px. Facing 2 or 3 also pushes it
                // sideways by 3 or 7 px, to the right for 2 and to the left for 3; other
                // directions get no sideways push.
                if (units[unitIndex].state == 1) {
                  shakeY = 2;
                } else if (units[unitIndex].state == 2) {
                  shakeY = 6;
                }
                switch (direction) {
                  case 2:
                    if (units[unitIndex].state == 1) {
                      shakeX = 3;
                      break;
                    }
                    if (units[unitIndex].state == 2) {
                      shakeX = 7;
                    }
                    break;
                  case 3:
                    if (units[unitIndex].state == 1) {
                      shakeX = -3;
                      break;
                    }
                    if (units[unitIndex].state == 2) {
                      shakeX = -7;
                    }
                    break;
                  default:
                    break;
                }

                // actionType 19 doubles the sideways shake and triples the drop. For example,
                // state 2 facing 2 gives shakeX 14 and shakeY 18.
                if (units[unitIndex].actionType == 19) {
                  shakeX <<= 1;
                  shakeY *= 3;
                }

                // effectLift is passed through to paintEffect unchanged: 10 when effectFlag is 1,
                // else 0.
                if (units[unitIndex].effectFlag == 1) {
                  effectLift = 10;
                }

                // Effects behind a unit facing away are drawn before its body
                if (direction == 1 && units[unitIndex].effectFrames > 0) {
                  paintEffect(units[unitIndex].effectType, direction, drawX, drawY - 10, effectLift, units[unitIndex].effectFrames);
                }

                // poseType picks the sheet layout. Each sprite set owns 12 entityImages, three
                // blocks of four directions. Pose 2 uses a three-column walk sheet plus one image
                // per attack frame, and pose 3 uses one fixed image.
                if (pose != 0 && pose != 1) {
                  if (pose == 2) {
                    if (units[unitIndex].attacking == 0) {
                      // Walking in pose 2: the column comes from dirSign. For example, walkFrame 3
                      // gives column 2, srcX = 2*frameW, and anchors at unitIdx*40 + 16 +
                      // direction*2.
                      imgIndex = unitIdx * 12 + direction;
                      frameW = entityImages[imgIndex].getWidth() / 3;
                      frameH = entityImages[imgIndex].getHeight();
                      srcX = dirSign[units[unitIndex].walkFrame] * frameW;
                      anchorX = unitMetrics[unitIdx * 40 + (dirSign[units[unitIndex].walkFrame] << 3) + (direction << 1)];
                      anchorY = unitMetrics[unitIdx * 40 + (dirSign[units[unitIndex].walkFrame] << 3) + (direction << 1) + 1];
                    } else {
                      // attackFrame must be 0 or 1. For example, unitIdx 2, attackFrame 1,
                      // direction 3 gives image 24 + 8 + 3 = 35 and anchors at 80 + 24 + 8 + 6.
                      imgIndex = unitIdx * 12 + (units[unitIndex].attackFrame + 1 << 2) + direction;
                      frameW = entityImages[imgIndex].getWidth();
                      frameH = entityImages[imgIndex].getHeight();
                      srcX = 0;
                      anchorX = unitMetrics[unitIdx * 40 + 24 + (units[unitIndex].attackFrame << 3) + (direction << 1)];
                      anchorY = unitMetrics[unitIdx * 40 + 24 + (units[unitIndex].attackFrame << 3) + (direction << 1) + 1];
                    }
                  } else if (pose == 3) {
                    // Forcing direction to 0 also means the later effect pass treats the unit as
                    // not facing 1. If overlayState is neither 0 nor 1, both anchors stay 0.
                    direction = 0;
                    imgIndex = unitIdx * 12;
                    frameW = entityImages[imgIndex].getWidth();
                    frameH = entityImages[imgIndex].getHeight();
                    if (units[unitIndex].overlayState == 0) {
                      anchorX = unitMetrics[unitIdx * 40];
                      anchorY = unitMetrics[unitIdx * 40 + 1];
                    } else if (units[unitIndex].overlayState == 1) {
                      anchorX = unitMetrics[unitIdx * 40 + 4];
                      anchorY = unitMetrics[unitIdx * 40 + 5];
                    }
                    srcX = 0;
                  }
                } else {
                  // Poses 0 and 1 share anchors: block 0 when dirSign gives column 0 and block 1
                  // for either step column. Attack frame 0 reads from offset 24 and any other
                  // attack frame from offset 32.
                  if (units[unitIndex].attacking == 0) {
                    if (dirSign[units[unitIndex].walkFrame] == 0) {
                      anchorX = unitMetrics[unitIdx * 40 + (direction << 1)];
                      anchorY = unitMetrics[unitIdx * 40 + (direction << 1) + 1];
                    } else {
                      anchorX = unitMetrics[unitIdx * 40 + 8 + (direction << 1)];
                      anchorY = unitMetrics[unitIdx * 40 + 8 + (direction << 1) + 1];
                    }
                  } else if (units[unitIndex].attackFrame == 0) {
                    anchorX = unitMetrics[unitIdx * 40 + 24 + (direction << 1)];
                    anchorY = unitMetrics[unitIdx * 40 + 24 + (direction << 1) + 1];
                  } else {
                    anchorX = unitMetrics[unitIdx * 40 + 32 + (direction << 1)];
                    anchorY = unitMetrics[unitIdx * 40 + 32 + (direction << 1) + 1];
                  }

                  if (pose != 0) {
                    if (pose == 1) {
                      srcX = 0;
                      if (dirSign[units[unitIndex].walkFrame] == 0) {
                        imgIndex = unitIdx * 12 + direction;
                      } else {
                        // Pose 1 keeps each step in its own image, four images after the rest
                        // image for the same direction.
                        imgIndex = unitIdx * 12 + 4 + direction;
                      }
                      frameW = entityImages[imgIndex].getWidth();
                      frameH = entityImages[imgIndex].getHeight();
                    }
                  } else {
                    imgIndex = unitIdx * 12 + direction;
                    // Pose 0 uses a two-column sheet, so both step columns (dirSign 1 and 2) show
                    // the second column.
                    frameW = entityImages[imgIndex].getWidth() / 2;
                    frameH = entityImages[imgIndex].getHeight();
                    if (dirSign[units[unitIndex].walkFrame] != 0) {
                      srcX = frameW;
                    } else {
                      srcX = 0;
                    }
                  }
                }

                // States 0 and 5 take the normal draw below. States 1 to 4 draw the hit shake, 6
                // and 7 draw the split, and 8 or more draw no body. States 3 and 4 have zero
                // shake, and these paths always read from srcX 0.
                if (units[unitIndex].state != 0 && units[unitIndex].state != 5) {
                  if (units[unitIndex].state < 5) {
                    // Hit shake: feet stay, upper body is shifted
                    if (units[unitIndex].actionType == 19) {
                      // The bottom 20 px of the frame (10 px in the other branch) is copied
                      // unshifted from source y frameH - 20. The rest of the frame is drawn with
                      // the shake added.
                      drawClippedImage(entityImages[imgIndex], drawX - anchorX, drawY - 10 - units[unitIndex].heightOffset + anchorY, frameW, 20, 0,
                          frameH - 20);
                      drawClippedImage(entityImages[imgIndex], drawX - anchorX + shakeX, drawY - frameH + shakeY - units[unitIndex].heightOffset + anchorY, frameW,
                          frameH - 20, 0, 0);
                    } else {
                      drawClippedImage(entityImages[imgIndex], drawX - anchorX, drawY - 10 - units[unitIndex].heightOffset + anchorY, frameW, 10, 0,
                          frameH - 10);
                      drawClippedImage(entityImages[imgIndex], drawX - anchorX + shakeX, drawY - frameH + shakeY - units[unitIndex].heightOffset + anchorY, frameW,
                          frameH - 10, 0, 0);
                    }
                  } else if (units[unitIndex].state < 8) {
                    // Split into three slices with left and right halves drawn apart
                    final int halfW = frameW / 2;
                    // Integer division can drop rows: frameH 40 gives sliceH 13, so only 39 rows
                    // are drawn. The right half takes frameW - halfW, so an odd width loses no
                    // column.
                    final int sliceH = frameH / 3;
                    // State 6 uses splitOffsets row 0 and state 7 uses row 1.
                    final int splitRow = units[unitIndex].state - 6;
                    for (int slice = 0; slice < 3; slice++) {
                      drawClippedImage(entityImages[imgIndex], drawX - anchorX + splitOffsets[splitRow][slice << 2],
                          drawY - frameH + slice * sliceH + splitOffsets[splitRow][(slice << 2) + 1], halfW, sliceH, 0,
                          slice * sliceH);
                      drawClippedImage(entityImages[imgIndex], drawX - anchorX + splitOffsets[splitRow][(slice << 2) + 2] + halfW,
                          drawY - frameH + slice * sliceH + splitOffsets[splitRow][(slice << 2) + 3], frameW - halfW, sliceH,
                          halfW, slice * sliceH);
                    }
                  }
                } else {
                  if (units[unitIndex].statusType == 13) {
                    // Status 13 fades the body in: statusTime 4 gives alpha 101. Alpha goes back
                    // to 255 after the body and the overlay.
                    setAlpha(units[unitIndex].statusTime * 25 + 1);
                  }
                  drawClippedImage(entityImages[imgIndex], drawX - anchorX + stunShakeX, drawY - frameH + anchorY, frameW, frameH, srcX, 0);
                  // overlayState 1 draws the next image of the sheet on top, anchored by entries 2
                  // and 3 of the set's metrics.
                  if (units[unitIndex].overlayState == 1) {
                    drawClippedImage(entityImages[imgIndex + 1], drawX - unitMetrics[unitIdx * 40 + 2] + stunShakeX,
                        drawY - entityImages[imgIndex + 1].getHeight() + unitMetrics[unitIdx * 40 + 3],
                        entityImages[imgIndex + 1].getWidth(), entityImages[imgIndex + 1].getHeight(), 0, 0);
                  }
                  setAlpha(255);

                  if (units[unitIndex].statusType == 9) {
                    // Invincibility flash
                    int elapsed;
                    // A negative difference is taken as tickCount having wrapped and is corrected
                    // by 9999.
                    if ((elapsed = tickCount - units[unitIndex].statusTime) < 0) {
                      elapsed += 9999;
                    }
                    // bubbleImages[0] is a five-frame strip and elapsed picks the frame. The
                    // centre and left pair use frame elapsed and the right pair lags one frame
                    // behind. For example, elapsed 3 draws frames 3, 3, 3, 2, 2.
                    if (elapsed < 5) {
                      final int flashStripW = bubbleImages[0].getWidth();
                      final int flashStripH = bubbleImages[0].getHeight();
                      setAlpha(150);
                      drawClippedImage(bubbleImages[0], drawX - flashStripW / 10, drawY - frameH / 2 - flashStripH / 2, flashStripW / 5, flashStripH,
                          elapsed * (flashStripW / 5), 0);
                      if (elapsed > 0) {
                        drawClippedImage(bubbleImages[0], drawX - 10 + 5 - flashStripW / 10, drawY - frameH + 8 - flashStripH / 2, flashStripW / 5,
                            flashStripH, elapsed * (flashStripW / 5), 0);
                        drawClippedImage(bubbleImages[0], drawX - 10 + 5 - flashStripW / 10, drawY - 8 - flashStripH / 2, flashStripW / 5, flashStripH,
                            elapsed * (flashStripW / 5), 0);
                        drawClippedImage(bubbleImages[0], drawX + 10 - 5 - flashStripW / 10, drawY - frameH + 10 - flashStripH / 2,
                            flashStripW / 5, flashStripH, (elapsed - 1) * (flashStripW / 5), 0);
                        drawClippedImage(bubbleImages[0], drawX + 10 - 5 - flashStripW / 10, drawY - 10 - flashStripH / 2, flashStripW / 5, flashStripH,
                            (elapsed - 1) * (flashStripW / 5), 0);
                      }
                      setAlpha(255);
                    }
                  }
                }

                // Effects for every direction except 1 go in front of the body.
                if (direction != 1 && units[unitIndex].effectFrames > 0) {
                  paintEffect(units[unitIndex].effectType, direction, drawX, drawY + 2, effectLift, units[unitIndex].effectFrames);
                }

                // Status icons around the unit
                for (int attMy = 0; attMy < 4; attMy++) {
                  if (units[unitIndex].statusIcons[attMy][1] > 0) {
                    int imageId2 = units[unitIndex].statusIcons[attMy][0];
                    if (units[unitIndex].statusIcons[attMy][1] == 2) {
                      imageId2 += 2;
                    }
                    switch (attMy) {
                      case 0:
                        drawX2 = drawX;
                        drawY2 = drawY - 20;
                        break;
                      case 1:
                        drawX2 = drawX;
                        drawY2 = drawY - 5;
                        break;
                      case 2:
                        drawX2 = drawX - 7;
                        drawY2 = drawY - 13;
                        break;
                      case 3:
                        drawX2 = drawX + 7;
                        drawY2 = drawY - 10;
                        break;
                      default:
                        break;
                    }
                    drawClippedImage(effectImages[imageId2], drawX2 - effectImages[imageId2].getWidth() / 2,
                        drawY2 - effectImages[imageId2].getHeight() / 2 - units[unitIndex].heightOffset, effectImages[imageId2].getWidth(),
                        effectImages[imageId2].getHeight(), 0, 0);
                  }
                }

                // Rising popups (numbers and icons)
                for (int attMy = 0; attMy < 5; attMy++) {
                  // Five popup slots of {type, amount, x, y}, with x and y in map pixels. Type 0
                  // draws nothing, 1 draws an icon, 2 or more draws the amount and 3 also draws a
                  // backing image.
                  if (units[unitIndex].popups[attMy][0] > 0) {
                    final int anchorPopupY = units[unitIndex].popups[attMy][3] - camera[1];
                    if (units[unitIndex].popups[attMy][0] == 3) {
                      int alpha;
                      // The backing alpha is 100 for slot 0, 200 for slots 1 and 4 and 255 for
                      // slots 2 and 3. Slots outside 2 and 3 are moved sideways by (2 - slot)*20:
                      // slot 0 by +40, slot 1 by +20, slot 4 by -40.
                      if (attMy != 2 && attMy != 3) {
                        if (attMy != 1 && attMy != 4) {
                          alpha = 100;
                        } else {
                          alpha = 200;
                        }
                      } else {
                        alpha = 255;
                      }
                      setAlpha(alpha);
                      int popupX;
                      if (attMy != 2 && attMy != 3) {
                        popupX = units[unitIndex].popups[attMy][2] - camera[0] + (2 - attMy) * 20;
                      } else {
                        popupX = units[unitIndex].popups[attMy][2] - camera[0];
                      }
                      drawClippedImage(effectImages[5], popupX - effectImages[5].getWidth() / 2, anchorPopupY - (effectImages[5].getHeight() - 2),
                          effectImages[5].getWidth(), effectImages[5].getHeight(), 0, 0);
                      setAlpha(255);
                    }
                    // Older slots are fainter and lower: slot 0 draws at alpha 135 and 28 px above
                    // slot 4, which draws at 255.
                    setAlpha(255 - (4 - attMy) * 30);
                    if (units[unitIndex].popups[attMy][0] >= 2) {
                      // Numeric amount drawn with digit sprites
                      final int result = splitDigits(digits, units[unitIndex].popups[attMy][1]);
                      for (int i = 0; i < result; i++) {
                        final int popupX = units[unitIndex].popups[attMy][2] - camera[0];
                        drawClippedImage(digitImages[3], popupX - i * 10,
                            anchorPopupY - (digitImages[3].getHeight() - 5) - (4 - attMy) * 7, 10, 11,
                            digits[i] * 10, 0);
                      }
                    } else {
                      final int popupX = units[unitIndex].popups[attMy][2] - camera[0];
                      drawImage2(effectImages[4], popupX - effectImages[4].getWidth() / 2,
                          anchorPopupY - (effectImages[4].getHeight() - 5) - (4 - attMy) * 7);
                    }
                    setAlpha(255);
                  }
                }

                // Hero UI elements
                if (units[unitIndex].state == 5) {
                  // markerImages[2] is a strip of 29-px frames. State 5 shows frame markerFrame,
                  // and a selected unit cycles three frames with tickCount % 3.
                  drawClippedImage(markerImages[2], drawX - 15, drawY - frameH - 18, 29, 16, units[unitIndex].markerFrame * 29, 0);
                }
                if (units[unitIndex].hitFlag == 1 && stageTimer < 5) {
                  // While stageTimer is 0 to 4, a hit unit plays the five 44-px frames of
                  // pickupImages[1].
                  drawClippedImage(pickupImages[1], drawX - 22, drawY - 44, 44, 44, stageTimer % 5 * 44, 0);
                }
                if (units[unitIndex].selected == 1) {
                  drawClippedImage(markerImages[2], drawX - 15, drawY - frameH - 18, 29, 16, tickCount % 3 * 29, 0);
                  // selectEnemy 0 or 1 draws pickupImages 1 and 2, 2 draws images 2 and 3, 3 draws
                  // only image 3, and any other value draws nothing.
                  if (selectEnemy != 3 && selectEnemy != 2) {
                    if (selectEnemy == 1 || selectEnemy == 0) {
                      drawImage2(pickupImages[1], drawX - 22, drawY - 18 - 22);
                      drawImage2(pickupImages[2], drawX - 14, drawY - 18 - 14);
                    }
                  } else {
                    if (selectEnemy == 2) {
                      drawImage2(pickupImages[2], drawX - 14, drawY - 18 - 14);
                    }
                    drawImage2(pickupImages[3], drawX - 7, drawY - 18 - 7);
                  }
                }
              }
            }

            // Enemies
            for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
              if (enemies[enemyIndex].visible == 1
                  && enemies[enemyIndex].tileX == mapScrollX + col
                  && enemies[enemyIndex].tileY == mapScrollY + row - 2) {
                // enemyAttack is the frame width, enemyColOffset the frame height and
                // enemyDirOffset the source x. enemyDirSign is built fresh for each enemy, so the
                // changes for kinds 11 and 12 do not carry over.
                int enemyAttackFrame = 0;
                int enemyDirOffset = 0;
                final int[] enemyDirSign = {0, 1, 0, 2};
                int enemyAttack = 0;
                int enemyColOffset = 0;
                int dimmed = 0;
                int ex = enemies[enemyIndex].pixelX - camera[0];
                int ey = enemies[enemyIndex].pixelY - camera[1];
                int enemyImageIndex;

                // frameMode 1 picks the image by direction from a three-column sheet. Mode 0 uses
                // a single image, mode 2 a two-column sheet, and any other mode leaves the size at
                // 0.
                if (enemies[enemyIndex].frameMode == 1) {
                  // Directional enemies
                  enemyAttackFrame = enemies[enemyIndex].direction;
                  enemyImageIndex = enemyImageBase[enemies[enemyIndex].spriteType - 1];
                  enemyAttack = enemyImages[enemyImageIndex + enemyAttackFrame].getWidth() / 3;
                  enemyColOffset = enemyImages[enemyImageIndex + enemyAttackFrame].getHeight();
                  if (enemies[enemyIndex].kind == 11 || enemies[enemyIndex].kind == 12) {
                    // Kinds 11 and 12 turn the column map into 1, 2, 1, 2, so they never show
                    // column 0.
                    enemyDirSign[2] = 1;
                    enemyDirSign[0] = 1;
                    enemyDirSign[1] = 2;
                  }

                  // A non-animating enemy always shows column 0.
                  if (enemies[enemyIndex].animating == 0) {
                    enemyDirOffset = 0;
                  } else {
                    enemyDirOffset = enemyDirSign[enemies[enemyIndex].frame] * enemyAttack;
                  }

                  // Kinds 11 and 12 are nudged sideways when facing 2 or 3, by -10/+10 and -3/+5
                  // px.
                  if (enemies[enemyIndex].kind == 11) {
                    switch (enemies[enemyIndex].direction) {
                      case 2:
                        ex -= 10;
                        break;
                      case 3:
                        ex += 10;
                        break;
                      default:
                        break;
                    }
                  } else if (enemies[enemyIndex].kind == 12) {
                    switch (enemies[enemyIndex].direction) {
                      case 2:
                        ex -= 3;
                        break;
                      case 3:
                        ex += 5;
                        break;
                      default:
                        break;
                    }
                  }
                } else {
                  enemyImageIndex = enemyImageBase[enemies[enemyIndex].spriteType - 1];
                  // Non-directional enemies are raised by lift pixels, which also raises the beam,
                  // the mark and the body.
                  ey -= enemies[enemyIndex].lift;

                  if (enemies[enemyIndex].frameMode == 0) {
                    enemyAttack = enemyImages[enemyImageIndex].getWidth();
                    enemyColOffset = enemyImages[enemyImageIndex].getHeight();
                    // Kind 16 is drawn at alpha 150 when rageSwitch is 1 and rageLevel is above 3.
                    if (rageSwitch == 1 && rageLevel > 3
                        && enemies[enemyIndex].kind == 16) {
                      dimmed = 1;
                    }
                  } else if (enemies[enemyIndex].frameMode == 2) {
                    // Two-frame animation
                    enemyAttack = enemyImages[enemyImageIndex].getWidth() / 2;
                    enemyColOffset = enemyImages[enemyImageIndex].getHeight();
                    // Drawing moves the frame forward, cycling 0 to 3 once per render. Column
                    // frame/2 gives 0, 0, 1, 1, so each column shows for two renders.
                    if (enemies[enemyIndex].frame < 3) {
                      enemies[enemyIndex].frame++;
                    } else {
                      enemies[enemyIndex].frame = 0;
                    }
                    enemyDirOffset = enemyAttack * (enemies[enemyIndex].frame / 2);
                  }
                }

                // Vertical beam behind the enemy
                if (enemies[enemyIndex].beamTimer > 3 && enemies[enemyIndex].beamTimer < 35) {
                  // The beam runs while beamTimer is 4 to 34. Its width grows as beamTimer - 4,
                  // reaching 15 at 19, then shrinks by one per step to 0 at 34. The back layer
                  // grows from the left edge and shrinks toward the right.
                  setAlpha(150);
                  int segCount2;
                  int barX;
                  if (enemies[enemyIndex].beamTimer <= 19) {
                    segCount2 = enemies[enemyIndex].beamTimer - 4;   // growing phase
                    barX = 0;
                  } else {
                    segCount2 = 15 - (enemies[enemyIndex].beamTimer - 19);  // shrinking phase
                    barX = 15 - segCount2;
                  }
                  // Fifty-six 5-px segments make a 280-px column ending 9 px above the anchor,
                  // topped off by an 8-px cap.
                  for (int seg = 0; seg < 56; seg++) {
                    drawClippedImage(bubbleImages[2], ex - 7 + barX, ey - 289 + seg * 5, segCount2, 5, barX, 3);
                  }
                  drawClippedImage(bubbleImages[2], ex - 7 + barX, ey - 9, segCount2, 8, barX, 2);
                  setAlpha(255);
                }

                // Draw the enemy body
                if (dimmed == 1) {
                  setAlpha(150);
                }
                // Kind 99 hides its body while beamTimer is 4 to 18.
                if (enemies[enemyIndex].kind != 99 || enemies[enemyIndex].beamTimer <= 3 || enemies[enemyIndex].beamTimer >= 19) {
                  drawClippedImage(enemyImages[enemyImageIndex + enemyAttackFrame], ex - enemyAttack / 2, ey - enemyColOffset, enemyAttack, enemyColOffset,
                      enemyDirOffset, 0);
                }
                if (dimmed == 1) {
                  setAlpha(255);
                }

                // Vertical beam in front of the enemy
                if (enemies[enemyIndex].beamTimer > 3 && enemies[enemyIndex].beamTimer < 35) {
                  setAlpha(150);
                  int segCount2;
                  int startX;
                  if (enemies[enemyIndex].beamTimer <= 19) {
                    segCount2 = enemies[enemyIndex].beamTimer - 4;
                    // The front layer mirrors the back one: it grows from the right edge and
                    // shrinks toward the left, so the two layers together keep the beam centred.
                    startX = 15 - segCount2;
                  } else {
                    segCount2 = 15 - (enemies[enemyIndex].beamTimer - 19);
                    startX = 0;
                  }
                  for (int seg = 0; seg < 56; seg++) {
                    drawClippedImage(bubbleImages[1], ex - 7 + startX, ey - 288 + seg * 5, segCount2, 5, startX, 2);
                  }
                  drawClippedImage(bubbleImages[1], ex - 7 + startX, ey - 8, segCount2, 7, startX, 2);

                  // Rising shape for type 91
                  if (enemies[enemyIndex].kind == 91 && enemies[enemyIndex].beamTimer >= 7) {
                    int riseSteps;
                    int riseOffset;
                    // riseSteps is (beamTimer - 7) / 2 rounded up. After 4 steps the shape rises
                    // 12 px per step, and the frame is capped at 7 only after the rise is
                    // computed. For example, beamTimer 19 gives 6 steps and a 24-px rise, and 34
                    // gives frame 7 and a 120-px rise.
                    if ((riseSteps = (enemies[enemyIndex].beamTimer - 7) / 2 + (enemies[enemyIndex].beamTimer - 7) % 2) > 4) {
                      riseOffset = (riseSteps - 4) * 12;
                    } else {
                      riseOffset = 0;
                    }
                    if (riseSteps > 6) {
                      riseSteps = 7;
                    }
                    drawClippedImage(bubbleImages[3], ex - 11, ey - 54 - riseOffset, 23, 54, riseSteps * 23, 0);
                  }
                  setAlpha(255);
                } else if (enemies[enemyIndex].beamTimer >= 36) {
                  // White lines across the screen
                  if (enemies[enemyIndex].beamTimer == 36) {
                    fillRectAlpha(0, ey - 59, screenSize[0], 1, 0xffffff);
                  } else if (enemies[enemyIndex].beamTimer == 37) {
                    fillRectAlpha(0, ey - 87, screenSize[0], 1, 0xffffff);
                    fillRectAlpha(0, ey - 59, screenSize[0], 1, 0xffffff);
                    fillRectAlpha(0, ey - 31, screenSize[0], 1, 0xffffff);
                  } else if (enemies[enemyIndex].beamTimer != 38) {
                    if (enemies[enemyIndex].beamTimer == 39) {
                      fillRectAlpha(ex, 0, 1, ey - 25, 0xffffff);
                    } else if (enemies[enemyIndex].beamTimer == 40) {
                      fillRectAlpha(ex - 1, 0, 1, ey - 25, 0xffffff);
                      fillRectAlpha(ex + 1, 0, 1, ey - 25, 0xffffff);
                    } else {
                      fillRectAlpha(ex - 1, 0, 2, ey - 25, 0xffffff);
                      fillRectAlpha(ex - 3, 0, 1, ey - 25, 0xffffff);
                      fillRectAlpha(ex + 2, 0, 1, ey - 25, 0xffffff);
                    }
                  }

                  if (enemies[enemyIndex].beamTimer < 40) {
                    enemies[enemyIndex].beamTimer++;
                  } else {
                    enemies[enemyIndex].beamTimer = 0;
                  }
                }

                // Marker above the enemy
                if ((attackerIdx != enemyIndex || attackPhase != 1 && eventID != 1)
                    && enemies[enemyIndex].markCount > 0
                    && eventID == 0) {
                  drawClippedImage(chestIcons[1], ex - 7, ey - enemyColOffset - 20, 14, 17,
                      (enemies[enemyIndex].markCount - 1) * 14, 0);
                }
              }
            }

            // Stage pickups
            if (genWallType == 1) {
              // Stage type 5 scans four slots in each of gridCells[1] rows. Kinds 1 to 3 pick
              // pickupImages[kind - 1] with a fixed size, bottom-centred on the cell's left edge.
              // Kind 0 and kinds 4 and up draw nothing.
              if (stageType == 5 && stageTimer > 0) {
                for (int i = 0; i < gridCells[1]; i++) {
                  for (int slot = 0; slot < 4; slot++) {
                    if (pickupListAlt[i][slot][3] == 1
                        && pickupListAlt[i][slot][2] < 4
                        && pickupListAlt[i][slot][0] == mapScrollX + col
                        && pickupListAlt[i][slot][1] == mapScrollY + row - 2) {
                      final int drawY2 = dy - 20;
                      final int drawX2 = dx;
                      int pickupW = 0;
                      int pickupH = 0;
                      if (pickupListAlt[i][slot][2] > 0) {
                        switch (pickupListAlt[i][slot][2]) {
                          case 1:
                            pickupW = 20;
                            pickupH = 8;
                            break;
                          case 2:
                            pickupW = 32;
                            pickupH = 44;
                            break;
                          case 3:
                            pickupW = 28;
                            pickupH = 33;
                            break;
                          default:
                            break;
                        }
                        drawClippedImage(pickupImages[pickupListAlt[i][slot][2] - 1],
                            drawX2 - pickupW / 2,
                            drawY2 - pickupH,
                            pickupW, pickupH, 0, 0);
                      }
                    }
                  }
                }
              }
              if (stageType == 8 && stageTimer >= 1) {
                // Stage type 8 draws pickupImages[0] at the cell corner for each of the six active
                // pickup2d entries.
                for (int i = 0; i < 6; i++) {
                  if (pickup2d[i][3] == 1
                      && pickup2d[i][0] == mapScrollX + col
                      && pickup2d[i][1] == mapScrollY + row - 2) {
                    drawImage2(pickupImages[0], dx, dy - 20 - 11);
                  }
                }
              }
            }

            // Item cursors on terrain
            for (int i = 0; i < 4; i++) {
              // Cursor geometry depends on level (0 or 1) and itemType (1 to 3).
              // selectedItem[i][4] picks the strip frame except for level 1 type 1, which
              // alternates with tickCount.
              if (selectedItem[i][5] == 1
                  && selectedItem[i][2] == mapScrollX + col
                  && selectedItem[i][3] == mapScrollY + row - 2) {
                final int cursorX = selectedItem[i][0] - camera[0];
                final int cursorY = selectedItem[i][1] - camera[1];

                if (level == 0) {
                  if (itemType == 1) {
                    drawClippedImage(attackFrames[14], cursorX - 12, cursorY - 38, 25, 40, selectedItem[i][4] * 25, 0);
                  } else if (itemType == 2) {
                    // For itemType 2, frames 0 and 2 are drawn at alpha 127 and frame 1 at 204.
                    // Each frame raises the image 10 px, and the base image is then drawn opaque.
                    if (selectedItem[i][4] != 0 && selectedItem[i][4] != 2) {
                      if (selectedItem[i][4] == 1) {
                        setAlpha(204);
                      }
                    } else {
                      setAlpha(127);
                    }
                    drawImage2(attackFrames[12], cursorX - 35, cursorY - 59 - 10 * selectedItem[i][4]);
                    setAlpha(255);
                    drawImage2(attackFrames[13], cursorX - 13, cursorY - 13);
                  } else if (itemType == 3) {
                    drawClippedImage(attackFrames[14], cursorX - 11, cursorY - 76, 22, 79, selectedItem[i][4] * 22, 0);
                  }
                } else if (level == 1) {
                  if (itemType == 1) {
                    drawClippedImage(attackFrames[14], cursorX - 19, cursorY - 37, 38, 37, tickCount % 2 * 38, 0);
                  } else if (itemType == 2) {
                    if (selectedItem[i][4] != 0 && selectedItem[i][4] != 2) {
                      if (selectedItem[i][4] == 1) {
                        setAlpha(204);
                      }
                    } else {
                      setAlpha(127);
                    }
                    drawImage2(attackFrames[12], cursorX - 35, cursorY - 59 - 10 * selectedItem[i][4]);
                    setAlpha(255);
                    drawImage2(attackFrames[13], cursorX - 13, cursorY - 13);
                  } else if (itemType == 3) {
                    drawClippedImage(attackFrames[14], cursorX - 23, cursorY - 48, 47, 48, selectedItem[i][4] * 47, 0);
                  }
                }
              }
            }
          }

          // NPC boss / special sprite
          if (heroAutoMoveFlag == 1 && moveState + 2 == mapScrollX + col
              && heroVelocityX == mapScrollY + row - 2) {
            paintActor(currentPlaneType, lastHeroWidth);
          }

          // Status effects row
          if (currentLevel > 0 && unitCount > 0) {
            for (int i = 0; i < 10; i++) {
              if (spriteAnims[i].active == 1
                  && spriteAnims[i].tileY == mapScrollY + row - 2) {
                if (spriteAnims[i].kind == 0) {
                  if (spriteAnims[i].tileX == mapScrollX + col
                      && mapScrollX + col < mapSize[0]) {
                    drawClippedImage(chestIcons[5], dx + 2, dy - 20 - 8, 16, 8,
                        spriteAnims[i].frame / 10 << 4, 0);
                  }
                } else if (spriteAnims[i].kind == 1
                    && spriteAnims[i].tileX + 1 == mapScrollX + col) {
                  final int splatImg = spriteAnims[i].frame;
                  drawClippedImage(battleImages[splatImg], dx - battleImages[splatImg].getWidth() / 2 - 12, dy - 20 - battleImages[splatImg].getHeight(),
                      battleImages[splatImg].getWidth(), battleImages[splatImg].getHeight(), 0, 0);
                }
              }
            }
          }

          // Actors
          if (shiftCount == 1 && dx < screenSize[0] + 20) {
            // Actors are drawn one column after their tileX. A sprite shorter than 20 px is placed
            // using half its height but still drawn at full height. opaque 0 draws at alpha 150.
            for (int i = 0; i < 40; i++) {
              if (actors[i].visible == 1
                  && actors[i].tileX + 1 == mapScrollX + col
                  && actors[i].tileY == mapScrollY + row - 2) {
                final int bt = actors[i].imageIndex;
                final int px = actors[i].pixelX - camera[0];
                final int py = actors[i].pixelY - camera[1];
                final int width = actorImages[bt].getWidth();
                int height;
                if ((height = actorImages[bt].getHeight()) < 20) {
                  height >>= 1;
                }
                if (actors[i].opaque == 0) {
                  setAlpha(150);
                }
                drawClippedImage(actorImages[bt], px - (width >> 1), py - 10 - height, width, actorImages[bt].getHeight(), 0, 0);
                if (actors[i].opaque == 0) {
                  setAlpha(255);
                }
              }
            }
          }
        }

        // Row 5: terrain top-lid objects
        if (dy > -offsetY + 80
            && mapScrollY + row - 5 < mapSize[1]
            && dx < screenSize[0]
            && mapScrollX + col < mapSize[0]) {
          final int objIndex2 = (mapScrollY + row - 5) * mapSize[0] + mapScrollX + col;
          final int objName2 = mapLayers[1][objIndex2];
          final int objState2 = mapLayers[2][objIndex2];
          final int objSubState2 = mapLayers[3][objIndex2];

          if (objName2 > 0 && objState2 / 100 == 1) {
            drawSprite(objName2, objState2, objSubState2, dx, dy - 80);
          }
        }

        // Each cell is 20 px; dx and col advance together, as do dy and row below.
        dx += 20;
        col++;
      }
      col = 0;
      dy += 20;
      row++;
    }

    // Increment animation frame counters
    for (int i = 0; i < 3; i++) {
      if (tileLoadCounters[i] < i) {
        tileLoadCounters[i]++;
      } else {
        tileLoadCounters[i] = 0;
      }
    }
  }

}
