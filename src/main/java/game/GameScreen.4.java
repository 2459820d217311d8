/*
 * Holds the game screen's state in many parallel int tables and works on it in a few ways. It
 * filters the four catalogs into a paged list, drops items into ten chest slots, loads images and
 * can rewrite their bytes first, resets and seeds the tables for a new game, and builds
 * fixed-width request strings. Most methods talk only through fields: buildCatalogList fills
 * newtable and resets the list cursor, spawnRandomEvent fills a chest slot, and buildPacket leaves
 * its text in tempertxt and the length in movepos. initGame sets primary, which startNewGame then
 * reads to pick its starting values.
 */
package game;

import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Most fields are flat tables of fixed-size records addressed by index arithmetic rather than
 * objects, so the record width of each table must stay the same in every method that reads it.
 */
final class GameScreen extends ScreenPainter implements Runnable {
    private Thread gameThread;
    private String message;
    private String title;
    private int mode;
    private boolean running;
    private byte phase;
    private int[] palette;
    private int[] palettes;
    private String accountId;
    private int gameloops;
    private int shstep;
    private int shspstep;
    private int talkstep;
    private int whereattack;
    private int showstep;
    private int talkwhich;
    private int level;
    private int warmsti;
    private int[] eventta;
    private int progress;
    /**
     * Indexed by area; buildCatalogList compares each catalog row's entry 2 against
     * counters[area].
     */
    private int[] counters;
    private int[] columnrow;
    private int[][] events;
    private int[][] eventaward;
    private int levelpage;
    private int selectedRow;
    private int listPage;
    private int subposition;
    private int extraValue;
    private int countpage;
    private int[] stats;
    private int[] fightcheck;
    private int[] city;
    private String tempertxt2;
    private int eventType;
    /**
     * Rows of 5 ints copied from one catalog; newtablecount is its row count, always 15 or a
     * multiple of 5 when set by buildCatalogList.
     */
    private int[] newtable;
    private int newtablecount;
    private int area;
    private int cursor;
    private int exitFlag;
    private Unit[] units;
    private int candidatecount;
    /**
     * Records of 4 ints: result type, value, count and percent chance, read by spawnRandomEvent at
     * offsets (j << 2) + 0..3.
     */
    private int[] candidate;
    /**
     * Entry index-1 holds the row count of catalog index, for catalogs 1 to 4.
     */
    private int[] listSizes;
    private int[] catalogA;
    private int[] catalogB;
    private int[] catalogC;
    private int[] catalogD;
    /**
     * Ten drop slots; a slot is free while its active field is 0.
     */
    private Drop[] chest;
    private int tempca;
    /**
     * Set to 1 when a timed drop fires, so the same timed branch does not fire again while it
     * stays set.
     */
    private int eventcon;
    private int lastCard;
    private int movewalk;
    private int cangetcard;
    private int comdifficult;
    int primary;
    private int kx;
    private int ky;
    private int[] ubi;
    private int initBlood;
    private int initEnergy;
    private int baseStep;
    private int stepOffset;
    private int[][] cards;
    private int[][] awardcount;
    private int[][] bosscard;
    private int[] cardglevel;
    private int shopstep;
    private int loopcount;
    private int[][] cardgoals;
    private int[][] goods;
    private int tempawardnum;
    private int tempaward;
    private int[][] attributes;
    private int[][][] mapitems;
    private int mapcomy;
    private int mapcomx;
    private int gameMode;
    private int shoptimescount;
    private int[][] bosstables;
    private int[] shoptime;
    private String tempertxt;
    private int movepos;
    private int[][] shopgoods;
    private int[][] itemtable;
    private int[][] listEntries;
    private int showcountpage;

