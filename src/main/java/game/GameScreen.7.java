/*
 * Manages rewards and holdings. Event and chest rewards become itemTable records of 12 ints, or
 * stacks in blocks capped at 99, or direct additions to experience and money in stats2. Reward
 * types 0 to 12 call loadMap first, and the code then reads mapHeader and lastText as the item's
 * template and label. findFreeSlot/findEntrySlot or findStackSlot/addItem then place the item and
 * return -2 (no free place) or -3 (count would pass 99), which flow back to callers. Equipped
 * rows, listed in enemyCards, keep copies of their values in stats2, so equip, unequip and
 * applyUpgrade must keep those copies in step with itemTable.
 */
package game;

// Main game screen: event rewards, inventory, equipment upgrades and item lookups.
final class GameScreen extends ScreenPainter implements Runnable {
    private main midlet;
    private Thread thread;
    private boolean running;
    private int loopState;
    private boolean paused;
    private byte dir;
    private int soundId;
    private int soundPending;
    private int frameTick2;
    private int level;
    /**
     * Rows of 27 ints; applyEvent reads up to three reward triples at columns 9, 12 and 15 as
     * type, id and amount, or as two factors for types 13 and 14.
     */
    private int[][] eventTable;
    private String[] itemNames;
    private int[] dataTable;
    private int[] mapHeader;
    private String lastText;
    private int[] enemyStats;
    private int[] counts;
    private int mode;
    private int[] available;
    private int actionType2;
    private int actionValue;
    private int[][] battleTable;
    private int enemyTimer;
    private int menuFlagB;
    private String[] completionTexts;
    private String dialogText;
    private int spriteCount;
    private Unit[] units;
    private int enemyCount;
    private Enemy[] enemies;
    /**
     * Flat array of 7-int records: column 0 (taken modulo 100) and column 2 bound x, columns 1 and
     * 3 bound y, and column 5 is the text passed to loadText when the player faces that area.
     */
    private int[] drops;
    private int dropCount;
    private GameFont[] chests;
    private int animationBlock;
    private int actionFlag;
    int state;
    private int targetX, targetY;
    private int gridX, gridY;
    /**
     * Player stat block: index 0 is tested against 70 for the experience cap, 1 is experience, 11
     * is money, 4 to 7 are summed bonuses of equipped rows, and 12 to 21 hold per-slot copies of
     * equipped values.
     */
    private int[] stats2;
    private int attackBonus;
    /**
     * Rows of three ints; spawnEnemy clears a row whose column 0 is 1 and whose column 1 names the
     * itemTable row being removed.
     */
    private int[][] slotData;
    /**
     * Equipment slots: column 0 above 0 marks a slot as occupied and column 1 holds the itemTable
     * row it uses; the slot's position picks which stats2 entry mirrors the row.
     */
    private int[][] enemyCards;
    private int[] itemCounts2;
    private int[][] itemCounts;
    /**
     * Rows of 12 ints: column 0 is the id, one lower than the ids passed to findInventoryIndex and
     * spawnEnemy; column 1 is the type, 0 meaning a free row; columns 2 and 3 are stats whose last
     * four digits are the base; column 4 is the count; column 5 counts mode 0 upgrades; columns 8
     * to 11 are bonuses summed into stats2[4..7].
     */
    private int[][] itemTable;
    private int entityCount;
    private int[][] attributes;
    /**
     * Two banks of 15 stack slots, indexed by type minus 11 for types 11 and 12; column 0 of a
     * slot is the id, 0 meaning empty, and column 1 is the count.
     */
    private int[][][] blocks;
    private int facing2;

