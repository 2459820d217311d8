/*
 * Runs the per-tick battle logic for a grid of 20-pixel cells, where a unit's pixel x is the
 * horizontal centre of its cell and pixel y is the cell's bottom edge. updateBattle drives the
 * player's attack and skill sequence through controlLock, attackFlag/layer, choiceLocked,
 * moveActive and animFrame2/maxSteps. While a hit flag is up, it marks units within reach as
 * targeted and queues sounds. setTargetCells fills bonusSlots with the cells a skill reaches, and
 * updateBattle reads them back for one skill kind. stepSkillPhase and stepLoadSkill are phase
 * counters that return 1 when finished, and both set nextState to 1 at that point. All helpers
 * share state through the fields, so the order of calls across ticks matters.
 */
package game;
import javax.microedition.lcdui.Image;

final class GameScreen extends ScreenPainter implements Runnable
{
	private main midlet;

 	private Thread thread;

	public SoundPlayer sound;

	private int level2;

	/**
	 * Per-round bonus record: [0] is the round it applies to plus one, [1] a value grown by 4 up
	 * to 40, [2] an enable flag, and [3] a state (1 growing, 2 capped, 3 applied as a percentage).
	 */
	private int[] bonusData;

	private String text;

	private int flagFp;

	private byte phase2;

  	private Image[] tileImages;

  	private Image[] frames;

  	private Image[] cardImages;

  	private Image[] attackFrames;

  	private Image[] effectImages;

	private int counter2;

	private int phase;
	
	private int soundId;
	
	private int idle;
	
	private int animTimer;

	private int soundPending;
	
	private int skillStartTick;

	private int frameTick;

	private int unitSprite;

	/**
	 * Tick counter used as the time base for effects and skills; stepLoadSkill treats a negative
	 * difference as wrap-around by adding 9999.
	 */
	private int frameTick2;

	private int cooldown;

	private int accumulated;

	private int ghostState;

	private int level;

	private int spriteCount;

	/**
	 * Row 0 holds a duration in [2] and an active flag in [3], both set when round 3 of
	 * stepSkillPhase completes.
	 */
	private int[][] bossTable;
	
	private int[] bossStartTime;
	
	private Unit[] units;

  	/**
  	 * Fixed pool of 40 effect slots; a slot is free while its active field is 0.
  	 */
  	private Actor[] bullets;

  	private int nextState;

  	private int difficulty;

	int difficulty2;

	private int targetX;

	private int targetY;

	private int gridX;

	private int gridY;

	private int[] stats2;

  	private int[][] enemyCards;

	private int[] itemCounts;

	private int selectedIndex;

	private int[][] skillLevels;

	private int facing2;

	private int effectType2;

	/**
	 * Attack control state: 0 idle, 1 attack or skill running, 2 is moved on to 3 by updateBattle.
	 */
	private int controlLock;

	private int layer;
	
	/**
	 * Attack frame counter, stepped by advanceWait from 0 up to layer; updateBattle picks poses
	 * from it.
	 */
	private int attackFlag;

	private int actionCode2;
	
	private int choiceLocked;

	private int moveActive;

	private int animFrame2;

  	private int maxSteps;

	private int actorKind;

	private int baseRoll;

	private int bonusRoll;

	private int lockFlag;

	private int actionResult;

  	/**
  	 * Five rows of four values that updateBattle shifts up one row per tick, dropping row 0 and
  	 * clearing row 4.
  	 */
  	private int[][] bubbles;

  	private int totalDamage;

	private int damageFlag;

  	/**
  	 * Two entries of [counter, active flag]; an active entry counts to 1 and then clears its flag.
  	 */
  	private int[][] choiceRecord;

  	private int blinkCount;

	private int attackType;

	private int defaultFx;

	private int bonusFlag;

	private int bonusTimer;

	private int bonusRound;

	private int hitIndex;

	private int active4;

	private int blocked;

	private int altFrame;

	private int enemyWait;

	private int bossX;

	/**
	 * Four skill target slots of six ints: pixel x, pixel y, cell x, cell y, a zero field, and an
	 * in-use flag in [5].
	 */
	private int[][] bonusSlots;

	private int lastTile;

	private int blinkFlag;

	private int hintMode;

	private int bonusFlag3;