    /**
     * Index must be 1 to 4, choosing catalogA to catalogD. A row is kept when its entry 2 is at
     * most counters[area] and its entry 4 is at most level; catalog 1 also keeps every row while
     * eventType is 7. A first pass counts the kept rows and a second copies them, so the table is
     * sized before it is filled.
     */
    private void buildCatalogList(int index) {
        int count = 0;
        int j = 0;
        int k = 0;
        
        // An empty catalog returns here and leaves newtable and newtablecount as they were; only
        // the cursor is reset.
        if (listSizes[index-1] <= 0) {
            selectedRow = 0;
            listPage = 0;
            subposition = 0;
            return;
        }
        
        // Counting pass; its tests must match those of the copy pass below, or k could run past
        // the end of newtable.
        for (j = 0; j < listSizes[index-1]; j++) {
            if (index == 1) {
                if ((catalogA[j*5+2] <= counters[area] && catalogA[j*5+4] <= level) || eventType == 7) count++;
            } else if (index == 2) {
                if (catalogB[j*5+2] <= counters[area] && catalogB[j*5+4] <= level) count++;
            } else if (index == 3) {
                if (catalogC[j*5+2] <= counters[area] && catalogC[j*5+4] <= level) count++;
            } else if (index == 4) {
                if (catalogD[j*5+2] <= counters[area] && catalogD[j*5+4] <= level) count++;
            }
        }
        
        // at least 15 rows, otherwise rounded up to whole pages of 5
        if (count < 16) count = 15;
        else if (count % 5 != 0) count = ((count / 5) + 1) * 5;
        
        // Worked sizes: 7 kept rows give 15, 16 give 20, 17 give 20 and 20 stay 20.
        newtablecount = count;
        newtable = new int[newtablecount * 5];
        for (j = 0; j < newtablecount; j++) {
            // Rows after the last kept one keep 0 in entry 0, which marks them as padding; kept
            // rows are overwritten by the copy pass.
            newtable[j*5] = 0;
        }
        
        k = 0;
        for (j = 0; j < listSizes[index-1]; j++) {
            if (index == 1) {
                if ((catalogA[j*5+2] <= counters[area] && catalogA[j*5+4] <= level) || eventType == 7) {
                    newtable[k*5] = catalogA[j*5];
                    newtable[k*5+1] = catalogA[j*5+1];
                    newtable[k*5+2] = catalogA[j*5+2];
                    newtable[k*5+3] = catalogA[j*5+3];
                    newtable[k*5+4] = catalogA[j*5+4];
                    k++;
                }
            } else if (index == 2) {
                if (catalogB[j*5+2] <= counters[area] && catalogB[j*5+4] <= level) {
                    newtable[k*5] = catalogB[j*5];
                    newtable[k*5+1] = catalogB[j*5+1];
                    newtable[k*5+2] = catalogB[j*5+2];
                    newtable[k*5+3] = catalogB[j*5+3];
                    newtable[k*5+4] = catalogB[j*5+4];
                    k++;
                }
            } else if (index == 3) {
                if (catalogC[j*5+2] <= counters[area] && catalogC[j*5+4] <= level) {
                    newtable[k*5] = catalogC[j*5];
                    newtable[k*5+1] = catalogC[j*5+1];
                    newtable[k*5+2] = catalogC[j*5+2];
                    newtable[k*5+3] = catalogC[j*5+3];
                    newtable[k*5+4] = catalogC[j*5+4];
                    k++;
                }
            } else if (index == 4) {
                if (catalogD[j*5+2] <= counters[area] && catalogD[j*5+4] <= level) {
                    newtable[k*5] = catalogD[j*5];
                    newtable[k*5+1] = catalogD[j*5+1];
                    newtable[k*5+2] = catalogD[j*5+2];
                    newtable[k*5+3] = catalogD[j*5+3];
                    newtable[k*5+4] = catalogD[j*5+4];
                    k++;
                }
            }
        }
        
        // Puts the cursor on the first row of the first page so it cannot point past the new list.
        selectedRow = 0;
        listPage = 0;
        subposition = 0;
    }

