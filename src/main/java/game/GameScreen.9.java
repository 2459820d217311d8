/*
 * Applies the effects of a multi-phase special action, chosen by bonusRound and phase, to the
 * units on the map and then animates how each hit unit reacts. updateActors is the entry point: it
 * picks the units an action reaches, computes damage or healing from the item levels in itemCounts
 * and the stats in stats2, and sets each unit's hit state, effectType and hitDirection. It then
 * applies damage popups and hp loss. setupActor reads the effectType and hitDirection left by
 * updateActors to plan a knockback path, a bounce or a timed state 4. advanceActor then steps that
 * plan, using the pathLength and stepLength that setupActor stored, until the unit dies, recovers
 * or re-enters state 4. bonusData is shared by all rounds as a counter that fills to 40 and then
 * boosts later damage.
 */
package game;
import javax.microedition.lcdui.Image;

final class GameScreen extends ScreenPainter
  implements Runnable
{
  private main midlet;
  private Thread thread;
  private int stage;
  private boolean gameOver;
  private Image tSheet1;
  private Image[] tileImages2;
  private int soundId;
  private int soundPending;
  private int frameTick2;
  /**
   * Camera position subtracted from unit pixel coordinates: index 0 is x and index 1 is y.
   */
  private int[] cameraOffset;
  private int spriteCount;
  private Unit[] units;
  /**
   * Index 0 is the visible width and index 1 the height; the on-screen tests also drop the bottom
   * 20 pixels.
   */
  private int[] screenSize2;
  int gameDifficulty;
  private int targetX;
  private int targetY;
  private int gridX;
  private int gridY;
  /**
   * Indices 4, 7, 9 and 12 feed damage formulas; index 2 is current HP, raised by healing and
   * capped at maxHp.
   */
  private int[] stats2;
  private int maxHp;
  /**
   * Per-action level, indexed by the bonusRound that uses it (1, 2, 4 to 9).
   */
  private int[] itemCounts;
  private int[][] skillLevels;
  private int facing2;
  private int actorKind;
  private int attackType;
  private int defaultFx;
  private int bonusFlag;
  private int bonusTimer;
  /**
   * Index 0 names the round whose hits fill the counter (compared with bonusRound + 1), index 1 is
   * the counter capped at 40, index 2 selects an action group, and index 3 is the mode: 1 fills
   * the counter, 2 is set once it reaches 40, 3 adds half the counter as a percent bonus.
   */
  private int[] bonusData;
  private int phase;
  private int bonusRound;
  /**
   * Six rows of {cellX, cellY, stage, active}; round 8 hits units on active rows whose stage is 4
   * or more.
   */
  private int[][] entities;
  /**
   * 6x4 cells of {cellX, cellY, stage, active}; round 5 hits units standing on active cells, with
   * stage 1 dealing damage.
   */
  private int[][][] gridCells;

  private void updateActors()
  {
    // Per-unit result flags: acted triggers the hit frame and sound, showHit triggers the popup
    // and hp loss.
    int acted = 0;
    int showHit = 0;

    // Declared outside the loop, so a level with no matching case below leaves the value assigned
    // for an earlier unit.
    int damage = 0;
    for (int idx = 0; idx < this.spriteCount; idx++)
    {
      if (this.units[idx].active == 1)
      {
        acted = 0;
        int hit = 0;
        showHit = 0;

        // The mark is cleared for every active unit on each call, before any round is checked.
        this.units[idx].marked = 0;

        if ((this.bonusRound == 1) && (this.phase > 1) && ((this.units[idx].rank < 5) || (this.units[idx].hittable == 1)))
        {
          // Screen-relative position; a unit must lie strictly inside the view and more than 20
          // pixels above its bottom, e.g. with a height of 320, relY must be below 300.
          int relX = this.units[idx].pixelX - this.cameraOffset[0];
          int relY = this.units[idx].pixelY - this.cameraOffset[1];
          if ((relX <= 0) || (relY <= 0) || (relX >= this.screenSize2[0]) || (relY >= this.screenSize2[1] - 20))
          {
            continue;
          }

          // only units in the line of the current facing are hit
          switch (this.facing2)
          {
          // Facings 0 and 1 need the same column as gridX and a unit on the smaller or larger y
          // side of targetY; facings 2 and 3 test the row and targetX the same way.
          case 0:
            if ((this.units[idx].cellX == this.gridX) && (this.targetY > this.units[idx].pixelY))
              hit = 1; break;
          case 1:
            if ((this.units[idx].cellX == this.gridX) && (this.targetY < this.units[idx].pixelY))
              hit = 1; break;
          case 2:
            if ((this.units[idx].cellY == this.gridY) && (this.targetX > this.units[idx].pixelX))
              hit = 1; break;
          case 3:
            if ((this.units[idx].cellY == this.gridY) && (this.targetX < this.units[idx].pixelX))
            {
              hit = 1;
            }
          }

          if (hit == 1)
          {
            this.units[idx].animState = 3;
            this.units[idx].state = 10;
            // direction and baseDirection take swapPairIndex of the facing, while hitDirection
            // keeps the facing itself for the knockback path.
            this.units[idx].baseDirection = this.units[idx].direction = swapPairIndex(this.facing2);
            this.units[idx].hitDirection = this.facing2;
            this.units[idx].effectType = 3;
            this.units[idx].hitAnim =
              (1 + this.frameTick2 % 2);

            // Base damage climbs by about half per level, e.g. level 3 gives 68, and stats2[7] is
            // added on top.
            switch (this.itemCounts[1])
            {
            case 1:
              damage = 30; break;
            case 2:
              damage = 45; break;
            case 3:
              damage = 68; break;
            case 4:
              damage = 101; break;
            case 5:
              damage = 151; break;
            case 6:
              damage = 226;
            }

            this.units[idx].damage = (damage += this.stats2[7]);
            acted = 1;
            if (this.bonusFlag == 1) showHit = 1;

            // Mode 3 bonus is half the counter as a percent with integer division, e.g. counter 40
            // gives 20%, so 100 becomes 120; counter 7 gives only 3%.
            if ((this.bonusData[3] == 3) && (this.bonusData[2] == 1))
            {
              this.units[idx].damage += this.units[idx].damage * (this.bonusData[1] / 2) / 100;
            }
          }
        }
        else if (this.bonusRound == 2)
        {
          int relX = this.units[idx].pixelX - this.cameraOffset[0];
          int relY = this.units[idx].pixelY - this.cameraOffset[1];
          // Only ranks 0 and 1 are affected in this round, and only while on screen.
          if (this.units[idx].rank >= 2) {
            continue;
          }
          if ((relX <= 0) || (relY <= 0) || (relX >= this.screenSize2[0]) || (relY >= this.screenSize2[1] - 20)) {
            continue;
          }

          this.units[idx].direction = 1;

          // After phase 6 the unit is frozen in place with a per-phase animation: even phases give
          // 0, phases 9, 13 and 17 give 6, the remaining odd ones give 7.
          if (this.phase > 6)
          {
            this.units[idx].motion = 0;
            this.units[idx].frozen = 1;
            if (this.phase % 2 == 0)
              this.units[idx].hitAnim = 0;
            else if (this.phase % 4 == 1)
              this.units[idx].hitAnim = 6;
            else
              this.units[idx].hitAnim = 7;
            this.units[idx].animState = 3;
            this.units[idx].state = 10;
            this.units[idx].effectType = 4;
          }
          // Phase 17 applies damage over time from level 5 up: (level - 4) * 50, e.g. level 6
          // gives 100.
          if (this.phase == 17)
          {
            if (this.itemCounts[2] > 4)
            {
              this.units[idx].dotActive = 1;
              this.units[idx].dotStart = this.frameTick2;
              this.units[idx].dotDamage = ((this.itemCounts[2] - 4) * 50);
              if ((this.bonusData[3] == 3) && (this.bonusData[2] == 1))
              {
                this.units[idx].dotDamage += this.units[idx].dotDamage * (this.bonusData[1] / 2) / 100;
              }
            }
            // The counter advances by one per unit affected; once it has reached 40, the next pass
            // sets mode 2.
            if ((this.bonusData[3] == 1) && (this.bonusData[2] == 1) && (this.bonusData[0] == this.bonusRound + 1))
            {
              if (this.bonusData[1] < 40)
                this.bonusData[1] += 1; else {
                this.bonusData[1] = 40;
                this.bonusData[3] = 2;
              }
            }
          }
        }
        else if ((this.bonusRound == 4) && (this.phase == 6)) {
          // Hits only the four cells orthogonally next to the grid position; hitDirection 0 to 3
          // records whether the unit is at smaller y, larger y, smaller x or larger x.
          if ((this.units[idx].cellX == this.gridX) && (this.units[idx].cellY == this.gridY - 1))
          {
            hit = 1;
            this.units[idx].hitDirection = 0;
          }
          else if ((this.units[idx].cellX == this.gridX) && (this.units[idx].cellY == this.gridY + 1))
          {
            hit = 1;
            this.units[idx].hitDirection = 1;
          }
          else if ((this.units[idx].cellY == this.gridY) && (this.units[idx].cellX == this.gridX - 1))
          {
            hit = 1;
            this.units[idx].hitDirection = 2;
          }
          else if ((this.units[idx].cellY == this.gridY) && (this.units[idx].cellX == this.gridX + 1))
          {
            hit = 1;
            this.units[idx].hitDirection = 3;
          }

          if ((hit == 1) && ((this.units[idx].rank < 5) || (this.units[idx].hittable == 1)))
          {
            // Damage is stats2[4] times 6, times 7 at levels 4 and 5, times 8 at level 6; e.g.
            // stats2[4] = 10 gives 60, 70 or 80.
            switch (this.itemCounts[4])
            {
            case 4:
            case 5:
              damage = this.stats2[4] * 7; break;
            case 6:
              damage = this.stats2[4] << 3; break;
            default:
              damage = this.stats2[4] * 6;
            }

            this.units[idx].animState = 3;
            this.units[idx].state = 10;
            this.units[idx].effectType = 3;
            this.units[idx].baseDirection = this.units[idx].direction = swapPairIndex(this.units[idx].hitDirection);
            this.units[idx].hitAnim = 2;
            this.units[idx].damage = damage;
            // knockState 1 lets advanceActor decide at the end of the bounce whether the unit goes
            // to state 4.
            this.units[idx].knockState = 1;
            acted = 1;
            showHit = 1;
            // This round fills the counter by 4 per hit instead of 1, reaching 40 in ten hits.
            if ((this.bonusData[3] == 1) && (this.bonusData[2] == 2) && (this.bonusData[0] == this.bonusRound + 1))
            {
              if (this.bonusData[1] < 40)
                this.bonusData[1] += 4; else {
                this.bonusData[1] = 40;
                this.bonusData[3] = 2;
              }
            } else if ((this.bonusData[3] == 3) && (this.bonusData[2] == 2))
            {
              // In this round the mode 3 bonus scales dotDamage, not the direct damage just set.
              this.units[idx].dotDamage += this.units[idx].dotDamage * (this.bonusData[1] / 2) / 100;
            }
          }
        } else if ((this.bonusRound == 5) && (this.phase > 1)) {
          // Four times stats2[4] below level 6, five times at level 6.
          if (this.itemCounts[5] < 6)
            damage = this.stats2[4] << 2;
          else {
            damage = this.stats2[4] * 5;
          }
          for (int row = 0; row < 6; row++)
          {
            for (int col = 0; col < 4; col++)
            {
              if ((this.gridCells[row][col][3] == 1) && ((this.units[idx].rank < 5) || (this.units[idx].hittable == 1)) && (this.gridCells[row][col][0] == this.units[idx].cellX) && (this.gridCells[row][col][1] == this.units[idx].cellY))
              {
                // Stage 1 deals the damage and sets a lift of 20 in phase 2 or 30 later; later
                // stages only lower the lift by 6 each pass.
                if (this.gridCells[row][col][2] == 1)
                {
                  this.units[idx].animState = 3;
                  this.units[idx].state = 10;
                  this.units[idx].effectType = 5;
                  if (this.phase == 2)
                  {
                    this.units[idx].hitAnim = 1;
                    this.units[idx].lift = 20;
                  }
                  else {
                    this.units[idx].hitAnim = 2;
                    this.units[idx].lift = 30;
                  }
                  this.units[idx].damage = damage;
                  acted = 1;
                  showHit = 1;
                }
                else if (this.gridCells[row][col][2] > 1)
                {
                  acted = 1;
                  this.units[idx].lift -= 6;
                }

                if ((this.phase == 7) && (this.bonusData[3] == 1) && (this.bonusData[2] == 2) && (this.bonusData[0] == this.bonusRound + 1))
                {
                  if (this.bonusData[1] < 40)
                    this.bonusData[1] += 1; else {
                    this.bonusData[1] = 40;
                    this.bonusData[3] = 2;
                  }
                }

                if ((this.bonusData[3] == 3) && (this.bonusData[2] == 2))
                {
                  this.units[idx].damage += this.units[idx].damage * (this.bonusData[1] / 2) / 100;
                }
              }
            }
          }
        }
        else if (this.bonusRound == 6)
        {
          // This round affects ranks 0 and 1, plus any unit marked hittable.
          if ((this.phase == 3) && ((this.units[idx].rank < 2) || (this.units[idx].hittable == 1)))
          {
            if ((this.units[idx].cellX == this.gridX) && (this.units[idx].cellY == this.gridY - 1))
            {
              hit = 1;
              this.units[idx].hitDirection = 0;
            }
            else if ((this.units[idx].cellX == this.gridX) && (this.units[idx].cellY == this.gridY + 1))
            {
              hit = 1;
              this.units[idx].hitDirection = 1;
            }
            else if ((this.units[idx].cellY == this.gridY) && (this.units[idx].cellX == this.gridX - 1))
            {
              hit = 1;
              this.units[idx].hitDirection = 2;
            }
            else if ((this.units[idx].cellY == this.gridY) && (this.units[idx].cellX == this.gridX + 1))
            {
              hit = 1;
              this.units[idx].hitDirection = 3;
            }
            if (hit == 1)
            {
              // knockState 2 makes advanceActor send the unit to state 4 as soon as the knockback
              // is done.
              this.units[idx].knockState = 2;
              this.units[idx].animState = 3;
              this.units[idx].state = 10;
              this.units[idx].effectType = 2;
              this.units[idx].hitAnim = 1;

              this.units[idx].baseDirection = this.units[idx].direction = swapPairIndex(this.units[idx].hitDirection);

              acted = 1;
              // Below level 5 the unit is knocked back with no damage and no popup; level 5 deals
              // 1.5 times stats2[9] + stats2[12], higher levels twice that.
              if (this.itemCounts[6] > 4)
              {
                int magdamage = this.stats2[9] + this.stats2[12];
                if (this.itemCounts[6] == 5)
                  damage = magdamage * 15 / 10;
                else {
                  damage = magdamage << 1;
                }
                this.units[idx].damage = damage;
                if ((this.bonusData[3] == 3) && (this.bonusData[2] == 3))
                {
                  this.units[idx].damage += this.units[idx].damage * (this.bonusData[1] / 2) / 100;
                }
                showHit = 1;
              }

              if ((this.bonusData[3] == 1) && (this.bonusData[2] == 3) && (this.bonusData[0] == this.bonusRound + 1))
              {
                if (this.bonusData[1] < 40)
                  this.bonusData[1] += 1; else {
                  this.bonusData[1] = 40;
                  this.bonusData[3] = 2;
                }
              }
            }
          }
        }
        else if ((this.bonusRound == 7) && (this.units[idx].hitsLeft > 0))
        {
          this.units[idx].animState = 3;
          this.units[idx].state = 10;
          this.units[idx].effectType = this.defaultFx;
          this.units[idx].subEffect = this.attackType;
          this.units[idx].hitAnim = this.actorKind;
          this.units[idx].hitsLeft -= 1;

          // e.g. stats2[4] = 30 and stats2[7] = 12 give 34, doubled to 68 at level 6, and the unit
          // takes half, 34.
          damage = this.stats2[4] + this.stats2[7] / 3;
          if (this.itemCounts[7] == 5)
            damage = damage * 15 / 10; else if (this.itemCounts[7] == 6) {
            damage <<= 1;
          }
          this.units[idx].damage = (damage / 2);

          if ((this.bonusData[3] == 3) && (this.bonusData[2] == 3))
          {
            this.units[idx].damage += this.units[idx].damage * (this.bonusData[1] / 2) / 100;
          }

          acted = 1;
          showHit = 1;
        }
        else if ((this.bonusRound == 8) && (this.phase == 2))
        {
          // hit is set by any active row with stage 4 or more and is not cleared between rows, so
          // the cell test decides which units are reached.
          for (int row = 0; row < 6; row++)
          {
            if ((this.entities[row][3] == 1) && (this.entities[row][2] == 4))
              hit = 1;
            else if ((this.entities[row][3] == 1) && (this.entities[row][2] > 4)) {
              hit = 2;
            }
            if ((hit > 0) && ((this.units[idx].rank < 5) || (this.units[idx].hittable == 1)) && (this.units[idx].cellX == this.entities[row][0]) && (this.units[idx].cellY == this.entities[row][1]))
            {
              this.units[idx].animState = 3;
              this.units[idx].state = 10;
              this.units[idx].effectType = 5;
              this.units[idx].hitAnim = (1 + this.frameTick2 % 2);
              this.units[idx].subEffect = 0;
              acted = 1;
              if (hit == 1)
              {
                // Stage 4 deals 1.5 times the magic sum, doubled above level 5; later stages only
                // play the hit animation.
                damage = (this.stats2[9] + this.stats2[12]) * 15 / 10;
                if (this.itemCounts[8] > 5) {
                  damage <<= 1;
                }
                this.units[idx].damage = damage;
                showHit = 1;

                if ((this.bonusData[3] == 1) && (this.bonusData[2] == 4) && (this.bonusData[0] == this.bonusRound + 1))
                {
                  if (this.bonusData[1] < 40)
                    this.bonusData[1] += 1; else {
                    this.bonusData[1] = 40;
                    this.bonusData[3] = 2;
                  }
                  // Requests sound 12 on hits that fill the counter.
                  this.soundPending = 1;
                  this.soundId = 12;
                } else if ((this.bonusData[3] == 3) && (this.bonusData[2] == 4))
                {
                  this.units[idx].damage += this.units[idx].damage * (this.bonusData[1] / 2) / 100;
                }
              }
            }
          }
        }
        else if ((this.bonusRound == 9) && (this.phase == 7) && (this.units[idx].rank < 2))
        {
          int relX = this.units[idx].pixelX - this.cameraOffset[0];
          int relY = this.units[idx].pixelY - this.cameraOffset[1];
          if ((relX <= 0) || (relY <= 0) || (relX >= this.screenSize2[0]) || (relY >= this.screenSize2[1] - 20)) {
            continue;
          }

          // healing: the amount is shown and added to the player's HP
          this.units[idx].damage = (20 + (this.itemCounts[9] - 1) * 20);
          if ((this.bonusData[3] == 3) && (this.bonusData[2] == 4))
          {
            this.units[idx].damage += this.units[idx].damage * (this.bonusData[1] / 2) / 100;
          }
          showHit = 1;
          this.stats2[2] += this.units[idx].damage;
          if (this.stats2[2] > this.maxHp)
            this.stats2[2] = this.maxHp;
          this.units[idx].status = 0;
          this.units[idx].state = 10;
          this.units[idx].effectType = 0;

          if ((this.bonusData[3] == 1) && (this.bonusData[2] == 4) && (this.bonusData[0] == this.bonusRound + 1))
          {
            if (this.bonusData[1] < 40)
              this.bonusData[1] += 1; else {
              this.bonusData[1] = 40;
              this.bonusData[3] = 2;
            }
          }
        }
      }

      if (acted == 1)
      {
        // Each hit animation toggles between two frame slots (0/2 for animation 1, 1/3 for
        // animation 2) and restarts that slot's frame entry, so two hits in a row can use
        // different slots.
        if (this.units[idx].hitAnim == 1)
        {
          if (this.units[idx].frameSlot[0] == 0)
            this.units[idx].frameSlot[0] = 2; else {
            this.units[idx].frameSlot[0] = 0;
          }
          this.units[idx].frames[this.units[idx].frameSlot[0]][1] = 1;
          this.units[idx].frames[this.units[idx].frameSlot[0]][0] = 0;
        }
        else if (this.units[idx].hitAnim == 2) {
          if (this.units[idx].frameSlot[1] == 1)
            this.units[idx].frameSlot[1] = 3; else {
            this.units[idx].frameSlot[1] = 1;
          }
          this.units[idx].frames[this.units[idx].frameSlot[1]][1] = 1;
          this.units[idx].frames[this.units[idx].frameSlot[1]][0] = 0;
        }

        // Round 5 hits play no sound here.
        if (this.bonusRound != 5)
        {
          this.soundPending = 1;
          this.soundId = 1;
        }
      }
      if (showHit == 1) {
        // damage popup above the unit, alternating sides
        this.units[idx].popups[4][0] = 2;
        this.units[idx].popups[4][1] = this.units[idx].damage;
        this.units[idx].popups[4][3] = (this.units[idx].pixelY - this.tileImages2[(this.units[idx].spriteSet * 12)].getHeight());
        // The side flips on each popup so that repeated numbers sit 10 pixels left, then 10 right.
        if (this.units[idx].popupSide == 0)
        {
          this.units[idx].popupSide = 1;
          this.units[idx].popups[4][2] = (this.units[idx].pixelX - 10);
        }
        else {
          this.units[idx].popupSide = 0;
          this.units[idx].popups[4][2] = (this.units[idx].pixelX + 10);
        }

        this.units[idx].hp -= this.units[idx].damage;
        if (this.units[idx].hp < 0)
          this.units[idx].hp = 0;
        this.units[idx].popupTimer = 4;
        // Cleared so the next hit starts from zero, since some rounds add bonuses onto damage.
        this.units[idx].damage = 0;
      }
    }
  }

  /**
   * Scales damage by the pair (from, to): equal values, or any of 0 to 2 against 3, stay
   * unchanged; 0 to 2, 1 to 0 and 2 to 1 give 130%; every other pair gives 70%. In mode 1 with
   * from 0, skill level L removes another 10 + 5L percent, e.g. 100 from 0 to 2 with L = 2 gives
   * 130, then 104.
   */
  private int adjustDamage(int mode, int from, int to, int damage)
  {
    if ((from == to) || ((from < 3) && (to == 3))) {
      // no modifier
    }
    else if (((from == 0) && (to == 2)) || ((from == 1) && (to == 0)) || ((from == 2) && (to == 1)))
    {
      damage = damage * 13 / 10;
    }
    else {
      damage = damage * 7 / 10;
    }

    if ((mode == 1) && (from == 0) && (this.skillLevels[1][0] > 0))
    {
      int val = 10 + this.skillLevels[1][0] * 5;
      damage -= damage * val / 100;
    }
    return damage;
  }

  /**
   * Prepares the reaction that advanceActor will play, according to the effectType set by
   * updateActors.
   */
  private void setupActor(int index)
  {
    int[] pos = new int[4];

    this.units[index].step = 0;

    pos[0] = this.units[index].pixelX;
    pos[1] = this.units[index].pixelY;
    pos[2] = this.units[index].cellX;
    pos[3] = this.units[index].cellY;

    // Units ranked above 1 get no hit effect and fall to the default branch of advanceActor.
    if (this.units[index].rank > 1)
    {
      this.units[index].effectType = 0;
      this.units[index].subEffect = 0;
    }

    switch (this.units[index].effectType)
    {
    case 2:
      // walkPath gets a distance of 20 or 60 and the hit direction, and its result becomes the
      // path that advanceActor travels.
      this.units[index].pathLength = walkPath(20, pos, this.units[index].hitDirection, 10, 99);
      break;
    case 3:
      this.units[index].pathLength = walkPath(60, pos, this.units[index].hitDirection, 10, 99);
      // Split into tenths because the step weights in advanceActor sum to 10, e.g. path 57 gives
      // step 5 and 50 pixels of total travel.
      this.units[index].stepLength = (this.units[index].pathLength / 10);
    // Case 3 falls through, so a knockback also resets the step and starts at lift 20 like a
    // bounce.
    case 5:
      this.units[index].step = 0;
      this.units[index].lift = 20;
      break;
    case 4:
      Unit unit = this.units[index];
      this.units[index].state = 4; unit.animState = 4;
      this.units[index].stateStart = this.frameTick2;
      this.units[index].stateLength = this.bonusTimer;
      this.units[index].stateCounter = 0;
      this.units[index].knockState = 0;

      this.units[index].pose = 4;
      this.units[index].hitAnim = 5;
      // Snaps to the cell: x to its centre and y to its bottom edge, e.g. cell (3, 4) gives (70,
      // 100).
      this.units[index].pixelX = (this.units[index].cellX * 20 + 10);
      this.units[index].pixelY = ((this.units[index].cellY + 1) * 20);
    }
  }

  /**
   * Advances one tick of the reaction prepared by setupActor; result 1 means death, result 2 means
   * the effect is over, and 0 leaves the effect running for the next call.
   */
  private void advanceActor(int index)
  {
    boolean reset = false;
    int result = 0;

    // Weights of the six knockback steps; they sum to 10, which matches the tenths stored in
    // stepLength.
    int[] steps = { 3, 2, 2, 1, 1, 1 };

    // Lift per step, giving a bounce that shrinks: 20, 0, 5, 0, 3, 0.
    int[] jumps = { 20, 0, 5, 0, 3, 0 };

    switch (this.units[index].effectType)
    {
    case 2:
      // Effect 2 covers its whole path in one call.
      moveUnit(index, this.units[index].pathLength, this.units[index].hitDirection);
      this.units[index].hitAnim = 1;
      this.units[index].hurt = 1;
      this.units[index].state = 1;
      result = 2;

      if (this.units[index].knockState == 2)
        reset = true;
      else if (this.units[index].hp <= 0) {
        this.units[index].hp = 0;
        result = 1;
      }

      break;
    case 3:
    case 5:
      if (this.units[index].step < 6)
      {
        // Only effect 3 travels; effect 5 bounces in place.
        if (this.units[index].effectType == 3) {
          moveUnit(index, this.units[index].stepLength * steps[this.units[index].step], this.units[index].hitDirection);
        }

        this.units[index].hitAnim = 2;
        this.units[index].hurt = 1;

        this.units[index].lift = jumps[this.units[index].step];
        this.units[index].step += 1;
      }
      else if (this.units[index].step == 6)
      {
        // A knockState 1 unit moves to state 4 when the random value is above 2.
        if ((this.units[index].knockState == 1) && (randomBetween(0, 9) > 2))
          this.units[index].knockState = 2;

        if (this.units[index].knockState == 2)
        {
          // Reset leaves result at 0, so effectType is not cleared by the tail of this method.
          reset = true;
          break;
        }
        else if (this.units[index].hp <= 0) {
          this.units[index].hp = 0;
          result = 1;
          break;
        }

        result = 2;
        Unit unit = this.units[index];
        this.units[index].animState = 1; unit.state = 1;

        this.units[index].lift = 0;
        this.units[index].pixelX = (this.units[index].cellX * 20 + 10);
        this.units[index].pixelY = ((this.units[index].cellY + 1) * 20);
        break;
      }break;
    case 4:
      if (this.units[index].hp <= 0) {
        this.units[index].hp = 0;
        result = 1;
        break;
      }

      reset = true;
      result = 2;
      break;
    default:
      if (this.units[index].hp <= 0) {
        this.units[index].hp = 0;
        result = 1;
        break;
      }
      result = 2;

      // Ranks 0 and 1 return to state 1, other ranks to state 0.
      if (this.units[index].rank < 2)
      {
        Unit unit = this.units[index];
        this.units[index].animState = 1; unit.state = 1;
      }
      else
      {
        Unit unit = this.units[index];
        this.units[index].state = 0; unit.animState = 0;
      }

    }

    if (reset)
    {
      // Enters the timed state 4, which lasts bonusTimer ticks from now, and snaps the unit to its
      // cell.
      this.units[index].state = 4;
      this.units[index].stateStart = this.frameTick2;
      this.units[index].stateLength = this.bonusTimer;
      this.units[index].stateCounter = 0;
      this.units[index].knockState = 0;

      this.units[index].pose = 4;
      this.units[index].pixelX = (this.units[index].cellX * 20 + 10);
      this.units[index].pixelY = ((this.units[index].cellY + 1) * 20);
    }

    if (result == 1)
    {
      this.units[index].moveX = 0;
      this.units[index].moveY = 0;
      this.units[index].moveStep = 0;
      // A dead unit stops moving and enters state 9 at the current tick.
      this.units[index].state = 9;
      this.units[index].deathTime = this.frameTick2;
    } else if (result == 2)
    {
      this.units[index].effectType = 0;
      this.units[index].lift = 0;
    }
  }
}