    private int applyEvent(int index) {
        int flags = 0;
        int alt = 0;
        int tmp = 0;
        int meta = 0;
        int arg4 = 0;
        int[] swap = new int[12];
        int[] pos = new int[]{-1, -1, -1};
        // A fresh message list every call; arg4 is the next free entry, and the closing text is
        // written just after the last reward line.
        completionTexts = new String[5];
        int j = 0;
        // Handles up to three triples and stops once meta is 1. j only advances when tmp is not
        // negative, and a negative tmp always sets meta, so the loop always ends.
        while (j < 3 && meta == 0) {
            tmp = 0;
            // A type of 0 or below marks an empty triple, which counts as success.
            if (eventTable[index][9 + j * 3] > 0) {
                if (eventTable[index][9 + j * 3] < 13) {
                    alt = eventTable[index][9 + j * 3 + 1];
                    loadMap(eventTable[index][9 + j * 3], alt, 0);
                    // Types 0 to 6 and 10 become itemTable rows through findFreeSlot; types 7, 8
                    // and 9 only set flags; types 11 and 12 go to the blocks stacks.
                    if (eventTable[index][9 + j * 3] < 7 || eventTable[index][9 + j * 3] == 10) {
                        for (int k = 0; k < 12; k++) {
                            swap[k] = mapHeader[k];
                        }
                        // Only stackable types, those outside 2 to 5, take the triple's amount as
                        // their count; types 2 to 5 keep the template's column 4.
                        if (eventTable[index][9 + j * 3] < 2 || eventTable[index][9 + j * 3] > 5) {
                            swap[4] = eventTable[index][11 + j * 3];
                        }
                        tmp = findFreeSlot(swap);
                        completionTexts[arg4++] = "\u83b7\u5f97";
                        completionTexts[arg4++] = new StringBuffer(String.valueOf(eventTable[index][11 + j * 3])).append("\u4e2a").append(lastText).toString();
                    } else if (eventTable[index][9 + j * 3] != 11 && eventTable[index][9 + j * 3] != 12) {
                        // Type 7 sets the id's flag in itemCounts2, type 8 resets the id's
                        // itemCounts row to 1, 0 and 550, and type 9 sets the flag and raises the
                        // counter in attributes; their message carries no amount.
                        if (eventTable[index][9 + j * 3] == 7) {
                            itemCounts2[eventTable[index][9 + j * 3 + 1]] = 1;
                        } else if (eventTable[index][9 + j * 3] == 8) {
                            itemCounts[eventTable[index][9 + j * 3 + 1]][0] = 1;
                            itemCounts[eventTable[index][9 + j * 3 + 1]][1] = 0;
                            itemCounts[eventTable[index][9 + j * 3 + 1]][2] = 550;
                        } else if (eventTable[index][9 + j * 3] == 9) {
                            attributes[eventTable[index][9 + j * 3 + 1]][0] = 1;
                            attributes[eventTable[index][9 + j * 3 + 1]][1]++;
                        }
                        completionTexts[arg4++] = new StringBuffer().append(lastText).toString();
                    } else {
                        // Stack ids are passed one higher so that 0 can mark an empty slot; the
                        // triple (11, 4, 2) adds two to the id 5 stack in blocks[0].
                        tmp = addItem(eventTable[index][9 + j * 3], eventTable[index][9 + j * 3 + 1] + 1, eventTable[index][11 + j * 3]);
                        completionTexts[arg4++] = "\u83b7\u5f97";
                        completionTexts[arg4++] = new StringBuffer(String.valueOf(eventTable[index][11 + j * 3])).append("\u4e2a").append(lastText).toString();
                    }
                    // Types 7 to 9 leave tmp at 0, which counts as stored; pos keeps the row or
                    // slot used in case the grant must be rolled back.
                    if (tmp > -1) {
                        pos[j] = tmp;
                    } else {
                        meta = 1;
                    }
                } else if (eventTable[index][9 + j * 3] == 13) {
                    // Experience cap: when stats2[0] is 70 and level is below 78, a gain that
                    // would lift stats2[1] to attackBonus or beyond is zeroed inside eventTable
                    // itself, so later runs of this event also give nothing. With stats2[1] at
                    // 950, triple 13, 10, 5 and attackBonus 1000, the check 1000 >= 1000 holds and
                    // nothing is added.
                    if (stats2[0] == 70 && level < 78) {
                        if (stats2[1] + eventTable[index][9 + j * 3 + 1] * eventTable[index][9 + j * 3 + 2] >= attackBonus) {
                            eventTable[index][9 + j * 3 + 1] = 0;
                            eventTable[index][9 + j * 3 + 2] = 0;
                        }
                    }
                    // Experience and money amounts are the product of the two values, so 20 and 3
                    // give 60.
                    stats2[1] += eventTable[index][9 + j * 3 + 1] * eventTable[index][9 + j * 3 + 2];
                    completionTexts[arg4++] = new StringBuffer("\u7ecf\u9a8c\u503c:").append(eventTable[index][9 + j * 3 + 1] * eventTable[index][9 + j * 3 + 2]).toString();
                    tmp = 1;
                } else if (eventTable[index][9 + j * 3] == 14) {
                    stats2[11] += eventTable[index][9 + j * 3 + 1] * eventTable[index][9 + j * 3 + 2];
                    completionTexts[arg4++] = new StringBuffer("\u91d1\u989d:").append(eventTable[index][9 + j * 3 + 1] * eventTable[index][9 + j * 3 + 2]).toString();
                    tmp = 1;
                }
            } else {
                tmp = 1;
            }
            if (tmp > -1) {
                j++;
            }
        }
        completionTexts[arg4] = "\u83b7\u5f97!!!";
        // Rollback: types below 7 that have a recorded row are reduced by the triple's amount
        // through spawnEnemy in mode 0, and types 11 and 12 through removeItem. The failed triple
        // and any triples after it keep pos at -1 and are skipped.
        if (meta == 1) {
            // A reward could not be stored: take back what was already granted.
            for (int k = 0; k < 3; k++) {
                if (eventTable[index][9 + k * 3] > 0 && eventTable[index][9 + k * 3] < 13) {
                    if (eventTable[index][9 + k * 3] < 7) {
                        if (pos[k] > -1) {
                            spawnEnemy(pos[k], 0, eventTable[index][9 + k * 3 + 2], 0);
                        }
                    } else if (eventTable[index][9 + k * 3] == 11 || eventTable[index][9 + k * 3] == 12) {
                        if (pos[k] > -1) {
                            removeItem(eventTable[index][9 + k * 3], eventTable[index][9 + k * 3 + 1] + 1, eventTable[index][9 + k * 3 + 2]);
                        }
                    }
                }
            }
            // tmp here is the failing code, -2 or -3, from the placement call; 1 means every
            // reward was granted.
            return tmp;
        }
        return 1;
    }