    /**
     * Drops at most one item at unit type's position. Two timed branches, keyed to the wall clock,
     * give fixed rewards. Otherwise the unit's own drop or a candidate record is rolled against a
     * percent chance raised by attributes[7][1] * 5.
     */
    private void spawnRandomEvent(int type) {
        int cand[] = new int[6];
        int found = 0;
        int start = 0;
        int i = 0, j = 0, kk = 0;
        int rand = 0;
        int l = 0;
        int find = 0;
        int result = 0;
        int slotFound = 0;
        
        // True during the first 2000 ms of every 1800000 ms; units of kind 1 never get timed
        // drops.
        if (System.currentTimeMillis() % 1800000 < 2000 && eventcon == 0 && units[type].kind != 1) {
            if (units[type].level < 10) rand = 2;
            else if (units[type].level >= 10 && units[type].level < 20) rand = 5;
            else if (units[type].level >= 20 && units[type].level < 30) rand = 8;
            else {
                // Levels below 30 use fixed values 2, 5 and 8; from 30 on a roll of 0 to 4 gives
                // 11, 14, 17, 20 or 23, and a roll of 5 gives 27.
                rand = randomInt(0, 5);
                if (rand < 5) rand = 11 + rand * 3;
                else rand = rand + 27 - 5;
            }
            
            // An even lastCard gives result 4 or 5, an odd one 2 or 3, picked by the parity of the
            // clock.
            if (lastCard % 2 == 0) {
                if (System.currentTimeMillis() % 2 == 0) result = 4; else result = 5;
            } else {
                if (System.currentTimeMillis() % 2 == 0) result = 2; else result = 3;
            }
            
            kk = rand;
            rand = 1;
            find = 1;
            eventcon = 1;
        } else if (System.currentTimeMillis() % 600000 < 2000 && eventcon == 0 && units[type].kind != 1) {
            // Tier is level / 10 capped at 9; for example level 35 with lastCard 6 gives kk = 40 +
            // 2 * 10 + 3 = 63.
            rand = units[type].level / 10;
            if (rand > 9) rand = 9;
            result = 4;
            kk = 40 + (lastCard % 4) * 10 + rand;
            rand = 1;
            find = 1;
            eventcon = 1;
        } else {
            // Chooses between the unit's own drop and a candidate record; kind 1 units always use
            // their own drop.
            rand = randomInt(0, 2);
            if (units[type].kind == 1) rand = 0;
            
            if (rand == 0) {
                if (units[type].dropType > 0) {
                    // Example: dropRate 20 and attributes[7][1] of 2 succeed when the roll is at
                    // most 30. A dropType of 0 or less leaves rand at 0, so nothing drops.
                    j = randomInt(0, 100);
                    if (j <= units[type].dropRate + attributes[7][1] * 5) {
                        result = units[type].dropType;
                        kk = units[type].dropValue;
                        find = 1;
                        rand = 1;
                    } else {
                        rand = 0;
                    }
                }
            } else {
                if (candidatecount > 0) {
                    // look for a candidate matching an event's entries 3 and 4; only the first match is taken
                    found = 1;
                    for (i = 0; i < 11; i++) {
                        j = 0;
                        // An event is matched only when its entry 1 is nonzero or its entry 2 is
                        // 3. A candidate matches when its type equals entry 3 and its value equals
                        // entry 4 minus 1.
                        if (events[i][1] != 0 || events[i][2] == 3) {
                            while (j < candidatecount && found == 1) {
                                if (candidate[j << 2] == events[i][3] && candidate[(j << 2) + 1] == (events[i][4] - 1)) {
                                    found = 0;
                                    cand[start] = j;
                                    start++;
                                }
                                j++;
                            }
                        }
                    }
                    if (start == 0) {
                        // With no match, any candidate may be picked.
                        l = randomInt(0, candidatecount-1);
                    } else {
                        l = cand[randomInt(0, start)];
                    }
                    j = randomInt(0, 100);
                    // A candidate count of 0 is stored as 1, so the dropped amount is never zero.
                    if (j <= candidate[(l << 2) + 3] + attributes[7][1] * 5) {
                        result = candidate[l << 2];
                        kk = candidate[(l << 2) + 1];
                        find = candidate[(l << 2) + 2];
                        if (find == 0) find = 1;
                        rand = 1;
                    } else {
                        rand = 0;
                    }
                } else {
                    rand = 0;
                }
            }
        }
        // Only result types 1 to 12 go on to create a drop.
        rand = (rand == 1 && result > 0 && result < 13) ? 1 : 0;
        if (rand == 1) {
            // first free drop slot
            slotFound = 0;
            start = 0;
            // Takes the first inactive slot; with all ten in use the drop is lost.
            for (i = 0; i < 10; i++) {
                if (slotFound == 0 && chest[i].active == 0) {
                    start = i;
                    slotFound = 1;
                }
            }
            if (slotFound == 1) {
                chest[start].x = units[type].x;
                chest[start].y = units[type].y;
                chest[start].type = result;
                chest[start].value = kk;
                chest[start].count = find;
                chest[start].state = 0;
                // startTime holds the gameloops value so later frames can time the drop.
                chest[start].startTime = gameloops;
                chest[start].frame = 0;
                chest[start].active = 1;
                if (result == 1) chest[start].icon = 9;
                else if (result == 2 || result == 3) chest[start].icon = 7;
                else if (result == 4 || result == 5) chest[start].icon = 8;
                else if (result == 6) {
                    // Example: value 45 gives icon 15; value 110 would give 22, which is held at
                    // 21.
                    chest[start].icon = (chest[start].value / 10) + 11;
                    if (chest[start].icon == 22) chest[start].icon = 21;
                } else if (result == 11 || result == 12) chest[start].icon = 10;
                else chest[start].icon = 3;
                
                if (result < 13) {
                    // The label is copied from tempertxt2 straight after this loadMap call, so it
                    // takes whatever text that call leaves there.
                    loadMap(result, kk, 0);
                    chest[start].label = tempertxt2;
                } else {
                    // The label is the total kk * find followed by a fixed suffix.
                    chest[start].label = new StringBuffer().append(kk * find).append("两").toString();
                }
            }
        }
        // eventcon is cleared on each call outside the first 2000 ms of every 360000 ms. Since
        // 1800000 is a multiple of 360000, it stays set through the whole 30-minute window, so
        // that branch fires once per window.
        if (System.currentTimeMillis() % 360000 >= 2000) {
            eventcon = 0;
        }
    }