	// Claims the first free effect slot (of 40) and fills it from data
	private void addEffect(int[] data)
	{
		int k = 0, i = 0;
		boolean found = false;

		while (i < 40 && !found) 
		{
    			if (bullets[i].active == 0) 
			{
	    			k = i;
	    			found = true;
			}
			i++;
		}

		// With all 40 slots busy, the effect is dropped and nothing signals it.
		if (found)
		{
			// data layout: [0] owner unit index, [1] and [2] cell, [3] kind, [4] timed flag, [5]
			// value, [6] power.
			if (data[0] == 1)
	    			data[0] = 1;

			bullets[k].cellX = data[1];
			bullets[k].cellY = data[2];
			bullets[k].ownerType = units[data[0]].type;
			bullets[k].owner = data[0];
			bullets[k].kind = data[3];
			bullets[k].power = data[6];
			bullets[k].value = data[5];

			if (data[4] == 1) 
			{
	    			// Timed effects record their start tick and take their lifetime from the
	    			// owner's effectTime, and the owner is marked as having an effect running.
	    			bullets[k].startTick = frameTick2;
	    			bullets[k].lifeTime = units[data[0]].effectTime;
	    			units[bullets[k].owner].effectActive = 1;
	    			bullets[k].timed = 1;
			} 
			else 
			{
	    			bullets[k].timed = 0;
			}

			// Same mapping as updateUnitCell in reverse: cell (3, 4) gives x = 70 (cell centre)
			// and y = 100 (bottom edge of row 4).
			bullets[k].x = bullets[k].cellX * 20 + 10;
			bullets[k].y = (bullets[k].cellY + 1) * 20;
			bullets[k].active = 1;
		}
    	}

	// Derives the unit's grid cell from its pixel position
	private void updateUnitCell(int index)
	{
		units[index].cellX = units[index].x / 20;

		// A y on an exact multiple of 20 is the bottom edge of the row above, so y = 100 maps to
		// row 4, as does y = 95, while y = 101 maps to row 5.
		if (units[index].y % 20 == 0)
			units[index].cellY = units[index].y / 20 - 1;
		else
			units[index].cellY = units[index].y / 20;
	}
	
	/**
	 * Direction 0 is up, 1 down, 2 left, 3 right, the same order as the steps table in
	 * setTargetCells; other values do nothing. The cell is not recomputed, so callers need
	 * updateUnitCell afterwards.
	 */
	private void moveUnit(int index, int step, int direction) 
	{    
		switch (direction) 
		{
			case 0:
				units[index].y -= step;
				break;
			case 1:
				units[index].y += step;
				break;
			case 2:
				units[index].x -= step;
				break;
			case 3:
				units[index].x += step;
				break;
			default:
				break;
		}
		
	}
	
	private void advanceWait() {
		
		// Only state 1 does anything: it advances attackFlag one frame per call toward layer, and
		// blinkCount cycles 0, 1, 2, 0 on each advanced frame.
		switch (controlLock)
		{
			case 0:
				break;
			case 1:
				if (attackFlag < layer) 
				{
					attackFlag++;
					if (attackFlag > 0) 
					{
		            			if (blinkCount < 2) 
						{
		            				blinkCount++;
		            			} 
						else 
						{
		            				blinkCount = 0;
		            			}
		         		}	
					break;
				} 

				// Once the last frame is reached with no skill locked in, control goes back to
				// idle and nextState is raised.
				if (choiceLocked == 0) 
				{
					actionCode2 = 0;
					controlLock = 0;
					nextState = 1;
				}
		}	
	}
	