    /**
     * Closes gaps in event rows 1 to 10. When row i+1 has column 1 equal to 0, row i+2 moves down
     * together with its itemNames entry and its dataTable[91+i] flag, and the source row is
     * cleared. One upward pass moves each entry at most one row: with rows 1 and 2 empty and row 3
     * filled, row 3 ends up in row 2. This needs 11 rows in eventTable and itemNames and 101
     * entries in dataTable.
     */
    private void shiftQueue() {
        for (int i = 0; i < 9; i++) {
            if (eventTable[i + 1][1] == 0) {
                itemNames[i + 1] = itemNames[i + 1 + 1];
                itemNames[i + 1 + 1] = "";
                for (int j = 0; j < 27; j++) {
                    eventTable[i + 1][j] = eventTable[i + 1 + 1][j];
                    eventTable[i + 1 + 1][j] = 0;
                }
                dataTable[i + 90 + 1] = dataTable[i + 90 + 1 + 1];
                dataTable[i + 90 + 1 + 1] = 0;
            }
        }
    }

    /**
     * Targets the cell in front of the player: facing 0 is y-1, 1 is y+1, 2 is x-1 and 3 is x+1;
     * other facing values keep the current cell.
     */
    private void triggerEncounter() {
        int j = 0;
        boolean okToFightMonster = false;
        int fx = gridX, fy = gridY;
        switch (facing2) {
            case 0:
                fy--;
                break;
            case 1:
                fy++;
                break;

            case 2:
                fx--;
                break;
            case 3:
                fx++;
                break;
            default:
                break;
        }
        // Finds the first area in drops that contains the faced cell; the continue leaves j on the
        // matching record because the loop condition stops once okToFightMonster is set.
        while (j < dropCount && !okToFightMonster) {
            if (drops[j * 7] % 100 <= fx && fx <= drops[j * 7 + 2] && drops[j * 7 + 1] <= fy && fy <= drops[j * 7 + 3]) {
                // The position inside the 20-unit cell must also pass a test against 10: at least
                // 10 for facing 0 and 3, at most 10 for facing 1 and 2. Facing 3 with targetX 47
                // gives 7, so nothing happens; 53 gives 13 and triggers.
                switch (facing2) {
                    case 0:
                        if (targetY % 20 >= 10) {
                            okToFightMonster = true;
                        }
                        break;
                    case 1:
                        if (targetY % 20 <= 10) {
                            okToFightMonster = true;
                        }
                        break;
                    case 2:
                        if (targetX % 20 <= 10) {
                            okToFightMonster = true;
                        }
                        break;
                    case 3:
                        if (targetX % 20 >= 10) {
                            okToFightMonster = true;
                        }
                        break;
                    default:
                        break;
                }
                if (okToFightMonster) {
                    continue;
                }
            }
            j++;
        }
        if (okToFightMonster) {
            // Shows the area's text, raises actionFlag and animationBlock, and requests sound 14.
            loadText(drops[j * 7 + 5], 0);
            actionFlag = 1;
            animationBlock = 1;
            soundPending = 1;
            soundId = 14;
        }
    }