    /**
     * Type 0 decodes the file directly. Any other type reads the raw bytes, finds a chunk (offset
     * a, length b) and rewrites it before decoding: Types 1 and 3 transform it, and Type 2
     * recolors it from palette and palettes. Any exception is swallowed and leaves image[Index]
     * unchanged.
     */
    private void loadImage(String file, Image[] image, int Index, int Type) {
        byte img0[] = null;
        int a = 0, b = 0;
        InputStream iss = null;
        
        try {
            if (Type == 0) {
                image[Index] = Image.createImage(file);
            } else {
                iss = this.getClass().getResourceAsStream(file);
                img0 = new byte[iss.available()];
                // The buffer is sized from available() and filled in one read, before the stream
                // is closed.
                iss.read(img0, 0, iss.available());
                iss.close();
                a = ImageCodec.findChunk(img0);
                b = ImageCodec.chunkLength(img0, a);
                if (Type == 1 || Type == 3) ImageCodec.transform(img0, a, b, Type);
                else if (Type == 2) ImageCodec.recolor(img0, a, b, palette, palettes);
                // finish runs on the chunk at offset a after either kind of rewrite, before the
                // bytes are decoded.
                ImageCodec.finish(img0, a);
                image[Index] = Image.createImage(img0, 0, img0.length);
            }
        } catch (Exception exception) {}
    }

    /**
     * startbegin 0 takes primary and comdifficult from exitFlag; any other value forces both to 1.
     */
    private void initGame(int startbegin) {
        if (startbegin == 0) {
            primary = exitFlag;
            comdifficult = exitFlag;
        }
        else {
            primary = 1;
            comdifficult = 1;
        }
        movewalk = 119;
        kx = 7;
        ky = 9;
        mapcomy = 0;
        mapcomx = 0;
        tempca = 0;
        talkwhich = 0;
        level = 0;
        warmsti = 0;
        progress = 0;
        showstep = 1;
        talkstep = 1;
        whereattack = 0;
        tempca = 0;
        // Clears the shared tables before the counters below are set, so nothing from an earlier
        // game remains.
        clearTables();
        shstep = 0;
        shspstep = 0;
        // Reads ubi[4] as it stands when called; for example ubi[4] of 15 gives 200 + 300 = 500.
        tempaward = 200 + ubi[4] * 20;
        tempawardnum = 30;
        ubi[11] = 10000;
    }

