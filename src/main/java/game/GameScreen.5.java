/*
 * Builds a level's runtime state from packed int arrays and draws on it for camera and tile math.
 * Unit stats come from slot and record arrays combined with a 420-byte class table read from a
 * resource. Enemies, chests and map-layer markers are filled from fixed-width records and gated by
 * the current `level`. `fadeTo` and `updateTileCoords` convert between pixel and tile space using
 * the same 20-pixel tile, where a unit's pixel Y is the bottom edge of its tile. Loaders read
 * `enemySlotData`, `bonusTable`, `eventTable`, `bigTable`, `dataTable` and `keyCode`, and write
 * into preallocated arrays, so those must be set before they run.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

final class GameScreen
extends ScreenPainter
implements Runnable {

    private main midlet;
    private Thread thread;
    private String leftLabel;
    private byte mode2;
    private int timer;
    private int frameTick2;
    private int bonus;
    private int aimed;
    private int level;
    private int[] bigTable;
    private int[][] eventTable;
    private int[][] bonusTable;
    private int spawnCount;
    private int[] dataTable;
    private String lastText;
    private int[] cellIndexes;
    private int queueSize;
    private int hasEvent;
    private int eventId;
    private int eventTurn;
    private int[][] mapLayers;
    private int[] cameraOffset;
    private int[] scrollBase;
    private String countText;
    private String[] labels;
    private int spriteCount;
    private Unit[] units;
    private int enemyCount;
    private Enemy[] enemies;
    private int messageCount;
    private int[] enemySlotData;
    private int[] drops;
    private int dropCount;
    private int chestCount;
    private GameFont[] chests;
    private int[] screenSize2;
    private int keyCode;
    int difficulty2;
    private int[] viewMargin;
    private int[] mapSize;
    private int targetX;
    private int targetY;
    private int gridX;
    private int gridY;
    private InputStream resourceStream;
    private DataInputStream dataStream;

    /**
     * Each unit slot holds 7 ints: tileX, tileY, kind code (class*100+kind), group, level, record
     * index and an appearance threshold. Each record in unitData holds 12 ints. Units are created
     * for the first `spriteCount` slots, and `queueSize` is reset and rebuilt at the end.
     */
    private void loadUnits(int[] slots, int[] unitData) {
        boolean flag = false;
        int l1 = 0;
        int j2 = 0;
        int k2 = 0;
        queueSize = 0;
        // The table is read as 15-byte rows, so 420 bytes give 28 rows, chosen by record field 11
        // minus one.
        byte[] b = new byte[420];
        try {
            resourceStream = this.getClass().getResourceAsStream("/WineData.dat");
            dataStream = new DataInputStream(resourceStream);
            dataStream.skip(8765L);
            dataStream.read(b, 0, 420);
            // stored bytes are offset by 128
            for (int k0 = 0; k0 < 420; ++k0) {
                b[k0] = (byte)(128 + b[k0]);
            }
            this.closeStreams();
        }
        catch (Exception e) {
        }
        // Stats follow base + (level-1) * growth from the class row: bytes 4-8 are bases and bytes
        // 9-13 are growth. For example, at level 10 with base 5 and growth 2, the intermediate
        // stat is 5 + 9*2 = 23.
        for (int i = 0; i < spriteCount; ++i) {
            units[i] = new Unit();
            units[i].tileX = slots[7 * i];
            units[i].tileY = slots[7 * i + 1];
            units[i].kind = slots[7 * i + 2] % 100;
            units[i].group = slots[7 * i + 3];
            units[i].level = slots[7 * i + 4];
            units[i].dataIndex = slots[7 * i + 5];
            units[i].kindClass = slots[7 * i + 2] / 100;
            int l = units[i].dataIndex;
            units[i].jobType = unitData[12 * l];
            // A class index of 0 is rewritten to 1 in the shared unitData array so the row lookup
            // never goes negative.
            if (unitData[12 * l + 11] == 0) {
                unitData[12 * l + 11] = 1;
            }
            units[i].category = b[15 * (unitData[12 * l + 11] - 1)];
            units[i].nameIndex = unitData[12 * l + 1];
            units[i].moveType = b[15 * (unitData[12 * l + 11] - 1) + 1];
            units[i].attackType = b[15 * (unitData[12 * l + 11] - 1) + 2];
            units[i].attackRange = b[15 * (unitData[12 * l + 11] - 1) + 3];
            l1 = b[15 * (unitData[12 * l + 11] - 1) + 4] + (units[i].level - 1) * b[15 * (unitData[12 * l + 11] - 1) + 9];
            j2 = b[15 * (unitData[12 * l + 11] - 1) + 5] + (units[i].level - 1) * b[15 * (unitData[12 * l + 11] - 1) + 10];
            k2 = b[15 * (unitData[12 * l + 11] - 1) + 6] + (units[i].level - 1) * b[15 * (unitData[12 * l + 11] - 1) + 11];
            // Continuing the example, at level 10 attack is 2*10 + 2*23 = 66 and defense is 10/3 +
            // 23/3 = 3 + 7 = 10. From level 30 the multiplier rises from 2 to 3.
            if (units[i].level >= 30) {
                units[i].attack = units[i].level * 3 + l1 * 3;
            } else {
                units[i].attack = (units[i].level << 1) + (l1 << 1);
            }
            units[i].defense = units[i].level / 3 + l1 / 3;
            units[i].magic = j2;
            // HP is 4*level + 12*k2, and a positive record field 10 multiplies it.
            if (unitData[12 * l + 10] > 0) {
                units[i].hp = (units[i].level << 2) + k2 * 12;
                units[i].hp = units[i].hp * unitData[12 * l + 10];
            } else {
                units[i].hp = (units[i].level << 2) + k2 * 12;
            }
            if (unitData[12 * l + 8] == 1) {
                units[i].markX = 21;
                units[i].markY = 70;
                units[i].markWidth = 10;
                units[i].markHeight = 10;
            }
            units[i].eventId = unitData[12 * l + 7];
            units[i].faceIndex = unitData[12 * l + 2];
            units[i].accuracy = b[15 * (unitData[12 * l + 11] - 1) + 7] + (units[i].level - 1) * b[15 * (unitData[12 * l + 11] - 1) + 12];
            units[i].evasion = b[15 * (unitData[12 * l + 11] - 1) + 8] + (units[i].level - 1) * b[15 * (unitData[12 * l + 11] - 1) + 13];
            units[i].movePoints = b[15 * (unitData[12 * l + 11] - 1) + 14];
            units[i].weaponId = unitData[12 * l + 3];
            units[i].armorId = unitData[12 * l + 4];
            units[i].itemSlot = unitData[12 * l + 5] - 1;
            units[i].accessoryId = unitData[12 * l + 6];
            // Weapon stats come from 5-int entries in enemySlotData, indexed by the record's
            // weapon id.
            units[i].weaponPower = enemySlotData[5 * units[i].weaponId + 1];
            units[i].weaponRange = enemySlotData[5 * units[i].weaponId + 4];
            units[i].frameCount = 9;
            if (units[i].jobType == 20 || units[i].jobType == 21) {
                units[i].frameCount = 19;
            }
            units[i].frame = 0;
            units[i].direction = 4;
            units[i].state = 0;
            units[i].active = units[i].visible = 1;
            units[i].moveStep = 0;
            units[i].offsetX = 0;
            units[i].offsetY = 0;
            units[i].destX = 0;
            units[i].destY = 0;
            units[i].damage = 0;
            units[i].healAmount = 0;
            units[i].acted = 0;
            units[i].animTimer = 0;
            units[i].status = 0;
            units[i].statusTurns = 0;
            units[i].attackBuff = 0;
            units[i].defenseBuff = 0;
            units[i].magicBuff = 0;
            units[i].speedBuff = 0;
            units[i].attackBuffTurns = 0;
            units[i].defenseBuffTurns = 0;
            units[i].magicBuffTurns = 0;
            units[i].speedBuffTurns = 0;
            units[i].targetIndex = -1;
            units[i].spawnTick = frameTick2;
            units[i].frameRange[0] = 0;
            units[i].frameRange[1] = 1;
            // Pixel X is the tile's horizontal centre and pixel Y its bottom edge. For example,
            // tile (3,2) gives (70,60), and jobs 12, 13 and 22 shift left 9 pixels while job 18
            // shifts left 7.
            units[i].pixelX = units[i].tileX * 20 + 10;
            units[i].pixelY = units[i].tileY * 20 + 20;
            switch (units[i].jobType) {
                case 12: 
                case 13: 
                case 22: {
                    units[i].pixelX -= 9;
                    break;
                }
                case 18: {
                    units[i].pixelX -= 7;
                }
            }
            // This snapshot keeps position, kind and full HP, and its HP entry is overwritten if a
            // reduction below applies.
            units[i].initialState[0] = units[i].tileX;
            units[i].initialState[1] = units[i].tileY;
            units[i].initialState[2] = units[i].kind;
            units[i].initialState[3] = units[i].hp;
            // A unit starts hidden when its threshold is nonzero and below the current level, or
            // when it equals 200.
            if (slots[7 * i + 6] != 0 && slots[7 * i + 6] < level || slots[7 * i + 6] == 200) {
                units[i].visible = units[i].active = 0;
            }
            // When several units carry an event, the last one in slot order sets eventId and
            // eventTurn.
            if (units[i].eventId > 0) {
                hasEvent = 1;
                eventId = units[i].eventId;
                eventTurn = frameTick2;
            }
            // `flag` is never cleared inside the unit loop. Only the first unit whose job matches
            // a bonusTable entry loses 10%, 20% or 30% of its HP, for example 200 HP at case 2
            // becomes 160.
            for (int k = 0; k < 5 && !flag; ++k) {
                if (units[i].jobType != bonusTable[k][0]) continue;
                switch (bonusTable[k][1]) {
                    case 1: {
                        units[i].hp -= units[i].hp / 10;
                        break;
                    }
                    case 2: {
                        units[i].hp -= (units[i].hp << 1) / 10;
                        break;
                    }
                    case 3: {
                        units[i].hp -= units[i].hp * 3 / 10;
                        break;
                    }
                }
                units[i].initialState[3] = units[i].hp;
                flag = true;
            }
            // These checks hide only slot 0, or every unit for keyCode 54 and 18, depending on
            // keyCode, level and eventTable[0][22].
            if ((level < 23 || level == 24 && eventTable[0][22] == 1 || level > 24) && keyCode == 25 && i == 0) {
                units[i].visible = units[i].active = 0;
            }
            if (keyCode == 54 && level >= 69) {
                units[i].visible = units[i].active = 0;
            }
            if ((level < 59 || level == 60 && eventTable[0][22] == 1 || level > 60) && keyCode == 49 && i == 0) {
                units[i].visible = units[i].active = 0;
            }
            if ((level < 83 || level == 84 && eventTable[0][22] == 1 || level > 84) && keyCode == 73 && i == 0) {
                units[i].visible = units[i].active = 0;
            }
            if (level != 43 && level != 42 && keyCode == 42 && i == 0) {
                units[i].visible = units[i].active = 0;
            }
            if (keyCode == 18 && 89 > level) {
                units[i].visible = units[i].active = 0;
            }
            // For keyCode 83 the unit stays hidden unless one of eventTable rows 1-10 is nonzero
            // in column 0, has 5 in column 25, has bigTable[5] equal to 5, and has 0 in column 22.
            if (keyCode == 83) {
                units[i].active = units[i].visible = 0;
                for (int k1 = 0; k1 < 10; ++k1) {
                    if (eventTable[k1 + 1][0] == 0 || eventTable[k1 + 1][25] != 5 || bigTable[eventTable[k1 + 1][25]] != 5 || eventTable[k1 + 1][22] != 0) continue;
                    units[i].active = 1;
                    units[i].visible = 1;
                    break;
                }
            }
        }
        int i1 = 0;
        labels = new String[5];
        // For each record, the label is set from countText after loadText. The record's first
        // active unit is queued 1-based in cellIndexes, unless its job equals that of the last
        // record that queued a unit.
        for (int j = 0; j < messageCount; ++j) {
            this.loadText(unitData[12 * j] + 129, 4);
            labels[j] = countText;
            if (i1 == unitData[12 * j]) continue;
            int i2 = 0;
            int j1 = 0;
            while (i2 < spriteCount && j1 == 0) {
                if (j == units[i2].dataIndex && units[i2].active == 1) {
                    cellIndexes[queueSize] = i2 + 1;
                    ++queueSize;
                    i1 = unitData[12 * j];
                    j1 = 1;
                    continue;
                }
                ++i2;
            }
        }
    }

    /**
     * Each object uses 30 ints. Field 19 is split into minutes and seconds, for example 125
     * becomes 2 and 5.
     */
    private void loadObjects(int[] objects) {
        for (int i = 0; i < enemyCount; ++i) {
            enemies[i] = new Enemy();
            enemies[i].tileX = objects[30 * i];
            enemies[i].tileY = objects[30 * i + 1];
            enemies[i].kind = objects[30 * i + 2];
            enemies[i].group = objects[30 * i + 3];
            enemies[i].spriteId = objects[30 * i + 4];
            enemies[i].enabled = objects[30 * i + 5];
            enemies[i].direction = objects[30 * i + 6];
            enemies[i].eventId = objects[30 * i + 7];
            enemies[i].waitMinutes = objects[30 * i + 19] / 60;
            enemies[i].waitSeconds = objects[30 * i + 19] % 60;
            enemies[i].rewardId = objects[30 * i + 27];
            enemies[i].rewardCount = objects[30 * i + 28];
            enemies[i].scripts[0][0] = objects[30 * i + 10];
            enemies[i].scripts[0][1] = objects[30 * i + 11];
            enemies[i].scripts[0][2] = objects[30 * i + 12];
            enemies[i].scripts[1][0] = objects[30 * i + 13];
            enemies[i].scripts[1][1] = objects[30 * i + 14];
            enemies[i].scripts[1][2] = objects[30 * i + 15];
            enemies[i].scripts[2][2] = objects[30 * i + 18];
            enemies[i].branches[0][0] = objects[30 * i + 21];
            enemies[i].branches[0][1] = objects[30 * i + 22];
            enemies[i].branches[1][0] = objects[30 * i + 23];
            enemies[i].branches[2][0] = objects[30 * i + 25];
            enemies[i].positions[0][0] = objects[30 * i + 8];
            enemies[i].positions[0][1] = objects[30 * i + 9];
            enemies[i].positions[1][0] = objects[30 * i + 24];
            enemies[i].positions[1][1] = objects[30 * i + 26];
            enemies[i].positions[2][0] = objects[30 * i + 16];
            enemies[i].positions[2][1] = objects[30 * i + 17];
            enemies[i].frame = 0;
            enemies[i].state = 0;
            enemies[i].pixelX = enemies[i].tileX * 20 + 10;
            enemies[i].pixelY = enemies[i].tileY * 20 + 20;
            // Field 20 turns the object on from that level, and field 29 turns it off from that
            // level. When the off level is below the on level, the object is off only within that
            // inclusive range, for example off 3 and on 8 gives disabled at levels 3 to 8.
            if (objects[30 * i + 20] != 0 && objects[30 * i + 20] <= level) {
                enemies[i].enabled = 1;
            }
            if (objects[30 * i + 29] != 0 && objects[30 * i + 29] <= level) {
                enemies[i].enabled = 0;
            }
            if (objects[30 * i + 20] != 0 && objects[30 * i + 29] != 0 && objects[30 * i + 29] < objects[30 * i + 20]) {
                if (objects[30 * i + 29] <= level && level <= objects[30 * i + 20]) {
                    enemies[i].enabled = 0;
                    continue;
                }
                enemies[i].enabled = 1;
            }
        }
    }

    /**
     * Each chest slot uses 6 ints. Accepted slots are packed into preallocated chests entries from
     * index 0 in order, so `j` counts the chests actually placed.
     */
    private void loadDrops(int[] slots) {
        int j = 0;
        for (int i = 0; i < chestCount; ++i) {
            // A slot is skipped until the level reaches field 4, or once its dataTable flag,
            // indexed by field 5 minus one, is nonzero.
            if (level < slots[6 * i + 4] || dataTable[slots[6 * i + 5] - 1] != 0) continue;
            chests[j].tileX = slots[6 * i];
            chests[j].tileY = slots[6 * i + 1];
            // A code of 100 gives category 14 with quantity 100. Any other code splits into
            // category and quantity by tens, for example 62 gives category 6, quantity 2 and item
            // id field 3 minus one.
            if (slots[6 * i + 2] == 100) {
                chests[j].category = 14;
                chests[j].itemId = slots[6 * i + 3];
                chests[j].quantity = 100;
            } else {
                chests[j].category = slots[6 * i + 2] / 10;
                chests[j].itemId = slots[6 * i + 3] - 1;
                chests[j].quantity = slots[6 * i + 2] % 10;
            }
            chests[j].flagId = slots[6 * i + 5];
            chests[j].active = 1;
            if (chests[j].category < 13) {
                // loadMap leaves the item name in lastText, which becomes the chest label.
                this.loadMap(chests[j].category, chests[j].itemId, 0);
                chests[j].label = lastText;
            } else if (chests[j].category == 14) {
                chests[j].label = new StringBuffer().append(chests[j].itemId * chests[j].quantity).append("个").toString();
            }
            if (chests[j].category == 1) {
                chests[j].iconId = 9;
            } else if (chests[j].category == 2 || chests[j].category == 3) {
                chests[j].iconId = 7;
            } else if (chests[j].category == 4 || chests[j].category == 5) {
                chests[j].iconId = 8;
            } else if (chests[j].category == 6) {
                // For example, item 105 gives icon 21, and item 110 would give 22, which is
                // clamped to 21.
                chests[j].iconId = chests[j].itemId / 10 + 11;
                if (chests[j].iconId == 22) {
                    chests[j].iconId = 21;
                }
            } else if (chests[j].category == 11 || chests[j].category == 12) {
                chests[j].iconId = 10;
            } else {
                chests[j].iconId = 3;
            }
            ++j;
        }
    }

    /**
     * Each region uses 7 ints: x start (mod 100), y start, x end, y end, and a pair of condition
     * values at 4 and 6. Cells are addressed row-major in mapLayers as y*mapSize[0]+x. For a 3x2
     * rectangle, six cells are visited.
     */
    private void markRegions() {
        // While aimed is 1, region conditions are tested against bonus instead of level.
        int i = aimed == 1 ? bonus : level;
        for (int k = 0; k < dropCount; ++k) {
            int j = drops[7 * k] % 100;
            int l = drops[7 * k + 2];
            int i1 = drops[7 * k + 1];
            int j1 = drops[7 * k + 3];
            for (int k1 = 0; k1 < l - j + 1; ++k1) {
                for (int l1 = 0; l1 < j1 - i1 + 1; ++l1) {
                    // Codes below 100 compare field 4 and field 6 with the chosen level. Codes
                    // from 100 compare bigTable at index field 4 against field 6.
                    if (drops[7 * k] < 100 && (drops[7 * k + 4] <= i || drops[7 * k + 6] >= i) || drops[7 * k] >= 100 && bigTable[drops[7 * k + 4]] >= drops[7 * k + 6]) {
                        // A met condition removes the marker: a remainder of 9 also clears the
                        // layer 1 cell, and a remainder of 8 is only subtracted.
                        if (mapLayers[3][(l1 + i1) * mapSize[0] + (j + k1)] % 20 == 9) {
                            mapLayers[1][(l1 + i1) * mapSize[0] + (j + k1)] = 0;
                            mapLayers[3][(l1 + i1) * mapSize[0] + (j + k1)] -= 9;
                            continue;
                        }
                        if (mapLayers[3][(l1 + i1) * mapSize[0] + (j + k1)] % 20 == 8) {
                            mapLayers[3][(l1 + i1) * mapSize[0] + (j + k1)] -= 8;
                        }
                        continue;
                    }
                    // An unmet condition adds 9 once, and cells already holding remainder 8 or 9
                    // are left so the marker never stacks.
                    if (mapLayers[3][(l1 + i1) * mapSize[0] + (j + k1)] % 20 == 9 || mapLayers[3][(l1 + i1) * mapSize[0] + (j + k1)] % 20 == 8) continue;
                    mapLayers[3][(l1 + i1) * mapSize[0] + (j + k1)] += 9;
                }
            }
        }
    }

    /**
     * Each axis is clamped: near the start the offset is 0, near the far edge it pins to map size
     * minus view size, and otherwise it follows the target. For example, with a 240-wide view and
     * centre margin, x=300 on a 40-tile map gives 300-120 = 180. The vertical view excludes 40
     * pixels, and scrollBase is added last on both axes.
     */
    private void fadeTo(int x, int y) {
        if (x <= viewMargin[0]) {
            cameraOffset[0] = 0;
        } else if (x >= mapSize[0] * 20 - viewMargin[0]) {
            if (mapSize[0] * 20 > screenSize2[0]) {
                cameraOffset[0] = mapSize[0] * 20 - screenSize2[0];
            } else {
                cameraOffset[0] = 0;
            }
        } else {
            cameraOffset[0] = x - (screenSize2[0] >> 1);
        }
        if (y <= viewMargin[1]) {
            cameraOffset[1] = 0;
        } else if (y >= mapSize[1] * 20 - (screenSize2[1] - viewMargin[1] - 40)) {
            if (mapSize[1] * 20 > screenSize2[1] - 40) {
                cameraOffset[1] = mapSize[1] * 20 - (screenSize2[1] - 40);
            } else {
                cameraOffset[1] = 0;
            }
        } else {
            cameraOffset[1] = y - viewMargin[1];
        }
        cameraOffset[0] = cameraOffset[0] + scrollBase[0];
        cameraOffset[1] = cameraOffset[1] + scrollBase[1];
    }

    /**
     * Because pixel Y marks a tile's bottom edge, an exact multiple of 20 belongs to the row
     * above. For example, targetY 60 gives gridY 2, matching tile 2's pixelY of 60, while 61 gives
     * gridY 3.
     */
    private void updateTileCoords() {
        gridX = this.targetX / 20;

        if (this.targetY % 20 == 0) {

            gridY = this.targetY / 20 - 1;
        } else {
            gridY = this.targetY / 20;
        }
    }

}