    /**
     * Returns the first of the entityCount rows whose stored id equals id minus one and whose type
     * matches, or -1 if none does.
     */
    private int findInventoryIndex(int type, int id) {
        int k = -1;
        int j = 0;
        int flags = 0;
        for (; j < entityCount && flags == 0; j++) {
            if (itemTable[j][0] == id - 1 && itemTable[j][1] == type) {
                flags = 1;
                k = j;
            }
        }
        return k;
    }

    /**
     * Only the first slot already holding id is a candidate, and it gives -3 if its count would
     * pass 99 (95 plus 5 is 100) without trying any other slot. With no such slot, the first empty
     * slot is used, or -2 when all 15 are taken. type must be 11 or 12 for the bank index.
     */
    private int findStackSlot(int type, int id, int amount) {
        int meta = 0;
        int i = 0;
        int tmp = 0;
        while (i < 15 && tmp == 0) {
            if (blocks[type - 11][i][0] == id) {
                tmp = 1;
                continue;
            }
            i++;
        }
        int slot;
        if (tmp == 1) {
            if (blocks[type - 11][i][1] + amount <= 99) {
                slot = i;
            } else {
                slot = -3;
            }
        } else {
            int free = 0;
            while (free < 15 && tmp == 0) {
                if (blocks[type - 11][free][0] == 0) {
                    tmp = 1;
                    continue;
                }
                free++;
            }
            if (tmp == 1) {
                slot = free;
            } else {
                slot = -2;
            }
        }
        return slot;
    }

    /**
     * Writing id also claims an empty slot; negative codes from findStackSlot pass through and
     * nothing is stored.
     */
    private int addItem(int type, int id, int amount) {
        int meta = 0;
        int index;
        if ((index = findStackSlot(type, id, amount)) > -1) {
            blocks[type - 11][index][0] = id;
            blocks[type - 11][index][1] += amount;
        }
        return index;
    }