    /**
     * Zeroes fixed regions of the shared tables; each array must be at least as large as the
     * bounds used here, or an ArrayIndexOutOfBoundsException is thrown.
     */
    private void clearTables() {
        int i = 0, j = 0, k = 0;
        
        for (i = 0; i < 5; i++) {
            for (j = 0; j < 2; j++) {
                awardcount[i][j] = 0;
            }
        }
        
        shoptimescount = 0;
        for (i = 0; i < 10; i++) {
            shoptime[i] = 0;
        }
        
        for (i = 0; i < 10; i++) {
            for (j = 0; j < 5; j++) {
                bosstables[i][j] = 0;
            }
        }
        
        // Only rows 0 to 3 of cardgoals are cleared.
        for (i = 0; i < 4; i++) {
            cardgoals[i][0] = 0;
            cardgoals[i][1] = 0;
            cardgoals[i][2] = 0;
        }
        
        for (i = 0; i < 10; i++) {
            cardglevel[i] = 0;
        }
        
        for (i = 0; i < 5; i++) {
            for (j = 0; j < 3; j++) {
                cards[i][j] = 0;
            }
        }
        
        for (i = 0; i < 15; i++) {
            for (j = 0; j < 2; j++) {
                attributes[i][j] = 0;
            }
        }

        for (i = 0; i < 8; i++) {
            for (j = 0; j < 2; j++) {
                bosscard[i][j] = 0;
            }
        }
        
        for (i = 0; i < 50; i++) {
            for (j = 0; j < 12; j++) {
                goods[i][j] = 0;
            }
        }
        
        for (i = 0; i < 101; i++) {
            fightcheck[i] = 0;
        }
        
        for (i = 0; i < 11; i++) {
            for (j = 0; j < 27; j++) {
                events[i][j] = 0;
            }
        }
        
        for (i = 0; i < 2; i++) {
            for (j = 0; j < 15; j++) {
                for (k = 0; k < 2; k++) {
                    mapitems[i][j][k] = 0;
                }
            }
        }

        for (i = 0; i < 4; i++) {
            counters[i] = 0;
        }

        for (i = 0; i < 60; i++) {
            columnrow[i] = 0;
        }
    }

