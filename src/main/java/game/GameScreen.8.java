/*
 * Loads per-map records from bundled data files and resolves one frame of combat between the side
 * described by stats2 and targetX/targetY (called the player here) and the units array. loadMap
 * picks a resource file from the level, reads the map's index entry, seeks to its record and
 * unpacks the bytes into shared fields such as mapHeader, counts and enemyStats, then splits the
 * record's UTF-8 text into labels. updateBattle2 runs once per frame: it rolls the player's hits
 * and each unit's counterattacks, applies the damage, then moves the player. Deferred hits,
 * knockback phases and timers are carried between frames in fields such as controlMode,
 * pendingDamage, controlLock and resultKind.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

final class GameScreen extends ScreenPainter implements Runnable
{

    private main midlet;
    private Thread thread;
    public SoundPlayer sound;
    private int viewWidth;
    private int viewHeight;
    private String message;
    private byte menuState;
    private int menuIndex;
    private boolean paused;
    private byte keyState;
    private boolean running;
    private boolean loaded;
    private int loadProgress;
    private boolean soundEnabled;
    private byte gameMode;
    private boolean vibrationEnabled;
    private Image backdrop;
    private Image[] iconImages;
    private Image[] tileImages;
    private Image[] attackFrames;
    private Image[] unitImages;
    private Image[] effectImages;
    private Image[] hintImages;
    private Image[] bossImages;
    private int[] scoreTable;
    private int scrollX;
    /**
     * Sound chosen during the frame; it is set only together with soundPending.
     */
    private int soundId;
    /**
     * Set to 1 when soundId holds a sound to play; a miss queues its sound only while this is
     * still 0.
     */
    private int soundPending;
    private int scrollY;
    private int cameraX;
    private int cameraY;
    private int keyCode;
    private int keyRepeat;
    /**
     * Frame counter used for timing and parity; updateBattle2 treats a negative difference from
     * comboStart as a wrap and adds 9999.
     */
    private int frameTick2;
    private int[][] spriteTable;
    private int mapWidth;
    private int mapHeight;
    private int viewX;
    private int viewY;
    private int aimed;
    private int ghostState;
    private int fadeStep;
    /**
     * Count returned by splitOptions for the current record's text.
     */
    private int battleCount;
    private int shopIndex;
    /**
     * Twelve-slot map descriptor: 0 holds the map index, 1 the level, 2 and 3 two 16-bit values, 6
     * a mode value and 8 to 11 an optional copy of mapSeed. All twelve slots are cleared only on a
     * phase-0 load.
     */
    private int[] mapHeader;
    private String lastText;
    private int mapOffsetX;
    private int coinCount;
    /**
     * Raw 16-bit value read at offset 10 of the record; phase-0 loads may copy it into
     * mapHeader[8..11].
     */
    private int mapSeed;
    /**
     * Twelve (level 11) or sixteen (level 12) values unpacked from the record, each byte shifted
     * up by 126 or 127.
     */
    private int[] enemyStats;
    private int mapFlag;
    /**
     * Small values from the record's first bytes: four on level 11, three on level 12.
     */
    private int[] counts;
    private int mapValue;
    private int mapType;
    private int fadeLevel;
    /**
     * Number of leading entries of units that updateBattle2 processes each frame.
     */
    private int unitCount;
    private Unit[] units;
    private int screenId;
    private int actionDelay;
    private int nextState;
    /**
     * First entry becomes lastText after a load, so splitting must leave at least one entry.
     */
    private String[] itemLabels;
    private int difficulty;
    int difficulty2;
    private int targetX;
    private int targetY;
    private int tileX;
    private int tileY;
    /**
     * Player numbers read by updateBattle2: index 2 is reduced by damage and capped by maxHp,
     * index 3 is capped by maxMp. Indexes 13 and 16 pack an element code times 10000 plus a value.
     */
    private int[] stats2;
    private int maxHp;
    private int maxMp;
    private int[][] enemyCards;
    private int selectedIndex;
    private int[][] skillLevels;
    private int[][] attributes;
    private int facing;
    private int lastFacing;
    private int pushDistance;
    /**
     * Player phase: 1 allows a lunge, 2 reruns damage resolution, 3 sets up a knockback and 4
     * plays it out. At 3 or above, counters do not add damage directly.
     */
    private int controlLock;
    private int layer;
    private int attackFlag;
    private int actionCode2;
    private int choiceLocked;
    private int actorKind;
    /**
     * Base damage value taken from stats2[9] on a rolled hit; an unrolled hit reuses the last
     * value.
     */
    private int baseRoll;
    /**
     * Extra damage from the card, rolled between stats2[13] % 10000 and stats2[12]; 0 without a
     * card.
     */
    private int bonusRoll;
    /**
     * 1 means a counter was held back this frame and its damage is applied at the start of the
     * next frame.
     */
    private int controlMode;
    /**
     * Counter damage waiting for the next frame; cleared at the top of every frame after use.
     */
    private int pendingDamage;
    /**
     * Copy of lastSide saved when a counter is deferred and restored when it is applied.
     */
    private int lastDir;
    private int actionResult;
    /**
     * One tenth of knockbackDistance; spreadFactors multiply it over six frames.
     */
    private int knockbackUnit;
    /**
     * Direction of the latest hit on the player, using the same codes 0 to 3 as the move switch.
     */
    private int lastSide;
    /**
     * Free distance found by freeDistance for a resultKind 2 or 3 knockback.
     */
    private int knockbackDistance;
    /**
     * How the player reacts to a counter: 0 is the timed bonus hit, 1 a plain hit, 2 a single
     * push, 3 a six-frame push and 5 a six-frame hover with no movement.
     */
    private int resultKind;
    /**
     * Step of the six-frame knockback or hover sequence; reaching 6 ends it.
     */
    private int spreadIndex;
    private int hoverOffset;
    /**
     * Five-slot list of damage numbers shown over the player; row 4 is the newest, and column 0
     * holds kind plus one, so 3 marks a critical.
     */
    private int[][] bubbles;
    /**
     * Damage added up for the player; it is subtracted from stats2[2] when damage resolution runs.
     */
    private int totalDamage;
    private int damageFlag;
    private int comboFlag;
    /**
     * Alternates between 0 and 1 on each resolved hit and selects the choiceRecord row.
     */
    private int fadeTimer;
    /**
     * Two rows that take turns recording hits on the player; which row is used depends on
     * fadeTimer.
     */
    private int[][] choiceRecord;
    private int blinkCount;
    private int effectTimer;
    private int attackType;
    private int defaultFx;
    private int bonusTimer;
    private int active4;
    /**
     * Set to 1 by the first unit special; after that, comboBonus damage repeats every comboLimit
     * ticks while ghostState is 0.
     */
    private int turnCycle;
    private int comboLimit;
    private int comboBonus;
    private int comboStart;
    private int comboEnd;
    private int comboUnit;
    private int lastUnit;
    private int animTick;
    private int hitFlash;
    /**
     * Kept open only during loadMap; closeStreams runs right after the record bytes are read.
     */
    private InputStream resourceStream;
    private DataInputStream dataStream;


    /**
     * Reads record number map from a file chosen by level, then fills fields according to level
     * and phase. Levels 7 to 9, 11 and 12 each have their own fixed layout. Other levels use a
     * shared layout, and phase decides how much of it is applied: 0 reloads the whole descriptor,
     * 1 refreshes part of it, and any other value only reloads the text.
     */
    private void loadMap(int level, int map, int phase) {
        byte[] names = null;
        final int[] newOffset = new int[2];
        final String dataPath = "/MT";

        // Levels 0 to 10 map to file numbers 11 to 21, and levels from 11 up map to 24 and higher.
        // For example, level 3 opens "/MT14.dat" and level 11 opens "/MT24.dat".
        final int offset;
        if (level < 11) {
            offset = level + 11;
        } else {
            offset = level + 13;
        }

        // An IOException ends the load without a report, keeping only the fields assigned before
        // the failure.
        try {
            final String filename = dataPath + offset + ".dat";
            resourceStream = this.getClass().getResourceAsStream(filename);
            dataStream = new DataInputStream(resourceStream);
            // the file starts with an 8-byte index entry per record: length and offset
            dataStream.skip(map << 3);

            // The first int of the entry is the record length and the second is the record's
            // offset from the start of the file.
            final byte[] dataHeader = new byte[8];
            dataStream.read(dataHeader, 0, 8);
            newOffset[0] = bytesToInt(dataHeader, 0);
            newOffset[1] = bytesToInt(dataHeader, 4);

            final byte[] record = new byte[newOffset[0]];
            // Reading the entry leaves the stream at (map + 1) * 8, so this skip lands on the
            // record. For example, with map 2 and offset 100, the stream is at 24 and skips 76.
            dataStream.skip(newOffset[1] - ((map + 1) << 3));
            dataStream.read(record, 0, newOffset[0]);
            closeStreams();

            // Levels 7, 8 and 9 store only a text block, prefixed by its length at byte 0; only
            // mapHeader[7] is updated.
            if (level >= 7 && level != 10) {
                if (level < 11) {
                    mapHeader[7] = map;
                    names = new byte[bytesToInt(record, 0)];
                    System.arraycopy(record, 4, names, 0, names.length - 1);
                } else if (level == 11) {
                    // Adding 127 to a signed byte maps the stored range -127..128 to 0..255.
                    mapType = record[0] + 127;
                    for (int i = 0; i < 4; i++) {
                        counts[i] = record[i + 1] + 127;
                    }
                    mapFlag = record[5] + 127;
                    mapValue = bytesToInt(record, 6);
                    mapOffsetX = bytesToInt(record, 22);
                    // (i + 3) % 3 is just i % 3, so entries 0, 3, 6 and 9 get 126 added and the
                    // rest get 127.
                    for (int i = 0; i < 12; i++) {
                        if ((i + 3) % 3 == 0) {
                            enemyStats[i] = record[i + 10] + 126;
                        } else {
                            enemyStats[i] = record[i + 10] + 127;
                        }
                    }

                    names = new byte[bytesToInt(record, 26)];
                    System.arraycopy(record, 30, names, 0, names.length - 1);
                } else if (level == 12) {
                    counts[0] = record[0] + 127;
                    counts[1] = record[1] + 126;
                    counts[2] = record[2] + 127;
                    mapValue = bytesToInt(record, 3);
                    mapFlag = record[7] + 127;

                    // Here (i + 3) % 4 == 0 selects entries 1, 5, 9 and 13 for the 126 offset.
                    for (int i = 0; i < 16; i++) {
                        if ((i + 3) % 4 == 0) {
                            enemyStats[i] = record[i + 8] + 126;
                        } else {
                            enemyStats[i] = record[i + 8] + 127;
                        }
                    }

                    mapOffsetX = bytesToInt(record, 24);

                    names = new byte[bytesToInt(record, 28)];
                    System.arraycopy(record, 32, names, 0, names.length - 1);
                }
            } else {
                if (phase == 0) {
                    // Phase 0 clears the whole descriptor first, so slots 8 to 11 hold mapSeed
                    // only when this record sets them.
                    for (int i = 0; i < 12; i++) {
                        mapHeader[i] = 0;
                    }
                    mapHeader[2] = bytesToShort(record, 0);
                    mapHeader[3] = bytesToShort(record, 2);
                    mapOffsetX = bytesToInt(record, 4);
                    // mapHeader[5] holds byte 9 only long enough to choose the slot and the mode,
                    // and is zeroed afterwards.
                    mapHeader[5] = record[9] + 127;
                    coinCount = record[8] + 127;
                    mapHeader[6] = bytesToShort(record, 10);
                    mapSeed = mapHeader[6];
                    mapHeader[7] = record[12] + 127;
                    // A nonzero byte 9 gives mode 7 and, if it is 1 to 4, stores mapSeed in slot 8
                    // to 11. For example, byte -125 gives 2, so mapHeader[9] gets mapSeed. Zero
                    // gives mode 5, and level 4 with both 16-bit values 0 gives mode 0.
                    if (mapHeader[5] != 0) {
                        if (mapHeader[5] > 0 && mapHeader[5] < 5) {
                            mapHeader[mapHeader[5] + 7] = mapSeed;
                        }
                        mapHeader[6] = 7;
                    } else {
                        mapHeader[6] = 5;
                    }
                    if (level == 4 && mapHeader[2] == 0 && mapHeader[3] == 0) {
                        mapHeader[6] = 0;
                    }
                    mapHeader[5] = 0;
                } else if (phase == 1) {
                    // Phase 1 reads the same offsets as phase 0 but leaves mapHeader[2], [3], [5]
                    // and [6] as they were.
                    mapOffsetX = bytesToInt(record, 4);
                    coinCount = record[8] + 127;
                    mapSeed = bytesToShort(record, 10);
                    mapHeader[7] = record[12] + 127;
                }
                names = new byte[bytesToInt(record, 13)];
                System.arraycopy(record, 17, names, 0, names.length - 1);
            }

            // Map and level are recorded for every layout, after the level-specific fields.
            mapHeader[0] = map;
            mapHeader[1] = level;

            if (level > 10) {
                updateAvailability();
            }

            // The text is decoded as UTF-8; lastText is read only after splitOptions has run.
            battleCount = splitOptions(new String(names, "UTF-8"));
            lastText = itemLabels[0];
        } catch (final IOException e) {
        }
    }

    /**
     * Keeps a percentage between 20 and 85, so hit and counter chances never fall outside that
     * band. For example, 116 becomes 85 and 5 becomes 20.
     */
    private static int clampPercent(int value) {
        if (value > 85) {
            value = 85;
        } else if (value < 20) {
            value = 20;
        }
        return value;
    }

    /**
     * Resolves one frame of combat. It first applies any deferred counter or timed bonus. It then
     * loops over the units: it rolls the player's hit and the unit's counter, applies unit damage,
     * popups and knockback, and calls updateActor. Finally it walks the player's controlLock
     * phases, subtracts totalDamage, posts a bubble and moves the player if a move was chosen.
     */
    private void updateBattle2() {
        int moveFlag = 0, moveDir = 0, moveDist = 0;
        final int[] bounds = new int[4];
        int playerDamage = 0;
        int damage2 = 0;
        int incomingHit = 0;

        // The factors add up to 10, so six frames of knockbackUnit times factor cover about
        // knockbackDistance. For 60 the steps are 18, 12, 12, 6, 6 and 6.
        final int[] spreadFactors = {3, 2, 2, 1, 1, 1};
        // hoverOffset takes these values frame by frame during a resultKind 3 or 5 sequence.
        final int[] hoverSteps = {20, 0, 5, 0, 3, 0};

        // a counter hit deferred from the previous frame is applied now
        if (controlMode == 1) {
            // controlLock 2 sends the frame into damage resolution, and lastSide gets back the
            // direction saved when the hit was deferred.
            controlLock = 2;
            totalDamage += pendingDamage;
            lastSide = lastDir;
            controlMode = 0;
            damageFlag = 1;
            incomingHit = 1;
        }
        // Cleared each frame so that only a counter deferred during this frame carries over.
        pendingDamage = 0;

        comboFlag = 0;
        // Once a special has started the timer, every comboLimit ticks adds comboBonus as a plain
        // hit. For example, with comboStart 9990 and frameTick2 5, elapsed is -9985 + 9999 = 14.
        if (turnCycle == 1 && ghostState == 0) {
            int elapsed;
            if ((elapsed = frameTick2 - comboStart) < 0) {
                elapsed += 9999;
            }

            if (elapsed >= comboLimit) {
                controlLock = 2;
                totalDamage += comboBonus;
                resultKind = 0;
                damageFlag = 1;
                comboStart = frameTick2;
                comboFlag = 1;
                incomingHit = 1;
            }
        }

        for (int unitIndex = 0; unitIndex < unitCount; ++unitIndex) {
            int hitType = 0;
            int counterType = 0;
            boolean hasDamage = false;
            if (units[unitIndex].activeFlag == 1) {
                if (units[unitIndex].targeted > 0) {
                    // A nonzero choiceLocked makes the hit land without a roll, and baseRoll and
                    // bonusRoll keep their last rolled values.
                    if (choiceLocked == 0) {
                        // Hit chance is 100 plus stats2[5], raised 5% per point of
                        // attributes[1][1] and attributes[4][1], plus stats2[15] % 10000, minus
                        // the unit's agility. For example, 40 with attribute 2 and agility 70
                        // gives 100 + 44 - 70 = 74.
                        final int damage = clampPercent(100 + (stats2[5]
                                + stats2[5] * attributes[1][1] * 5 / 100
                                + stats2[5] * attributes[4][1] * 5 / 100
                                + stats2[15] % 10000 - units[unitIndex].agility));
                        final int roll;
                        if ((roll = randomInt(0, 100)) <= damage) {
                            // A roll of at most 20% of the chance plus 5 per attributes[5][1] is
                            // critical. With selectedIndex 3, the band also grows by (5 + 5 *
                            // skill)% of the chance; for a chance of 74, attribute 1 and skill 2,
                            // that is 19 + 11 = 30.
                            if (roll <= damage * 20 / 100 + attributes[5][1] * 5) {
                                hitType = 2;
                            } else if (selectedIndex == 3 &&
                                    roll <= damage * 20 / 100 + attributes[5][1] * 5
                                            + damage * (5 + skillLevels[3][0] * 5) / 100) {
                                hitType = 2;
                            } else {
                                hitType = 1;
                            }
                            if (enemyCards[0][0] > 0) {
                                final int spread = stats2[12] - stats2[13] % 10000;
                                bonusRoll = stats2[13] % 10000 + randomInt(0, spread);
                            } else {
                                bonusRoll = 0;
                            }
                            baseRoll = stats2[9];
                        } else {
                            hitType = 0;
                        }
                    } else {
                        hitType = 1;
                    }

                    // The element sits in stats2[13] / 10000: 0 becomes element 3 and n becomes n
                    // - 1, so 20015 gives element 1 with value 15.
                    if (enemyCards[0][0] > 0) {
                        int element;
                        if ((element = stats2[13] / 10000) == 0) {
                            element = 3;
                        } else {
                            element--;
                        }

                        damage2 = adjustDamage(0, element, units[unitIndex].element, bonusRoll);
                    }
                    int element;
                    // selectedIndex 0 uses element 3; higher indexes cycle through 0, 1 and 2, so
                    // 4 gives 0.
                    if (selectedIndex == 0) {
                        element = 3;
                    } else {
                        element = (selectedIndex - 1) % 3;
                    }

                    playerDamage = adjustDamage(0, element, units[unitIndex].element, baseRoll);
                    playerDamage += damage2;
                }
                if (units[unitIndex].attackMode > 0) {
                    // Counter chance is 100 plus the unit's agility, minus the player's hit value
                    // used above, minus 5 per attributes[6][1]. For example, 100 + 70 - 44 - 10
                    // gives 116, which is clamped to 85.
                    int damage = 100 + (units[unitIndex].agility
                            - (stats2[5]
                            + stats2[5] * attributes[1][1] * 5 / 100
                            + stats2[5] * attributes[4][1] * 5 / 100
                            + stats2[15] % 10000)
                            - attributes[6][1] * 5);
                    if (selectedIndex == 3) {
                        damage += damage * (5 + skillLevels[3][0] * 5) / 100;
                    }
                    damage = clampPercent(damage);
                    final int roll;
                    if ((roll = randomInt(0, 100)) <= damage) {
                        // A counter roll within 20% of the chance doubles the damage later on.
                        if (roll <= damage * 20 / 100) {
                            counterType = 2;
                        } else {
                            counterType = 1;
                        }
                    } else {
                        counterType = 0;
                    }
                    if (counterType > 0) {
                        incomingHit = counterType;
                        // attackPower is zeroed as soon as it is read, so a charged attack lands
                        // only once; a weakened unit deals half.
                        damage = units[unitIndex].attackPower;
                        units[unitIndex].attackPower = 0;
                        if (units[unitIndex].weakened == 1) {
                            damage = damage / 2;
                        }
                        int armor;
                        // Armor uses the same element packing, from stats2[16]; without a card in
                        // enemyCards[1] it is 0.
                        if (enemyCards[1][0] > 0) {
                            int armorElement;
                            if ((armorElement = stats2[16] / 10000) == 0) {
                                armorElement = 3;
                            } else {
                                armorElement--;
                            }

                            armor = adjustDamage(1, armorElement, units[unitIndex].element, stats2[16] % 10000);
                        } else {
                            armor = 0;
                        }

                        int element;
                        if (selectedIndex == 0) {
                            element = 3;
                        } else {
                            element = (selectedIndex - 1) % 3;
                        }

                        // Element armor and stats2[10] are subtracted before a critical doubles
                        // the result, and anything at or below 0 still deals 1.
                        damage = damage - (armor + adjustDamage(1, element, units[unitIndex].element, stats2[10]));

                        if (counterType == 2) {
                            damage = damage << 1;
                        }

                        if (damage <= 0) {
                            damage = 1;
                        }

                        if (units[unitIndex].targeted > 0 && hitType > 0 &&
                                totalDamage == 0) {
                            // both sides hit at once: the player's damage is applied next frame
                            controlMode = 1;
                            // Deferred damage is applied at the top of the next frame through
                            // controlMode; resultKind depends on whether strength is at most 10.
                            pendingDamage += damage;
                            lastDir = lastSide;
                            if (units[unitIndex].strength <= 10) {
                                resultKind = 1;
                            } else {
                                resultKind = 2;
                            }
                        } else if (controlLock < 3) {
                            controlMode = 0;
                            damageFlag = 1;
                            lastFacing = facing = swapPairIndex(lastSide);
                            totalDamage += damage + pendingDamage;

                            // Attack mode 1 chooses the reaction from the roll and from strength
                            // against 20: a plain counter gives 1 or 2 and a critical gives 2 or
                            // 3. Every other mode uses 5, a hover with no movement.
                            if (units[unitIndex].attackMode == 1) {
                                if (counterType == 1) {
                                    if (units[unitIndex].strength <= 20) {
                                        resultKind = 1;
                                    } else {
                                        resultKind = 2;
                                    }
                                } else {
                                    if (units[unitIndex].strength <= 20) {
                                        resultKind = 2;
                                    } else {
                                        resultKind = 3;
                                    }
                                }
                            } else {
                                resultKind = 5;
                            }
                        }

                        // A unit's special fires only once because specialIndex is set to -1. Only
                        // the first special starts the timed bonus; later ones refresh comboEnd
                        // and comboUnit.
                        if (units[unitIndex].specialIndex > -1) {
                            if (turnCycle == 0) {
                                comboStart = frameTick2;
                                comboLimit = units[unitIndex].specialDuration;
                                comboBonus = units[unitIndex].specialBonus;
                                turnCycle = 1;
                            }
                            units[unitIndex].specialUsed = 1;
                            comboEnd = frameTick2;
                            comboUnit = units[unitIndex].specialEffect;
                            pushDistance = 5;
                            units[unitIndex].specialIndex = -1;
                        }

                    } else {
                        totalDamage = totalDamage;
                        // A missed counter still sets damageFlag, so the resolution block runs and
                        // posts a bubble for whatever totalDamage holds.
                        damageFlag = 1;
                    }

                }
                if (units[unitIndex].targeted > 0) {
                    if (hitType > 0) {

                        animTick = frameTick2;
                        hitFlash = 1;
                        lastUnit = unitIndex;

                        // A critical doubles before the unit's defense is subtracted. Unless
                        // difficulty equals difficulty2 and a card is held, the result is capped
                        // at 20; for example, 30 doubled minus 15 gives 45, which becomes 20.
                        if (hitType == 2) {
                            playerDamage = playerDamage << 1;
                        }
                        int damage = playerDamage - units[unitIndex].defense;
                        if ((difficulty != difficulty2 || enemyCards[0][0] == 0) &&
                                damage > 20) {
                            damage = 20;
                        }
                        if (damage <= 0) {
                            damage = 1;
                        }
                        // A unit that is also countering stores the damage in counterDamage and
                        // plays the hit afterwards. Otherwise it starts hit animation 3 at once,
                        // and units with weightClass below 2 turn toward the player.
                        if (units[unitIndex].attackMode > 0 && counterType > 0) {
                            units[unitIndex].nextAnim = 3;
                            units[unitIndex].counterDamage = damage;
                            units[unitIndex].knockback = attackType;
                        } else {
                            units[unitIndex].anim = 3;
                            units[unitIndex].nextAnim = 5;
                            units[unitIndex].damage = damage;
                            units[unitIndex].knockback = attackType;
                            if (units[unitIndex].weightClass < 2) {
                                units[unitIndex].targetFacing
                                        = units[unitIndex].facing = swapPairIndex(facing);
                            }
                        }

                        units[unitIndex].hitKind = actionCode2;
                        // The last step of the attack chain (attackFlag == layer - 1) with skill
                        // above 2 swaps knockback for effect 4 and starts bonusTimer. A rolled
                        // critical picks effect 2 or 3 by stats2[0] against 20, and any other hit
                        // uses defaultFx.
                        if (selectedIndex > 0 &&
                                difficulty == difficulty2 && enemyCards[0][0] > 0 &&
                                attackFlag == layer - 1) {
                            if (skillLevels[selectedIndex - 1][0] > 2) {
                                units[unitIndex].knockback = 0;
                                units[unitIndex].effect = 4;
                                bonusTimer = 10;
                            }
                        } else if (choiceLocked == 0 && hitType == 2) {
                            if (stats2[0] <= 20) {
                                units[unitIndex].effect = 2;
                            } else {
                                units[unitIndex].effect = 3;
                            }
                        } else {
                            units[unitIndex].effect = defaultFx;
                        }
                        units[unitIndex].pushDirection = facing;
                        units[unitIndex].attackerKind = actorKind;
                        // Units with weightClass above 1 never keep an effect or knockback.
                        if (units[unitIndex].weightClass > 1) {
                            units[unitIndex].effect = 0;
                            units[unitIndex].knockback = 0;
                        }
                    } else {
                        // On a miss, a unit with an active effect replays animation 10 on even
                        // frames and otherwise is marked missed. Either way a zero-damage popup
                        // follows.
                        if (units[unitIndex].attackMode <= 0 || counterType != 1) {
                            if (frameTick2 % 2 == 0 && units[unitIndex].effect > 0) {
                                final Unit u = units[unitIndex];
                                units[unitIndex].nextAnim = 10;
                                u.anim = 10;
                                setupActor(unitIndex);
                                advanceActor(unitIndex);
                            } else {
                                units[unitIndex].missed = 1;
                            }

                            units[unitIndex].damage = 0;
                            hasDamage = true;
                        }

                        if (soundPending == 0) {
                            soundPending = 1;
                            // The miss sound depends on difficulty: 2 for 0, 4 for 1, and so on.
                            soundId = 2 + (difficulty << 1);
                        }
                    }
                }
                // Units still in hit animation 3 with damage pending get their damage applied
                // here, which may come from an earlier frame.
                if (units[unitIndex].anim == 3 && units[unitIndex].damage > 0) {
                    hasDamage = true;
                    // hitKind 2 alternates between flash rows 0 and 2 and hitKind 3 between rows 1
                    // and 3, so back-to-back hits do not overwrite each other. Column 1 holds 2
                    // for a critical and 1 otherwise, and column 0 restarts at 0.
                    if (units[unitIndex].hitKind == 2) {
                        if (units[unitIndex].flashSlots[0] == 0) {
                            units[unitIndex].flashSlots[0] = 2;
                        } else {
                            units[unitIndex].flashSlots[0] = 0;
                        }
                        if (hitType == 2) {
                            units[unitIndex].flashes[units[unitIndex].flashSlots[0]][1] = 2;
                        } else {
                            units[unitIndex].flashes[units[unitIndex].flashSlots[0]][1] = 1;
                        }

                        units[unitIndex].flashes[units[unitIndex].flashSlots[0]][0] = 0;
                    } else if (units[unitIndex].hitKind == 3) {
                        if (units[unitIndex].flashSlots[1] == 1) {
                            units[unitIndex].flashSlots[1] = 3;
                        } else {
                            units[unitIndex].flashSlots[1] = 1;
                        }
                        if (hitType == 2) {
                            units[unitIndex].flashes[units[unitIndex].flashSlots[1]][1] = 2;
                        } else {
                            units[unitIndex].flashes[units[unitIndex].flashSlots[1]][1] = 1;
                        }
                        units[unitIndex].flashes[units[unitIndex].flashSlots[1]][0] = 0;
                    }
                    if (choiceLocked == 0 || difficulty == 0) {
                        soundPending = 1;
                        // Once sound 15 is queued this frame, later plain hits do not downgrade it
                        // to 3.
                        if (soundId != 15) {
                            if (hitType == 2) {
                                soundId = 15;
                            } else {
                                soundId = 3;
                            }
                        }
                    }
                    if (units[unitIndex].knockback > 0) {
                        units[unitIndex].shakeFrame = (blinkCount + 1) % 3;
                        units[unitIndex].shaking = 1;
                        // Knockback 1 pushes 10 and knockback 2 pushes 20. The push happens only
                        // if evaluateMove returns 1 for that unit; direction 0 lowers y, 1 raises
                        // y, 2 lowers x and 3 raises x.
                        if (units[unitIndex].knockback == 1) {
                            moveDist = 10;
                        } else if (units[unitIndex].knockback == 2) {
                            moveDist = 20;
                        }

                        if (evaluateMove(units[unitIndex].tileX, units[unitIndex].tileY,
                                units[unitIndex].posX, units[unitIndex].posY,
                                units[unitIndex].pushDirection, moveDist, 1, unitIndex) == 1) {
                            switch (units[unitIndex].pushDirection) {
                                case 0:
                                    units[unitIndex].posY -= moveDist;
                                    break;
                                case 1:
                                    units[unitIndex].posY += moveDist;
                                    break;
                                case 2:
                                    units[unitIndex].posX -= moveDist;
                                    break;
                                case 3:
                                    units[unitIndex].posX += moveDist;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        units[unitIndex].hitStun++;
                    }
                }

                if (hasDamage == true) {
                    // Damage left over from a hit that was not rolled this frame is shown as a
                    // plain hit.
                    if (units[unitIndex].damage > 0 && hitType == 0) {
                        hitType = 1;
                    }

                    // slot 4 of the popup list holds the newest damage number
                    units[unitIndex].popups[4][0] = hitType + 1;
                    units[unitIndex].popups[4][1] = units[unitIndex].damage;

                    // Criticals are counted across all five slots, including the new one. From the
                    // second one on, each is raised 20 more pixels, so a third critical sits 40
                    // above the sprite.
                    int criticalCount = 0;
                    if (hitType == 2) {
                        for (int popupIndex = 0; popupIndex < 5; popupIndex++) {
                            if (units[unitIndex].popups[popupIndex][0] == 3) {
                                criticalCount++;
                            }
                        }

                        if (criticalCount > 1) {
                            units[unitIndex].popups[4][3] = units[unitIndex].posY
                                    - unitImages[units[unitIndex].spriteSet * 12].getHeight()
                                    - (criticalCount - 1) * 20;
                        }

                        units[unitIndex].popups[4][2] = units[unitIndex].posX;
                    } else {
                        // Plain popups alternate 10 pixels left or right of the unit by flipping
                        // popupSide.
                        if (units[unitIndex].popupSide == 0) {
                            units[unitIndex].popups[4][2] = units[unitIndex].posX - 10;
                        } else {
                            units[unitIndex].popups[4][2] = units[unitIndex].posX + 10;
                        }
                    }
                    if (criticalCount < 2) {
                        units[unitIndex].popups[4][3] = units[unitIndex].posY
                                - unitImages[units[unitIndex].spriteSet * 12].getHeight();
                    }

                    if (units[unitIndex].popupSide == 0) {
                        units[unitIndex].popupSide = 1;
                    } else {
                        units[unitIndex].popupSide = 0;
                    }

                    units[unitIndex].hp -= units[unitIndex].damage;

                    // killedBy records selectedIndex only when damage drives hp below zero.
                    if (units[unitIndex].hp < 0) {
                        units[unitIndex].hp = 0;
                        units[unitIndex].killedBy = selectedIndex;
                    }

                    // selectedIndex 1 or 2 with skill above 0 triggers with a chance of about
                    // (skill + 5) * 5 percent; at skill 2 it needs a roll above 65. Index 2
                    // restores stats2[2] and index 1 restores stats2[3], each by a tenth of the
                    // damage and within its maximum.
                    if ((selectedIndex == 1 || selectedIndex == 2) &&
                            skillLevels[selectedIndex][0] > 0 &&
                            randomInt(0, 100) > 100 - (skillLevels[selectedIndex][0] + 5) * 5) {
                        bubbles[4][0] = selectedIndex + 3;
                        bubbles[4][1] = units[unitIndex].damage / 10;
                        bubbles[4][2] = targetX;
                        bubbles[4][3] = targetY - 33;
                        if (selectedIndex == 2) {
                            stats2[2] += units[unitIndex].damage / 10;
                            if (stats2[2] > maxHp) {
                                stats2[2] = maxHp;
                            }
                        } else {
                            stats2[3] += units[unitIndex].damage / 10;
                            if (stats2[3] > maxMp) {
                                stats2[3] = maxMp;
                            }
                        }
                    }

                    // Cleared so that the damage is applied only once, even while animation 3
                    // continues.
                    units[unitIndex].damage = 0;
                }
            }
            // updateActor runs for every unit up to unitCount, active or not.
            updateActor(unitIndex);
        }

        // Damage resolution runs when a hit landed this frame or when controlLock is 2. Otherwise
        // the phase decides between a lunge, setting up a knockback, or playing one out.
        boolean hasDamage2 = false;
        if (damageFlag > 0) {
            hasDamage2 = true;
        } else {
            if (controlLock == 1 && (actionCode2 == 2 || actionCode2 == 3)) {
                // During a lunge, attackType 1 or 2 moves the player 10 or 20 along facing, after
                // evaluateMove has accepted pushDistance in that direction.
                if ((attackType == 1 || attackType == 2) &&
                        evaluateMove(tileX, tileY, targetX, targetY, facing, pushDistance, 0, 0) == 1) {
                    moveFlag = 1;
                    moveDir = facing;
                    moveDist = 0;

                    if (attackType == 1) {
                        moveDist = 10;
                    } else if (attackType == 2) {
                        moveDist = 20;
                    }
                }
            } else if (controlLock == 2) {
                choiceLocked = 0;
                hasDamage2 = true;
            } else if (controlLock == 3) {
                // Setting up a knockback turns the player and measures free space along lastSide:
                // up to 20 for resultKind 2 and up to 60 for 3. A resultKind 3 or 5 sequence
                // starts from step 0 with hoverOffset 20.
                controlLock = 4;
                bounds[0] = targetX;
                bounds[1] = targetY;
                bounds[2] = tileX;
                bounds[3] = tileY;
                if (resultKind != 0) {
                    lastFacing = facing = swapPairIndex(lastSide);
                }
                if (resultKind == 2) {
                    knockbackDistance = freeDistance(20, bounds, lastSide, 0, 0);
                } else if (resultKind == 3) {
                    knockbackDistance = freeDistance(60, bounds, lastSide, 0, 0);
                    knockbackUnit = knockbackDistance / 10;
                    spreadIndex = 0;
                    hoverOffset = 20;
                } else if (resultKind == 5) {
                    spreadIndex = 0;
                    hoverOffset = 20;
                }
            }

            if (controlLock == 4) {
                // resultKind 2 pushes once and ends the phase. Kinds 3 and 5 step through six
                // frames, and any other kind ends the phase at once.
                if (resultKind == 2) {
                    moveFlag = 1;
                    moveDir = lastSide;
                    moveDist = knockbackDistance;
                    actionResult = 1;
                    effectTimer = 1;
                    controlLock = 0;
                } else if (resultKind == 3 || resultKind == 5) {
                    if (spreadIndex < 6) {
                        if (resultKind == 3) {
                            moveFlag = 1;
                            moveDir = lastSide;
                            moveDist = knockbackUnit * spreadFactors[spreadIndex];
                        } else {
                            moveFlag = 0;
                            moveDir = lastSide;
                            moveDist = 0;
                        }

                        actionResult = 2;
                        effectTimer = 1;
                        hoverOffset = hoverSteps[spreadIndex];

                        spreadIndex++;
                    } else if (spreadIndex == 6) {
                        controlLock = 0;
                        hoverOffset = 0;
                    }
                } else {
                    controlLock = 0;
                }
            }
        }

        if (hasDamage2 == true) {

            if (totalDamage > 0) {
                // Damage reaches stats2[2] only while aimed is 0. selectedIndex 2 takes an extra
                // (10 + 5 * skill)% of it, so 20 at skill 2 becomes 24.
                if (aimed == 0) {

                    if (selectedIndex == 2) {
                        totalDamage += (totalDamage * (10 + skillLevels[2][0] * 5)) / 100;
                    }

                    stats2[2] = stats2[2] - totalDamage;
                    // Falling below zero stops the sound, plays 18 or 13 depending on difficulty2,
                    // and starts screen 38 from fade level 255.
                    if (stats2[2] < 0) {
                        stats2[2] = 0;

                        SoundPlayer.stopSound();

                        if (difficulty2 == 0) {
                            sound.playSound(18, false);
                        } else {
                            sound.playSound(13, false);
                        }

                        nextState = 1;
                        fadeStep = 0;
                        fadeLevel = 255;
                        screenId = 38;
                    }
                }

                if (screenId != 38) {
                    soundPending = 1;
                    soundId = 1;
                }

                // After a hit the player is pushed along lastSide and controlLock returns to 2.
                // actionResult becomes 1 or 2, matching the choiceRecord row chosen by the toggled
                // fadeTimer.
                active4 = 0;
                choiceLocked = 0;
                controlLock = 2;
                actionDelay = 0;
                blinkCount = randomInt(0, 2);
                effectTimer = 1;
                moveDir = lastSide;
                moveFlag = 1;

                fadeTimer = (fadeTimer == 0) ? 1 : 0;

                choiceRecord[fadeTimer][1] = 1;

                choiceRecord[fadeTimer][0] = 0;

                actionResult = fadeTimer + 1;
            }

            // The player's bubble stacks criticals like the unit popups, but starts 33 pixels
            // above targetY.
            bubbles[4][0] = incomingHit + 1;
            bubbles[4][1] = totalDamage;
            bubbles[4][2] = targetX;

            int criticalCount = 0;
            if (incomingHit == 2) {
                for (int k = 0; k < 5; k++) {
                    if (bubbles[k][0] == 3) {
                        criticalCount++;
                    }
                }
                if (criticalCount > 1) {
                    bubbles[4][3] = targetY - 33 -
                            (criticalCount - 1) * 20;
                }
            }

            if (criticalCount < 2) {
                bubbles[4][3] = targetY - 33;
            }
        }

        // A move is applied only if evaluateMove accepts it. Tile coordinates are then recomputed
        // and fadeTo gets the new position. If the move is refused, effectTimer keeps its earlier
        // value; with no move requested it becomes 0.
        if (moveFlag == 1) {
            if (evaluateMove(tileX, tileY, targetX, targetY, moveDir, moveDist, 0, 0) == 1) {
                effectTimer = 1;

                switch (moveDir) {
                    case 0:
                        targetY -= moveDist;
                        break;
                    case 1:
                        targetY += moveDist;
                        break;
                    case 2:
                        targetX -= moveDist;
                        break;
                    case 3:
                        targetX += moveDist;
                        break;
                    default:
                        break;
                }

                updateTileCoords();
                fadeTo(targetX, targetY);
            }
        } else {
            effectTimer = 0;
        }
    }

}