    /**
     * Takes amount from the first slot holding id and empties the slot when the count would reach
     * 0 or below, so removing 7 from 5 clears it without error. Returns -1 only when no slot holds
     * the id.
     */
    private int removeItem(int type, int id, int amount) {
        int result = 0;
        int i = 0;
        int meta = 0;
        while (i < 15 && meta == 0) {
            if (blocks[type - 11][i][0] == id) {
                meta = 1;
                continue;
            }
            i++;
        }
        if (meta == 1) {
            if (blocks[type - 11][i][1] - amount > 0) {
                blocks[type - 11][i][1] -= amount;
            } else {
                blocks[type - 11][i][1] = 0;
                blocks[type - 11][i][0] = 0;
            }
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Fills available[0..3] with how much of each of four required entries the player holds. The
     * layout of enemyStats depends on mapHeader[1]: with 11, each entry is 3 ints (id, amount) and
     * the type is fixed at 6; with 12, each entry is 4 ints (type, id, amount). Any other value
     * leaves every result at 0.
     */
    private void updateAvailability() {
        boolean en = false;
        boolean have = false;
        int fa = 0;
        int id = 0;
        int meta = 0;
        for (int j = 0; j < 4; j++) {
            int i = 0;
            int mark = 0;
            if (mapHeader[1] == 11) {
                fa = 6;
                id = enemyStats[j * 3];
                meta = enemyStats[j * 3 + 1];
            } else if (mapHeader[1] == 12) {
                fa = enemyStats[j << 2];
                id = enemyStats[(j << 2) + 1];
                meta = enemyStats[(j << 2) + 2];
            }
            // A required amount of 0 or less, or no itemTable row with that exact id and type,
            // gives 0.
            if (meta > 0) {
                while (i < entityCount && mark == 0) {
                    if (fa == itemTable[i][1] && id == itemTable[i][0]) {
                        mark = 1;
                        continue;
                    }
                    i++;
                }
                if (mark == 1) {
                    // Types 2 to 5 count as one owned piece and give 1; other types give the
                    // smaller of the held count and the required amount, so 3 held against 5
                    // needed gives 3.
                    if (fa > 1 && fa < 6) {
                        available[j] = 1;
                    } else if (itemTable[i][4] < meta) {
                        available[j] = itemTable[i][4];
                    } else {
                        available[j] = meta;
                    }
                } else {
                    available[j] = 0;
                }
            } else {
                available[j] = 0;
            }
        }
    }

    /**
     * Works on the itemTable row named by battleTable[0][2], whose type is taken from
     * battleTable[0][0] for action 0, and always returns 0.
     */
    private int applyUpgrade() {
        int[] o = new int[12];
        boolean weapon = false;
        boolean manager = false;
        if (actionType2 == 0) {
            itemTable[battleTable[0][2]][4] = actionValue;
            // At level 10 the base part is doubled; for types 2 and 3, column 2 is doubled whole,
            // while column 3 adds only its base part.
            if (itemTable[battleTable[0][2]][4] == 10) {
                if (battleTable[0][0] == 2 || battleTable[0][0] == 3) {
                    itemTable[battleTable[0][2]][2] += itemTable[battleTable[0][2]][2];
                    itemTable[battleTable[0][2]][3] += itemTable[battleTable[0][2]][3] % 10000;
                } else {
                    itemTable[battleTable[0][2]][2] += itemTable[battleTable[0][2]][2] % 10000;
                }
            } else if (battleTable[0][0] == 2 || battleTable[0][0] == 3) {
                int buf = itemTable[battleTable[0][2]][2] / 10;
                if (buf == 0) {
                    buf = 1;
                }
                itemTable[battleTable[0][2]][2] += buf;
                buf = itemTable[battleTable[0][2]][3] % 10000 / 10;
                if (buf == 0) {
                    buf = 1;
                }
                itemTable[battleTable[0][2]][3] += buf;
            } else {
                int buf = itemTable[battleTable[0][2]][2] % 10000 / 10;
                if (buf == 0) {
                    buf = 1;
                }
                itemTable[battleTable[0][2]][2] += buf;
            }
            // Updates the stats2 copy for each occupied slot that uses this row, with the same
            // slot-to-index mapping as equip.
            for (int j = 0; j < 8; j++) {
                if (enemyCards[j][0] > 0 && enemyCards[j][1] == battleTable[0][2]) {
                    if (battleTable[0][0] == 2 || battleTable[0][0] == 3) {
                        stats2[12] = itemTable[battleTable[0][2]][2];
                        stats2[13] = itemTable[battleTable[0][2]][3];
                    } else if (battleTable[0][0] == 4) {
                        if (j == 1) {
                            stats2[16] = itemTable[battleTable[0][2]][2];
                        } else if (j == 4) {
                            stats2[18] = itemTable[battleTable[0][2]][2];
                        } else if (j == 5) {
                            stats2[19] = itemTable[battleTable[0][2]][2];
                        } else if (j == 6) {
                            stats2[20] = itemTable[battleTable[0][2]][2];
                        } else if (j == 7) {
                            stats2[21] = itemTable[battleTable[0][2]][2];
                        }
                    } else if (battleTable[0][0] == 5) {
                        if (j == 3) {
                            stats2[17] = itemTable[battleTable[0][2]][2];
                        } else {
                            stats2[15] = itemTable[battleTable[0][2]][2];
                        }
                    }
                }
            }
        } else if (actionType2 == 1) {
            // Mode 0: each positive count becomes randomBetween(0, count-1) plus 1 and is added to
            // columns 8 to 11.
            if (mode == 0) {
                for (int j = 0; j < 4; j++) {
                    if (counts[j] > 0) {
                        counts[j] = randomBetween(0, counts[j] - 1) + 1;
                    }
                    itemTable[battleTable[0][2]][j + 8] += counts[j];

                    // stats2[4..7] get the same bonus once for each of the first three slots that
                    // use the row, which keeps the totals that unequip later subtracts consistent.
                    for (int k = 0; k < 3; k++) {
                        if (enemyCards[k][0] > 0 && enemyCards[k][1] == battleTable[0][2]) {
                            stats2[j + 4] += counts[j];
                        }
                    }
                }
                itemTable[battleTable[0][2]][5]++;
            } else if (mode == 1) {
                // Mode 1 replaces the digits above the last four with counts[0]+1 and keeps the
                // base, so counts[0] of 2 on 12345 gives 32345; it changes column 3 for types 2
                // and 3 and column 2 for other types.
                if (itemTable[battleTable[0][2]][1] == 2 || itemTable[battleTable[0][2]][1] == 3) {
                    itemTable[battleTable[0][2]][3] = (counts[0] + 1) * 10000 + itemTable[battleTable[0][2]][3] % 10000;
                } else {
                    itemTable[battleTable[0][2]][2] = (counts[0] + 1) * 10000 + itemTable[battleTable[0][2]][2] % 10000;
                }
                for (int j = 0; j < 4; j++) {
                    if (enemyCards[j][0] > 0 && enemyCards[j][1] == battleTable[0][2]) {
                        if (j == 0) {
                            stats2[13] = itemTable[battleTable[0][2]][3];
                        } else if (j == 1) {
                            stats2[16] = itemTable[battleTable[0][2]][2];
                        } else if (j == 2) {
                            stats2[15] = itemTable[battleTable[0][2]][2];
                        } else if (j == 3) {
                            stats2[17] = itemTable[battleTable[0][2]][2];
                        }
                    }
                }
            }
        } else if (actionType2 == 2) {
            // Action 2 builds a new entry from the template for counts[0] and counts[1], with
            // counts[2] as the count for stackable types and 0 for types 2 to 5; a failed
            // placement is ignored.
            loadMap(counts[0], counts[1], 0);
            for (int j = 0; j < 12; j++) {
                o[j] = mapHeader[j];
            }
            if (o[1] > 1 && o[1] < 6) {
                o[4] = 0;
            } else {
                o[4] = counts[2];
            }
            findFreeSlot(o);
        }
        return 0;
    }

    /**
     * Subtracts the row's bonuses and clears the slot copy chosen by kind and k; it must pair with
     * an earlier equip of the same row and slot, or the totals in stats2 drift.
     */
    private void unequip(int kind, int baseTmp, int k) {
        stats2[4] -= itemTable[baseTmp][8];
        stats2[5] -= itemTable[baseTmp][9];
        stats2[6] -= itemTable[baseTmp][10];
        stats2[7] -= itemTable[baseTmp][11];
        if (kind == 2 || kind == 3) {
            stats2[12] = 0;
            stats2[13] = 0;
        } else if (kind == 4) {
            if (k == 1) {
                stats2[16] = 0;
            } else if (k == 4) {
                stats2[18] = 0;
            } else if (k == 5) {
                stats2[19] = 0;
            } else if (k == 6) {
                stats2[20] = 0;
            } else if (k == 7) {
                stats2[21] = 0;
            }
        } else if (kind == 5) {
            if (k == 3) {
                stats2[17] = 0;
            } else {
                stats2[15] = 0;
            }
        }
    }

    /**
     * Kinds 2 and 3 fill indexes 12 and 13; kind 4 fills 16, 18, 19, 20 or 21 for slots 1, 4, 5, 6
     * or 7; kind 5 fills 17 for slot 3 and 15 otherwise.
     */
    private void equip(int kind, int baseTmp, int k) {
        stats2[4] += itemTable[baseTmp][8];
        stats2[5] += itemTable[baseTmp][9];
        stats2[6] += itemTable[baseTmp][10];
        stats2[7] += itemTable[baseTmp][11];
        if (kind == 2 || kind == 3) {
            stats2[12] = itemTable[baseTmp][2];
            stats2[13] = itemTable[baseTmp][3];
        } else if (kind == 4) {
            if (k == 1) {
                stats2[16] = itemTable[baseTmp][2];
            } else if (k == 4) {
                stats2[18] = itemTable[baseTmp][2];
            } else if (k == 5) {
                stats2[19] = itemTable[baseTmp][2];
            } else if (k == 6) {
                stats2[20] = itemTable[baseTmp][2];
            } else if (k == 7) {
                stats2[21] = itemTable[baseTmp][2];
            }
        } else if (kind == 5) {
            if (k == 3) {
                stats2[17] = itemTable[baseTmp][2];
            } else {
                stats2[15] = itemTable[baseTmp][2];
            }
        }
    }

    /**
     * Returns a row or slot index, or 1, on success; 100 when the chest gives nothing; a negative
     * placement code on failure; and -1 for a negative index or a kind above 15.
     */
    private int applyReward(int index) {
        int[] swap = new int[12];
        boolean mark = false;
        boolean id = false;
        boolean countItem = false;
        boolean pre = false;
        int meta = -1;
        if (index > -1) {
            int kind = chests[index].itemKind;
            int quantity = chests[index].quantity;
            int flags = chests[index].end_condition;
            if (kind < 13) {
                loadMap(kind, quantity, 0);
                // A skill reward sets itemCounts2 entries 2q+2 and 2q+3, so quantity 3 sets
                // entries 8 and 9.
                if (kind == 8) {
                    itemCounts[quantity][0] = 1;
                    itemCounts[quantity][1] = 0;
                    itemCounts[quantity][2] = 550;
                    dialogText = new StringBuffer("\u83b7\u5f97\u6280\u80fd:").append(lastText).toString();
                    itemCounts2[(quantity << 1) + 2] = 1;
                    itemCounts2[(quantity << 1) + 3] = 1;
                    meta = 1;
                } else if (kind < 11) {
                    for (int k = 0; k < 12; k++) {
                        swap[k] = mapHeader[k];
                    }
                    // For item types, end_condition serves as the count, except for types 2 to 5,
                    // which keep the template's count.
                    if (kind < 2 || kind > 5) {
                        swap[4] = flags;
                    }
                    if ((meta = findFreeSlot(swap)) > -1) {
                        dialogText = new StringBuffer("\u83b7\u5f97").append(lastText).toString();
                    } else if (meta < 0) {
                        enemyTimer = -meta + 1;
                        menuFlagB = frameTick2;
                        soundPending = 1;
                        soundId = 14;
                    }
                } else if ((meta = addItem(kind, quantity + 1, flags)) > -1) {
                    dialogText = lastText;
                } else if (meta < 0) {
                    enemyTimer = -meta + 1;
                    menuFlagB = frameTick2;
                    soundPending = 1;
                    soundId = 14;
                }
            } else if (kind == 13) {
                // When stats2[0] is 70 and level is below 78, the experience gain is zeroed.
                if (stats2[0] == 70 && level < 78) {
                    quantity = 0;
                    flags = 0;
                }
                dialogText = new StringBuffer("\u7ecf\u9a8c\u503c +").append(quantity * flags).append("\u63d0\u5347").toString();
                stats2[1] += quantity * flags;
                meta = 1;
            } else if (kind == 14) {
                // A money reward worth 0 returns 100 and leaves dialogText unchanged.
                if (quantity * flags != 0) {
                    dialogText = new StringBuffer().append(quantity * flags).append("\u4e2a\u83b7\u5f97").toString();
                    stats2[11] += quantity * flags;
                    meta = 1;
                } else {
                    meta = 100;
                }
            } else if (kind == 15) {
                meta = 100;
            }
            // The chest's flag is set whenever switch_id is positive, even if storing failed;
            // switch_id 5 sets dataTable[4].
            if (chests[index].switch_id > 0) {
                dataTable[chests[index].switch_id - 1] = 1;
            }
        } else {
            meta = -1;
        }
        return meta;
    }

    /**
     * Reduces or removes an itemTable entry: in mode 0, kind is the row index; in mode 1 the row
     * is found by id kind2-1 and type kind; other modes change nothing.
     */
    private int spawnEnemy(int kind, int kind2, int count, int mode) {
        int index = 0;
        boolean flags = false;
        boolean found = false;
        int j = 0;
        if (mode == 0) {
            found = true;
            j = kind;
        } else if (mode == 1) {
            while (index < entityCount && !found) {
                if (kind2 - 1 == itemTable[index][0] && kind == itemTable[index][1]) {
                    found = true;
                    continue;
                }
                index++;
            }
            if (found) {
                j = index;
            }
        }
        if (found == true) {
            // Stackable rows lose count; at or below the taken amount the row is zeroed and
            // matching slotData rows are cleared. Types 2 to 5 are always zeroed whole.
            if (itemTable[j][1] < 2 || itemTable[j][1] > 5) {
                if (itemTable[j][4] <= count) {
                    for (int k = 0; k < 5; k++) {
                        if (j == slotData[k][1] && slotData[k][0] == 1) {
                            slotData[k][0] = 0;
                            slotData[k][1] = 0;
                            slotData[k][2] = 0;
                        }
                    }
                    for (int k = 0; k < 12; k++) {
                        itemTable[j][k] = 0;
                    }
                } else {
                    itemTable[j][4] -= count;
                }
            } else {
                for (int k = 0; k < 12; k++) {
                    itemTable[j][k] = 0;
                }
            }
        }
        return 0;
    }

    /**
     * For stackable types, column 4 is added to (4 plus 3 gives 7) and every other column is
     * overwritten; types 2 to 5 take the whole template. Returns the row or the negative code.
     */
    private int findFreeSlot(int[] o) {
        int i = 0;
        int j = 0;
        if ((j = findEntrySlot(o[1], o[0], o[4])) > -1) {
            for (i = 0; i < 12; i++) {
                if (i == 4 && (o[1] < 2 || o[1] > 5)) {
                    itemTable[j][4] += o[4];
                } else {
                    itemTable[j][i] = o[i];
                }
            }
        }
        return j;
    }

    /**
     * level2 values 2 to 5 always take the first free row (type 0), since each piece is kept
     * apart. Other values reuse a row with the same id and type, returning -3 if the count would
     * pass 99, and otherwise take the first free row. Returns -2 when none of the entityCount rows
     * is free.
     */
    private int findEntrySlot(int level2, int kind, int quantity) {
        int i = 0;
        boolean low = false;
        boolean index = false;
        if (level2 > 1 && level2 < 6) {
            while (i < entityCount && !low) {
                if (itemTable[i][1] == 0) {
                    low = true;
                    continue;
                }
                i++;
            }
            if (low != true) {
                return -2;
            }
        } else {
            while (i < entityCount && !low) {
                if (itemTable[i][0] == kind && itemTable[i][1] == level2) {
                    low = true;
                    continue;
                }
                i++;
            }
            if (low) {
                if (itemTable[i][4] + quantity > 99) {
                    return -3;
                }
                return i;
            }
            i = 0;
            while (i < entityCount && !low) {
                if (itemTable[i][1] == 0) {
                    low = true;
                    continue;
                }
                i++;
            }
            if (!low) {
                return -2;
            }
        }
        return i;
    }

    /**
     * Enemies are searched first and their position is returned. Otherwise units whose spriteId
     * plus 129 equals the id give their position plus 130, so unit 2 gives 132. Returns -1 when
     * nothing matches.
     */
    private int findSpriteIndex(int index) {
        int i = 0;
        int j = 0;
        int flags = 0;
        if (index < 0) {
            // Turns a negative byte-sized id back into 0 to 255, so -3 becomes 253.
            index = 128 + (index + 128);
        }
        while (i < enemyCount && j == 0) {
            if (enemies[i].spriteId == index) {
                j = 1;
                continue;
            }
            i++;
        }
        if (j == 0) {
            i = 0;
            while (i < spriteCount && j == 0) {
                if (units[i].spriteId + 129 == index) {
                    j = 1;
                    // Unit matches are offset so they can be told apart from enemy indexes.
                    i += 130;
                    continue;
                }
                i++;
            }
        }
        if (j == 1) {
            return i;
        }
        return -1;
    }

}