    /**
     * Seeds a fresh game from primary: starting stats, event tables, starting items, boss cards
     * and equipment. clearTables runs in the middle, so only the values written after it survive.
     */
    private void startNewGame() {
        int i = 0, j = 0;
        int unitta[] = new int[13];
        unitta[0] = 101;
        unitta[1] = 3;
        unitta[2] = 3;
        unitta[3] = 8;
        unitta[4] = 8;
        unitta[5] = 101;
        unitta[8] = 1;
        unitta[12] = 1;
        int itemta[] = new int[22];
        itemta[1] = 1;
        itemta[2] = 4;
        itemta[3] = 102;
        itemta[4] = 27;
        itemta[9] = 13;
        itemta[10] = 1;
        itemta[11] = 1;
       
        ubi[0] = 1;
        ubi[1] = 0;
        // primary 0 and other values get different starting values in ubi[4] to ubi[7].
        if (primary == 0) {
            ubi[4] = 15;
            ubi[5] = 5;
            ubi[6] = 8;
            ubi[7] = 8;
        } else {
            ubi[4] = 12; 
            ubi[5] = 8;
            ubi[6] = 9;
            ubi[7] = 7;
        }
        ubi[8] = 0;
        initgameattack(primary);
        initgameshield(primary);
        
        ubi[12] = 0;
        ubi[13] = 0;
        ubi[14] = 0;
        ubi[15] = 0;
        ubi[16] = 0;
        ubi[17] = 0;
        ubi[18] = 0;
        ubi[19] = 0;
        ubi[20] = 0;
        ubi[21] = 0;
        // ubi[2] and ubi[3] are copied from initBlood and initEnergy only after initgameblood has
        // run.
        initgameblood(0);
        ubi[2] = initBlood;
        ubi[3] = initEnergy;
        baseStep = 8;
        stepOffset = 0;
        shopstep = 0;
        tempaward = 200 + ubi[4] * 20;
        tempawardnum = 30;
        cangetcard = 1;
        gameMode = 2;
        // Runs after ubi is set, because it does not touch ubi, and before eventta, events,
        // eventaward, cardgoals and bosscard are seeded, which it would otherwise wipe.
        clearTables();
        loopcount = 0;
        progress = 0;
        for (i = 0; i < 13; i++) {
            eventta[i] = unitta[i];
        }
        // Fills events[0] columns 0 to 21; columns 22 to 26 stay 0 from clearTables.
        for (i = 0; i < 22; i++) {
            events[0][i] = itemta[i];
        }

        talkwhich = 1;
        level = 0;
        warmsti = 0;
        showstep = 0;
        talkstep = 0;
        ubi[11] = 200;
        for (i = 0; i < 15; i++) {
            for (j = 0; j < 2; j++) {
                eventaward[j][0] = 0;
            }
        }
        eventaward[0][0] = 31;
        eventaward[1][0] = 20;
        eventaward[2][0] = 57;
        eventaward[3][0] = 100;
        eventaward[4][0] = 10;

        for (i = 0; i < 10; i++) {
            cardglevel[i] = 0;
        }
        // Replaced by a new 6-row array, because clearTables only covers 4 rows.
        cardgoals = new int[6][3];
        cardgoals[0][0] = 1;
        cardgoals[0][1] = 0;
        cardgoals[0][2] = 550;

        for (i = 1; i < 6; i++) {
            cardgoals[i][0] = 0;
            cardgoals[i][1] = 0;
            cardgoals[i][2] = 0;
        }
        
        // Each loadMap is followed by findFreeSlot(city), and the first one depends on primary.
        if (primary == 0) {
            loadMap(2, 0, 0);
            findFreeSlot(city);
        }
        else {
            loadMap(3, 0, 0);
            findFreeSlot(city);
        }
        loadMap(4, 0, 0);
        findFreeSlot(city);
        loadMap(5, 0, 0);
        findFreeSlot(city);
        loadMap(5, 40, 0);
        findFreeSlot(city);
        
        handleEvent(1, 0, 3);
        
        // Four boss-card pairs are seeded and then matched by the equip calls below.
        bosscard[0][0] = 2;
        bosscard[0][1] = 0;
        bosscard[1][0] = 4;
        bosscard[1][1] = 1;
        bosscard[2][0] = 5;
        bosscard[2][1] = 2;
        bosscard[3][0] = 5;
        bosscard[3][1] = 3;
        equip(2, 0, 0);
        equip(4, 1, 1);
        equip(5, 2, 3);
        equip(5, 3, 0);
        // Called again after the equip calls, so whatever they derive reflects the state those
        // calls leave.
        initgameattack(primary);
        initgameshield(primary);
        cards[0][0] = 1;
        cards[0][1] = 4;
        cards[0][2] = 0;
    }