	private void updateBattle()
	{
		// Skill step counts for difficulty2 1: the row is the skill kind, (selectedIndex - 1) % 3,
		// and the column is the skill level minus 3, so levels 3 to 6 map to columns 0 to 3.
		int[][] stepTable = {{3, 4, 5, 6}, {4, 6, 8, 10}, {2, 3, 4, 5}};
		// Hit and effect flags are cleared every tick, so only what this tick sets takes effect.
		attackType = 0;
		defaultFx = 0;
		bonusFlag = 0;
		totalDamage = 0;
		damageFlag = 0;

  		for (int i = 0; i < spriteCount; i++) 
		{
  			units[i].targeted = 0;
  		}

  		// A nonzero lockFlag skips the state machine, but the slot, record and bubble housekeeping
  		// below still runs.
  		if (lockFlag == 0) 
		{
  			switch (controlLock)
			{
  				case 0:
  					if (ghostState == 0 && accumulated == 0 && active4 == 0) 
					{
  						nextState = 1;
  						choiceLocked = 0;
  						actionResult = 0;
  						actionCode2 = 0;
  						actorKind = 0;
  					}

  					break;
	  			case 1:
	  				if (choiceLocked == 0) {
	  					if (attackFlag == 0) 
					{
	  						actionCode2 = 1;
	  					} 
					else if (attackFlag > 0 && attackFlag < layer) 
					{
	  						bonusFlag = 1;
	  						attackType = 1;
	  						defaultFx = 2;	
	  						if (attackFlag == 1 || actionCode2 != 2) 
							{
	  							actionCode2 = 2;
	  						} 
						else 
						{
	  							actionCode2 = 3;
	  						}
	  					
							actorKind = actionCode2 - 1;
	  					} 
					else if (attackFlag == layer) 
					{
	  						// On the last frame a skill starts only if one is selected, both
	  						// difficulty fields match, enemyCards[0][0] is positive and the skill
	  						// level is above 2. It then locks the choice and begins a two-step
	  						// wind-up.
	  						if (selectedIndex > 0 && difficulty == difficulty2 && enemyCards[0][0] > 0) 
						{
	  							if (skillLevels[selectedIndex][0] > 2) 
							{
	  								choiceLocked = 1;
	  								moveActive = 0;
	  								animFrame2 = 0;
	  								maxSteps = 2;
	  								attackType = 0;
	  								defaultFx = 4;
	  								bonusTimer = 10;
	  							}
						else if(skillLevels[selectedIndex][0] < 3)
						{
	  								defaultFx = 2;
	  								if (actionCode2 == 2)
	  									actionCode2 = 4;
	  								else 
	  									actionCode2 = 5;
	  							}
	  						} 
						else 
						{
	  							// The plain attack ends on finisher pose 4 after pose 2, or 5
	  							// otherwise, and returns to idle.
	  							if (actionCode2 == 2) 
								{
	  								actionCode2 = 4;
	  							}
							else 
							{  
	  								actionCode2 = 5;
	  							}
	  						
							nextState = 1;
	  						controlLock = 0;
	  						choiceLocked = 0;
	  						actorKind = 0;
	  					}
  					}
  				}
  				if (choiceLocked == 1) {
  					if (moveActive == 0) 
				{
  						actionCode2 = 1;
  						
						// Wind-up: animFrame2 counts up to maxSteps, then the move phase begins
						// with animFrame2 reset.
						if (animFrame2 < maxSteps) 
						{
  							animFrame2++;
  						}
						else 
						{
  							moveActive = 1;
  							animFrame2 = 0;
  							
							if ((selectedIndex - 1) % 3 == 2) 
							{
  								actionCode2 = 4;
  							}
							else
  							{
  								actionCode2 = 3;
  							}

  							// Example: selectedIndex 5 at level 4 with difficulty2 1 gives kind 1,
  							// stepTable[1][1] = 6 steps, and setTargetCells(4). With difficulty2
  							// 0, every kind gets 3 steps.
  							if(difficulty2 == 0)
  							{
  								maxSteps = 3;
  								bonusFlag = 0;
  								actorKind = 0;
  	  							setTargetCells((selectedIndex - 1) % 3);
  							}
							else if(difficulty2 == 1) 
  							{
  								maxSteps = stepTable[(selectedIndex - 1) % 3][skillLevels[selectedIndex][0] - 3];
  								bonusFlag = 1;
  								actorKind = 2;
  								setTargetCells((selectedIndex - 1) % 3 + 3);
  							}
  							attackType = 0;
  							defaultFx = 3;
  						}
  					} 
				else if (moveActive == 1) 
				   {
  						lastTile = 0;

  						// The move phase runs maxSteps - 1 frames, after which everything resets
  						// to idle and the sound stops.
  						if (animFrame2 < maxSteps - 1) 
						{
  							animFrame2++;
  							attackType = 0;
  							defaultFx = 5;
  							
							if(difficulty2 == 0)
							{
  								// With difficulty2 0, only the first move frame deals a hit.
  								if (animFrame2 == 1) 
								{
  									bonusFlag = 1;
  									actorKind = 3;
  								} 
								else 
								{
  									bonusFlag = 0;
  								}	
  								
								actionCode2 = 4;
  							} 
							else if(difficulty2 == 1)
							{
  								if ((selectedIndex - 1) % 3 == 0) 
								{
  									defaultFx = 5;
  								} 
								else 
								{
  									defaultFx = 3;
  								}
  								bonusFlag = 1;
  								// With difficulty2 1, every move frame hits while the pose toggles
  								// between 2 and 3, giving actorKind 3 or 4.
  								if (actionCode2 == 2) 
								{
  									actionCode2 = 3;
  								}
								else 
								{
  									actionCode2 = 2;
  								}
  								actorKind = actionCode2 + 1;
  							}
  						} 
  						else 
  						{
  							actorKind = 0;
  							bonusFlag = 0;
  							nextState = 1;
  							controlLock = 0;
  							actionCode2 = 0;
  							choiceLocked = 0;
  							SoundPlayer.stopSound();
  						}
  					}
  				}

  				if (bonusFlag > 0) 
				{
  						GameScreen mainCanvas = this;
  						int i = 0;
  						int j = 0;
  						boolean anyHit = false;
  						// Row 0 holds the attacker's origin (targetX, targetY, gridX, gridY) and
  						// row 1 the unit under test. directions flags which of the four directions
  						// are checked.
  						int[][] linearMotions = new int[2][4];
  						int[] directions = new int[4];
  						int[][] directionOrder = {{0, 1, 2, 3}, {1, 0, 3, 2}, {2, 3, 1, 0}, {3, 2, 0, 1}};
  						int[][] spreadIndex = {{0, 0, 0, 0}, {0, 1, 0, 0}, {0, 2, 3, 0}, {0, 1, 2, 3}};
  						linearMotions[0][0] = mainCanvas.targetX;
  						linearMotions[0][1] = mainCanvas.targetY;
 	 					linearMotions[0][2] = mainCanvas.gridX;
  						linearMotions[0][3] = mainCanvas.gridY;
  						if (mainCanvas.choiceLocked == 0) 
						{
  							directions[mainCanvas.facing2] = 1;
  							mainCanvas.bonusRoll = 0;
  						} 
						else if (mainCanvas.choiceLocked == 1) 
						{
  							if (mainCanvas.moveActive == 1) 
							{ 
								if(mainCanvas.difficulty2 == 0)
								{
  									if ((mainCanvas.selectedIndex - 1) % 3 == 0) 
									{								
  										directions[mainCanvas.facing2] = 1;
  										// The stats2[9] and stats2[12] rolls are doubled, so 15
  										// becomes 30.
  										mainCanvas.baseRoll = mainCanvas.stats2[9] << 1;
  										mainCanvas.bonusRoll = mainCanvas.stats2[12] << 1;
  									} 
									else if ((mainCanvas.selectedIndex - 1) % 3 == 1) 
									{
  										int n = 0;

  										// n directions come from the skill level. directionOrder
  										// lists, per facing, the facing, its opposite, then the
  										// two sides, and spreadIndex row n-1 picks from that list.
  										// Example: facing 2 with n = 3 picks 2, 1, 0, which is
  										// left plus both vertical sides.
  										if (mainCanvas.selectedIndex < 4 && mainCanvas.skillLevels[mainCanvas.selectedIndex - 1][0] < 6)
  											n = mainCanvas.skillLevels[mainCanvas.selectedIndex - 1][0] - 2;
  										else
  											n = 4;
  										
										for (j = 0; j < n; j++) 
  										{
  											directions[directionOrder[mainCanvas.facing2][spreadIndex[n - 1][j]]] = 1;
  										}

  										// Integer scaling by 1.3: 15 becomes 19.
  										mainCanvas.baseRoll = mainCanvas.stats2[9] * 13 / 10;
  										mainCanvas.bonusRoll = mainCanvas.stats2[12] * 13 / 10;
  									} 
									else if ((mainCanvas.selectedIndex - 1) % 3 == 2) 
									{
  										directions[mainCanvas.facing2] = 1;
  										mainCanvas.baseRoll = mainCanvas.stats2[9] * 3;
  										mainCanvas.bonusRoll = mainCanvas.stats2[12] * 3;
  									}
  								}
								else if(mainCanvas.difficulty2 == 1)
		  						{
		  									if((mainCanvas.selectedIndex - 1) % 3 == 0)
			  								{
		  										directions[0] = 1;
		  										directions[1] = 1;
		  										directions[2] = 1;
		  										directions[3] = 1;
			  								}
		  									else
		  										directions[mainCanvas.facing2] = 1;
		  	
		  									if ((mainCanvas.selectedIndex - 1) % 3 == 0) 
											{
		  										// Scales are 2/3, 6/10 and 8/10 by kind, so a roll
		  										// of 15 becomes 10, 9 or 12.
		  										mainCanvas.baseRoll = (mainCanvas.stats2[9] << 1) / 3;
		  										mainCanvas.bonusRoll = (mainCanvas.stats2[12] << 1) / 3;
		  									} 
											else if ((mainCanvas.selectedIndex - 1) % 3 == 1) 
											{
		  										mainCanvas.baseRoll = (mainCanvas.stats2[9] * 6) / 10;										 
		  										mainCanvas.bonusRoll = (mainCanvas.stats2[12] * 6) / 10;
		  									} 
											else if ((mainCanvas.selectedIndex - 1) % 3 == 2) 
											{
		  										mainCanvas.baseRoll = (mainCanvas.stats2[9] << 3) / 10;										
		  										mainCanvas.bonusRoll = (mainCanvas.stats2[12] << 3) / 10;
		  									}
		  						}
  							}
  						}
  						for (j = 0; j < 4; j++) 
  						{										
  							// For kind 0 with difficulty2 0, hits come from the bonusSlots cells
  							// instead of reach: any live unit standing in an in-use slot cell with
  							// state below 9 is targeted.
  							if (mainCanvas.choiceLocked == 1 && mainCanvas.difficulty2 == 0 && (mainCanvas.selectedIndex - 1) % 3 == 0) 
  							{
  								i = 0;
  								if (mainCanvas.bonusSlots[j][5] == 1) 
								{
  									for (; i < mainCanvas.spriteCount; i++) 
									{
  										if (mainCanvas.units[i].alive == 1 && mainCanvas.bonusSlots[j][2] == mainCanvas.units[i].cellX && mainCanvas.bonusSlots[j][3] == mainCanvas.units[i].cellY && mainCanvas.units[i].state < 9) 
  										{
  											mainCanvas.units[i].targeted = 1;
  										}
  									}
  								}
  							} 
							else if (directions[j] > 0) 
							{
  								i = 0;
  								mainCanvas.hintMode = 1;
  								// bonusFlag3 is cleared before walkPath and becomes 1 once a live
  								// team 2 unit is met in index order. In-range units are marked
  								// only while it is 1.
  								mainCanvas.bonusFlag3 = 0;	
  								mainCanvas.walkPath(30, linearMotions[0], j, 90, 0);
  								for (; i < mainCanvas.spriteCount; i++) 
								{
  									if (mainCanvas.units[i].alive == 1) 
  									{
  										if (mainCanvas.units[i].team == 2) 
  										{
  											mainCanvas.bonusFlag3 = 1;
  										}
  										linearMotions[1][0] = mainCanvas.units[i].x;
  										linearMotions[1][1] = mainCanvas.units[i].y;
  										linearMotions[1][2] = mainCanvas.units[i].cellX;
  										linearMotions[1][3] = mainCanvas.units[i].cellY;
  										int[] originRow = linearMotions[0];
  										int[] targetRow = linearMotions[1];
  										int halfWidth = mainCanvas.units[i].halfWidth;
  										boolean inRange = false;
  										int direction = j;
  										int[] target = targetRow;
  										int[] origin = originRow;
  										int reach = 30;
  										GameScreen gameCanvas = mainCanvas;
										
										// Is the unit within reach of the origin in this direction?
										switch (direction) 
										{
  											// Up and down need the unit 0 to 30 pixels away
  											// vertically in that direction, and its span x ±
  											// halfWidth checked by rangesOverlap against the
  											// origin's x ± 10. Example: origin y 100 and unit y 80
  											// is 20 pixels, so it is in reach upward.
  											case 0:
  												if (origin[1] - target[1] >= 0 && origin[1] - target[1] <= reach && 
														GameScreen.rangesOverlap(target[0] - halfWidth, target[0] + halfWidth, origin[0] - 10, origin[0] + 10) == 1)
  												{
  													inRange = true;
  												}
  												break;
  											
											case 1:
  												if (target[1] - origin[1] >= 0 && target[1] - origin[1] <= reach && 
														GameScreen.rangesOverlap(target[0] - halfWidth, target[0] + halfWidth, origin[0] - 10, origin[0] + 10) == 1)
  												{
  													inRange = true;
  												}
  												break;
  										    
											// Left and right need the same cell row and a
											// horizontal distance of 0 to 30 pixels in that
											// direction.
											case 2:
  												if (origin[0] - target[0] >= 0 && origin[0] - target[0] <= reach && target[3] == origin[3]) 
  												{
  													inRange = true;
  												}
  												break;
  											
											case 3:
  												if (target[0] - origin[0] >= 0 && target[0] - origin[0] <= reach && target[3] == origin[3]) 
  												{
  													inRange = true;
  												}
  												break;
  										}
										
  										if (gameCanvas.bonusFlag3 == 1 && inRange == true) 
  										{
  											// Units with state 9 or above are never targeted.
  											if (mainCanvas.units[i].state < 9) 
  											{
  												mainCanvas.units[i].targeted = 1;
  												anyHit = true;
  											}
  										}
  									}
  								}
  								mainCanvas.hintMode = 0;	
  								mainCanvas.bonusFlag3 = 0;
	  						}
  						}
  						
  						// A plain attack that hits nothing queues a miss sound once, guarded by
  						// soundPending. Its id is 2 + difficulty * 2, so difficulty 1 gives 4.
  						if (mainCanvas.choiceLocked == 0 && anyHit == false) 
  						{
  							if (mainCanvas.soundPending == 0) 
  							{
  								mainCanvas.soundPending = 1;
  								mainCanvas.soundId = 2 + (mainCanvas.difficulty << 1);
  							}
  						} 
  						else if (mainCanvas.choiceLocked == 1) 
						{
							// The first hit tick of a skill plays sound 3 on a hit, or sound 11 on
							// a miss for selectedIndex 2. unitSprite becomes 2 on a hit and 1 on a
							// miss, and animTimer is set to 3.
							if (mainCanvas.frameTick == 0) 
							{
  								mainCanvas.frameTick = 1;
  								mainCanvas.animTimer = 3;
  								
								if (anyHit == false) 
								{
  									switch (mainCanvas.selectedIndex) 
									{
  										case 2:
  											mainCanvas.sound.playSound(11, true);
  											break;
  										default:
  											break;
  									}
  						
									mainCanvas.unitSprite = 1;
  								} 
								else 
								{
  									mainCanvas.sound.playSound(3, true);
  									mainCanvas.unitSprite = 2;
  								}
  							} 
							else if (anyHit == false && mainCanvas.unitSprite == 2) 
							{
  								mainCanvas.unitSprite = 1;
  							} 
							else if (anyHit == true && mainCanvas.unitSprite == 1) 
							{
  								mainCanvas.sound.playSound(3, true);
  								mainCanvas.unitSprite = 2;
  							} 
							else if (mainCanvas.animFrame2 == mainCanvas.maxSteps - 1) 
  							{
  								if (anyHit == false) 
  								{
  									mainCanvas.soundPending = 1;
  									mainCanvas.soundId = 2 + (mainCanvas.difficulty << 1);
  								} 
  								else 
  								{
  									mainCanvas.soundPending = 1;
  									mainCanvas.soundId = 3;
  								}
  							}
  						}
  				}
  				break;
						
  				case 2:
  					controlLock = 3;
  					break;
  			}
  		}

		// With no skill locked in, the target slots are wiped so stale cells never count as hits.
		if (choiceLocked == 0)
  		{
  			for (int i = 0; i < 4; i++) 
  			{
  				for (int k = 0; k < 6; k++) 
  				{
  					bonusSlots[i][k] = 0;
  				}
  			}
  		}

  		for (int i = 0; i < 2; i++) 
  		{
  			// Each active record lasts two ticks: the counter goes 0 to 1, then the flag clears.
  			if (choiceRecord[i][1] == 1) 
  			{
  				if (choiceRecord[i][0] < 1) 
  				{
  					choiceRecord[i][0]++;
  				} 
  				else 
  				{
  					choiceRecord[i][1] = 0;
  				}
  			}
  		}

  		// Shift the five-row queue up by one; after the last copy, row 4 is zeroed.
  		for (int i = 0; i < 4; i++)
  		{
  			bubbles[i][0] = bubbles[i + 1][0];
  			bubbles[i][1] = bubbles[i + 1][1];
  			bubbles[i][2] = bubbles[i + 1][2];
  			bubbles[i][3] = bubbles[i + 1][3];
  			
			if (i == 3)
			{
  				bubbles[4][0] = 0;
  				bubbles[4][1] = 0;
  				bubbles[4][2] = 0;
  				bubbles[4][3] = 0;
  			}
  		}
	}