    /**
     * Builds the request text for the given request type into tempertxt and its length into movepos.
     */
    private void buildPacket(int nn) {
        // Base index for each levelpage; the item's absolute position is base + countpage * 5 +
        // subposition, for example levelpage 2, countpage 1 and subposition 3 give 41 + 5 + 3 =
        // 49.
        int wholepos[] = new int[5];
        wholepos[0] = 1;
        wholepos[1] = 31;
        wholepos[2] = 41;
        wholepos[3] = 53;
        wholepos[4] = 60;
        if (nn == 0) {
            tempertxt = "Af100";
            movepos = 5;
        }
        else if (nn == 11) {
            tempertxt = "Lf100";
            movepos = 5;
        }
        else if (nn == 1) {
            // Length 19 = 5 + 3 + 10 + 1, provided each value fits its width.
            tempertxt = new StringBuffer("Bf100").append(setzero(3, ubi[0])).append(setzero(10, ubi[1])).append(setzero(1, primary)).toString();
            movepos = 19;
        }
        else if (nn == 2) {
            byte bytedata[] = null;
            // Needs at least 5196 bytes. Each byte is cast to char, so negative bytes become chars
            // from 0xFF80 up rather than 0x80 to 0xFF.
            bytedata = SaveData.getBytes();
            char nouse[] = new char[5196];
            for (int i = 0; i < 5196; i++) {
                nouse[i] = (char)bytedata[i];
            }
            tempertxt = new StringBuffer("Cf100").append(new String(nouse)).toString();
            movepos = 5201;
        }
        else if (nn == 3) {
            tempertxt = "Df100";
            movepos = 5;
        }
        else if (nn == 4) {
            // shopgoods rows hold 5 ints per item at (countpage * 5 + subposition) * 5. Length 21
            // = 5 + 2 + 3 + 2 + 3 + 4 + 2.
            tempertxt = new StringBuffer("Ef100").append(setzero(2, wholepos[levelpage] + countpage * 5 + subposition)).append(setzero(3, showcountpage)).append(setzero(2, shopgoods[levelpage][(countpage * 5 + subposition) * 5])).append(setzero(3, shopgoods[levelpage][(countpage * 5 + subposition) * 5 + 1])).append(setzero(4, shopgoods[levelpage][(countpage * 5 + subposition) * 5 + 2])).append(setzero(2, shopgoods[levelpage][(countpage * 5 + subposition) * 5 + 3])).toString();
            movepos = 21;
        }
        else if (nn == 5) {
            tempertxt = new StringBuffer("Ff100").append(accountId).append(setzero(2, wholepos[levelpage] + countpage * 5 + subposition)).toString();
            // city[4] is overwritten with the item's entry 2 before city is written out.
            city[4] = shopgoods[levelpage][(countpage * 5 + subposition) * 5 + 2];
            for (int i = 0; i < 12; i++) {
                tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(setzero(4, city[i])).toString();
            }
            // 66 = 5 + 11 + 2 + 12 * 4, which holds only when accountId is 11 characters.
            movepos = 66;
        }
        else if (nn == 6) {
            tempertxt = "Gf100";
            tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(setzero(3, showcountpage)).toString();
            for (int i = 0; i < 12; i++) {
                if (i == 4) {
                    // Field 4 uses the item's own value only when its entry 1 is 2 to 5, otherwise
                    // stats[1]. This test comes before the showcountpage 100 test, so field 4
                    // still reads itemtable[100].
                    if (itemtable[showcountpage][1] > 1 && itemtable[showcountpage][1] < 6) tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(setzero(4, itemtable[showcountpage][i])).toString();
                    else tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(setzero(4, stats[1])).toString();
                } else if (showcountpage == 100) {
                    tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(setzero(4, 0)).toString();
                } else {
                    tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(setzero(4, itemtable[showcountpage][i])).toString();
                }
            }
            // 56 = 5 + 3 + 12 * 4.
            movepos = 56;
        }
        else if (nn == 7) {
            tempertxt = "Hf100";
            tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(setzero(3, showcountpage)).toString();
            tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(setzero(4, stats[1])).toString();
            // 12 = 5 + 3 + 4.
            movepos = 12;
        }
        else if (nn == 8) {
            tempertxt = "If100";
            if (accountId.length() == 10) {
                // A 10-character id gets a '0' inserted after its third character, so it is always
                // 11 long: "abcdefghij" becomes "abc0defghij", which makes 5 + 11 + 3 + 4 = 23.
                tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(accountId.substring(0, 3)).append("0").append(accountId.substring(3, 10)).toString();
            } else {
                tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(accountId).toString();
            }
            tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(setzero(3, showcountpage)).toString();
            tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(setzero(4, stats[1])).toString();
            movepos = 23;
        }
        else if (nn == 99) {
        }
        else if (nn == 9) {
            tempertxt = "Jf100";
            tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(setzero(3, showcountpage)).toString();
            tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(setzero(4, stats[1])).toString();
            movepos = 12;
        }
        else if (nn == 10) {
            tempertxt = "Kf100";
            tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(setzero(2, listEntries[countpage * 5 + subposition][1])).toString();
            tempertxt = new StringBuffer(String.valueOf(tempertxt)).append(setzero(3, showcountpage)).toString();
            // 10 = 5 + 2 + 3; the value written is entry 1 of the selected listEntries row.
            movepos = 10;
        }
    }

    /**
     * Left-pads the number with zeros to the given width.
     */
    private static String setzero(int number, int number1) {
        int zero = 0;
        String newtemp = "";
        for (zero = 0; zero < number - Integer.toString(number1).length(); zero++) {
            newtemp = new StringBuffer(String.valueOf(newtemp)).append("0").toString();
        }
        return new StringBuffer(String.valueOf(newtemp)).append(Integer.toString(number1)).toString();
    }

}