	// Fills bonusSlots with the cells (pixel and grid) the skill of the given mode reaches
   	private void setTargetCells(int mode)
   	{
   		// Working copies used only by mode 0, which walks outward from the attacker one cell per
   		// slot.
   		int curTargetX = targetX;
		int curTargetY = targetY;
		int curGridX = gridX;
		int curGridY = gridY;

		// Cell deltas per direction, in the same order moveUnit uses. offsets only lifts the pixel
		// y by 5 when facing up, in mode 2.
		int[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
		int[][] offsets = {{0, 0}, {0, -5}, {0, 0}, {0, 0}};
		int[][] directionOrder = {{0, 1, 2, 3}, {1, 0, 3, 2}, {2, 3, 1, 0}, {3, 2, 0, 1}};
		int[][] spreadIndex = {{0, 0, 0, 0}, {0, 1, 0, 0}, {0, 2, 3, 0}, {0, 1, 2, 3}};
   		
   		switch(mode)
   		{
   			case 0:
   			case 1:
   			case 2:
   				int n = 0;
   				// Skill levels 3, 4 and 5 give 1, 2 and 3 slots, and anything else gives 4. Levels
   				// are at least 3 here, so n stays 1 to 4 and spreadIndex[n - 1] stays in bounds.
   				if(selectedIndex < 4 && skillLevels[selectedIndex][0] < 6)
   					n = skillLevels[selectedIndex][0] - 2;
   				else
   					n = 4;
   				
   				for(int k = 0; k < n; k++)
   				{
					if(mode == 0)
					{
						int facing = facing2;

						// A slot moves one cell further along facing only while evaluateMove
						// returns 1.
						if (evaluateMove(curGridX, curGridY, curTargetX, curTargetY, facing, 20, 90, 0) == 1) 
						{
	    					bonusSlots[k][0] = curTargetX += (20 * (steps[facing][0]));
							bonusSlots[k][1] = curTargetY += (20 * (steps[facing][1]));
	    					bonusSlots[k][2] = curGridX += (steps[facing][0]);
							bonusSlots[k][3] = curGridY += (steps[facing][1]);
						}
					}
					else if(mode == 1)
	    			{
	    				// Picks the same neighbouring cells as the spread hit test in
	    				// updateBattle.
	    				int m = directionOrder[facing2][spreadIndex[n - 1][k]];
	    				
		    			bonusSlots[k][0] = targetX + (20 * (steps[m][0]));
						bonusSlots[k][1] = targetY + (20 * (steps[m][1]));
	    				bonusSlots[k][2] = gridX + (steps[m][0]);
						bonusSlots[k][3] = gridY + (steps[m][1]);
    				}
    				else
    				{
    					// Every slot gets the single cell in front of the attacker.
    					bonusSlots[k][0] = targetX + (20 * (steps[facing2][0]));
						bonusSlots[k][1] = targetY + (20 * (steps[facing2][1])) + (offsets[facing2][1]);
						bonusSlots[k][2] = gridX + (steps[facing2][0]);
						bonusSlots[k][3] = gridY + (steps[facing2][1]);
    				}
	    			
					bonusSlots[k][4] = 0;
					bonusSlots[k][5] = 1;
   				}
				break;
   				
		   case 3:
				int k;
				// All four neighbours in order: up, down, left, right.
				for(k = 0; k < 4; k++)
				{
					bonusSlots[k][0] = targetX + (20 * (steps[k][0]));
					bonusSlots[k][1] = targetY + (20 * (steps[k][1]));
					bonusSlots[k][2] = gridX + (steps[k][0]);
					bonusSlots[k][3] = gridY + (steps[k][1]);
					bonusSlots[k][4] = 0;
					bonusSlots[k][5] = 1;
   				}
   			break;
   		}
   	}

	private int stepSkillPhase()
	{
		boolean completed = false;
		
		// Only rounds 0 and 3 advance; any other round always returns 0. phase is not reset here,
		// so the caller must clear it before a new run.
		if (bonusRound == 0 || bonusRound == 3) 
		{
			switch (phase)
			{
				case 0:
					
					actionCode2 = 2;
					bonusFlag = 1;
					attackType = 0;
					phase++;
					
					break;
			    case 1:
					
					actionCode2 = 4;
					bonusFlag = 0;
					attackType = 2;
					phase++; 
					
					break;
			    case 2:
					
					attackType = 0;
					flagFp = 0;
					actionCode2 = 0;
					nextState = 1;
					completed = true;

					if (bonusRound == 0) 
					{
						altFrame = 1;
						bossX = frameTick2;
						// Example: itemCounts[0] = 3 gives an enemyWait of 50, and the target
						// pixel is rebuilt from the grid cell using the same centre and
						// bottom-edge mapping.
						enemyWait = 30 + (itemCounts[0] - 1) * 10;
						
						if (blinkFlag == 1) 
						{
							effectType2 = 10;
						} 
						else 
						{
							effectType2 = 20;
						}
						
						targetX = gridX * 20 + 10;
						targetY = (gridY + 1) * 20;
					}
					else if(bonusRound == 3)
					{
						
						bossStartTime[0] = frameTick2;
						blocked = 1; 
						// Example: itemCounts[3] = 2 gives a duration of 50.
						bossTable[0][2] = 30 + (itemCounts[3] - 1) * 20;
						bossTable[0][3] = 1;
					}
					
		            // Each completed run adds 4 until the value reaches 40. A call at 40 pins it
		            // there and sets state 2, so 36 goes to 40 while still in state 1.
		            if (bonusData[3] == 1 && bonusData[2] == 1 && bonusData[0] == bonusRound + 1) 
					{
		            	if (bonusData[1] < 40) 
						{
							bonusData[1] += 4;
		            	}
						else 
						{
							bonusData[1] = 40;
							bonusData[3] = 2;
		            	}
		        	}
					else if (bonusData[3] == 3 && bonusData[2] == 1)
					{
						if (bonusRound == 2)
						{
							enemyWait += enemyWait * (bonusData[1] / 2) / 100;
						}
						else 
						{
							bossTable[0][2] += (bossTable[0][2] * (bonusData[1] / 2)) / 100;
						}	
					}

					break;
			    default:
					break;
			}
		}
		return completed ? 1 : 0;
    }

	// Loads the skill images, then swings hitIndex for 20 ticks; returns 1 when done
	private int stepLoadSkill() {
	    int phaseResult = 0;
	    int skillTX = 0;

	    switch (phase) {
	        case 0:
	        	
		        try
		        {
					effectImages = new Image[2];
					// File numbers depend on facing2: facing 3 loads 37.png and 41.png. If loading
					// fails, the array keeps null slots.
					effectImages[0] = Image.createImage("/skill/" + (36 + facing2 / 2) + ".png");
					effectImages[1] = Image.createImage("/skill/" + (38 + facing2) + ".png");
		        }
		        catch(Exception ex)
		        {}
	        	
	            hitIndex      = 2;
	            actionCode2   = 1;
	            attackType    = 0;
	            defaultFx     = 0;
	            bonusFlag     = 0;
	            phase++;
	            break;

	        case 1:
	            // Base swing offset: itemCounts[1] = 2 gives 10.
	            hitIndex       = (itemCounts[1] << 2) + 2;
	            skillStartTick = frameTick2;
	            phase++;
	            break;

	        case 2:
	            skillTX = frameTick2 - skillStartTick;
	            if (skillTX < 0) skillTX += 9999;

	            defaultFx = 0;

	            // The offset alternates +2 and -2 with tick parity, so it oscillates around its
	            // base while bonusFlag reports the side as 1 or 2.
	            if (frameTick2 % 2 == 0) {
	                hitIndex += 2;
	                bonusFlag = 1;
	            } else {
	                hitIndex -= 2;
	                bonusFlag = 2;
	            }

	            // Finishes exactly 20 ticks after case 1, clears the pose and flags, and grows
	            // bonusData as stepSkillPhase does.
	            if (skillTX == 20) {
	                defaultFx   = 3;
	                bonusFlag   = 0;
	                flagFp      = 0;
	                idle        = 0;
	                actionCode2 = 0;
	                nextState   = 1;
	                phaseResult = 1;

	                if (bonusData[3] == 1
	                        && bonusData[2] == 1
	                        && bonusData[0] == bonusRound + 1) {
	                    if (bonusData[1] < 40) {
	                        bonusData[1] += 4;
	                    } else {
	                        bonusData[1] = 40;
	                        bonusData[3] = 2;
	                    }
	                }
	                
	                // The skill images are released once the animation ends.
	                effectImages = null;
	            }
	            break;

	        default:
	            break;
	    }
	    return phaseResult;
	}

}
