/*
 * Drives scripted play on a grid of 20-pixel tiles. Actors are placed by tile, with a pixel anchor
 * at the tile's horizontal centre and bottom edge. The step methods move the player, a hero or an
 * enemy until it reaches a target tile, then advance scriptStep so the script can continue.
 * Triggers are 13-byte records read from /WineData.dat into statsUnit, and evaluateTrigger tests
 * them against map, position, party, inventory, key and chest state. getCaption fills listRows
 * with (type, index) rows for the item and store menus. enterLevel resets fade timing before
 * loading the level, and startLevel picks effect images and speaker from cutsSpeaking.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

// Game screen: actor placement, level entry, trigger checks, item lists and step movement.
final class GameScreen extends ScreenPainter implements Runnable {

    private main midlet;
    private Thread m_thread;

    private int gameMode;
    private boolean stop;
    private byte menuMode;
    private Image cursorImage;
    private Image backgroundImage;
    private Image[] mapImages;
    private Image[] actorImages;
    private Image[] itemImages;
    private Image[] faceImages;
    private long lastFrameTime;
    private int eventNumber;
    private int eventMode;
    private int level;
    /**
     * Moves forward once per finished script action; the step methods only advance it when the
     * mover has arrived, so a script step repeats until then.
     */
    private int scriptStep;
    /**
     * Holds the 13 bytes of the current trigger record, each shifted into 0..255. Index 12 selects
     * the trigger kind, index 11 can block it, and indexes 0..4 hold the map and coordinates it
     * tests.
     */
    private int[] statsUnit;
    private int[][] eventTable;
    private int[] cutsLines;
    private String[] cutsSpeaking;
    private int speechIndex;
    private int textOffset;
    private int textPage;
    private int tick;
    private int speakerSprite;
    /**
     * Compared by trigger kinds 4 and 5, and cleared whenever a trigger fires, so one press fires
     * at most one trigger.
     */
    private int pressedKey;
    private int chestIndex;
    private int chestSelected;
    private int[][] map;
    private Unit[] hero;
    private Enemy[] enemy;
    private CutPlom[] chest;
    private int fadeCounter;
    private int fadeLength;
    private int[] mapPos;
    private int textVisible;
    private int playerMoving;
    int partyActive;
    private int mapId;
    int difficulty;
    /**
     * The pixel anchor is the tile's centre in x and its bottom edge in y. The arrival tests in
     * stepPlayer use pixelX % 20 == 10 and pixelY % 20 == 0 to match this anchor.
     */
    private int pixelX;
    private int pixelY;
    private int tileX;
    private int tileY;
    private int[][] slotTable;
    private int[][] statsRouesCount;
    private int[] consumables;
    private int[][] itemTable;
    private int itemCount;
    /**
     * Each row is a (type, index) pair, cleared for 50 rows before every rebuild; index points
     * into itemTable, storeItems, or consumables for type 7.
     */
    private int[][] listRows;
    private int listSize;
    private int[][][] storeItems;
    private int direction;
    private int lastDirection;
    private InputStream stream;
    private DataInputStream dataStream;

    // type 0 = player, 1 = enemy, 2 = hero
    private void setActor(int type, int i, int x, int y, int d) {
        // Pixel positions come from the tile: for x = 3 and y = 2 the anchor is (70, 60), which
        // passes the arrival tests of the step methods.
        if (type == 0) {
            tileX = x;
            tileY = y;
            direction = d;
            lastDirection = d;
            pixelX = x * 20 + 10;
            pixelY = (y + 1) * 20;
            // A newly placed player always starts standing.
            playerMoving = 0;
        } else if (type == 1) {
            enemy[i].x = x;
            enemy[i].y = y;
            enemy[i].dir = d;
            enemy[i].xs = x * 20 + 10;
            enemy[i].ys = (y + 1) * 20;
        } else if (type == 2) {
            hero[i].x = x;
            hero[i].y = y;
            // Heroes also keep defaultDir as well as the current dir.
            hero[i].defaultDir = d;
            hero[i].dir = d;
            hero[i].xs = x * 20 + 10;
            hero[i].ys = (y + 1) * 20;
        }
    }


    private void startLevel() {
        // Stops the player, advances the script past this step and shows text from page 1 at
        // offset 0, before the speech images are loaded.
        playerMoving = 0;
        scriptStep++;
        textOffset = 0;
        textPage = 1;
        textVisible = 1;
        loadEffectImages();
    }

    private void loadEffectImages() {
        try {
            // Both images are cleared first, so a code outside the accepted ranges leaves no image
            // from the previous speech.
            cursorImage = null;
            backgroundImage = null;

            // Entry 2 * speechIndex must have at least two characters and the next entry at least
            // one. Shorter strings throw StringIndexOutOfBoundsException, which the IOException
            // handler does not catch.
            String sImg1 = cutsSpeaking[speechIndex << 1].substring(0, 2);
            String sImg2 = cutsSpeaking[(speechIndex << 1) + 1].substring(0, 1);
            byte b3[] = sImg1.getBytes();
            byte b4[] = sImg2.getBytes();
            // The second character of the first entry selects both the speaker sprite and the text
            // passed to loadText.
            speakerSprite = findSpriteIndex(b3[1]);
            if (b4[0] > 0 && b4[0] < 30) {
                // Codes 1..29 map to image files 5..33; for example, code 1 loads /em/5.png.
                cursorImage = Image.createImage("/em/" + (b4[0] + 4) + ".png");
            }

            if (b3[0] > 0 && b3[0] < 5) {  // pouze 1,2,3,4
                // At difficulty 0, code 1 uses /em/0.png in place of /em/1.png.
                if (b3[0] == 1 && difficulty == 0) {
                    backgroundImage = Image.createImage("/em/0.png");
                } else {
                    backgroundImage = Image.createImage("/em/" + b3[0] + ".png");
                }
            }
            loadText(b3[1],4);

        } catch (IOException ex) {}
    }

    private void enterLevel(int m_level, int x, int y, int z, int origX, int origY) {
        // Old phase images are released before the fade counters restart at 23 and the new level
        // is loaded.
        releasePhaseImages();
        fadeCounter = 23;
        fadeLength = 23;

        // Map id, tile and both direction fields are set before loadLevel and loadPhaseImages are
        // called, so they are already in place during the load.
        mapId = m_level;
        tileX = x;
        tileY = y;
        lastDirection = z;
        direction = z;
        loadLevel();
        loadPhaseImages();
    }

    // Reads one 13-byte trigger record; type 1 records start at offset 2226.
    private void loadLevelData(int type) {
        int i, p = 0;
        if (type == 1) {
            p = 2226;
        }
        try {
            // The file is reopened for every record, and the position is counted from the start.
            // Type 0 uses level * 13, for example level 4 gives 52. Type 1 uses 2226 +
            // (eventNumber - 1) * 13, for example event 3 gives 2252. Any other type reads from
            // offset 0.
            stream = getClass().getResourceAsStream("/WineData.dat");
            dataStream = new DataInputStream(stream);
            byte abyte0[] = new byte[13];
            if (type == 0) {
                p += level * 13;
            } else if (type == 1) {
                p += (eventNumber - 1) * 13;
            }
            dataStream.skip(p);
            dataStream.read(abyte0, 0, 13);
            // The streams are closed before the bytes are converted, so nothing stays open between
            // calls.
            closeStreams();
            for (i = 0; i < 13; i++) {
                // Adding 128 maps the signed byte range -128..127 onto 0..255, so a stored -128
                // becomes 0.
                statsUnit[i] = abyte0[i] + 128;
            }
        } catch (IOException ioexception) {}
    }

    private int evaluateTrigger() {
        int result = 0;
        boolean evaluate = false;
        int j = 0;

            // Returns 2 when the trigger fires and 0 otherwise. In event mode 1 every event is
            // evaluated, and event 2 also edits two map layers first.
            if (eventMode == 1) {
                if ((eventNumber == 2) || (eventNumber == 3)) {
                    evaluate = true;
                    if (eventNumber == 2) {
                        try {
                            // Layer 1 at index 26 * mapPos[0] + 17 is cleared and layer 3 at the
                            // same index loses 9; for mapPos[0] = 2 the index is 69. Any exception
                            // here is swallowed and evaluation still goes on.
                            map[1][26 * mapPos[0] + 17] = 0;
                            map[3][26 * mapPos[0] + 17] -= 9;
                        } catch(Exception ex) {}
                    }
                } else {
                    evaluate = true;
                }
            } else if (eventTable[0][0] == 0) {
                // Outside event mode 1, evaluation needs eventTable[0][0] == 0. A record with byte
                // 11 equal to 1 or 3 is then only evaluated while eventTable[0][22] is 1.
                if ((statsUnit[11] != 1 && statsUnit[11] != 3) || (eventTable[0][22] == 1)) {
                    evaluate = true;
                }
            }


        if (evaluate) {
            switch (statsUnit[12]) {
                case 0:  // je ihned
                    if (statsUnit[0] != 0) {
                        result = 2;
                    }
                    break;
                case 1:  // je control v danem poli
                    // The rectangle is inclusive. The record 5, 2, 3, 4, 6 fires on map 5 for
                    // tileX 2..4 and tileY 3..6.
                    if ((mapId == statsUnit[0]) && (statsUnit[1] <= tileX) && (tileX <= statsUnit[3]) && (statsUnit[2] <= tileY) && (tileY <= statsUnit[4])) {
                        result = 2;
                    }
                    break;
                case 2:  // je postava
                    // Byte 1 is used as a hero index without a bounds check.
                    if ((mapId == statsUnit[0]) && (partyActive == 1) && (hero[statsUnit[1]].followMode == 0)) {
                        result = 2;
                    }
                    break;
                case 3:  // je item v invetari
                    // Fires only if findInventoryIndex finds the item named by bytes 1 and 2 and
                    // its itemTable count in column 4 is at least byte 3.
                    if ((j = findInventoryIndex(statsUnit[1],statsUnit[2])) > -1) {
                        if (itemTable[j][4] >= statsUnit[3]) {
                            result = 2;
                        }
                    }
                    break;
                case 4:  // je tlacitko
                    if ((mapId == statsUnit[0]) && (pressedKey == statsUnit[1])) {
                        result = 2;
                    }
                    break;
                case 5:  // je tlacitko a chest
                    // Needs a selected chest at the record's coordinates that still holds a
                    // positive value.
                    if ((mapId == statsUnit[0]) && (chestSelected == 1) && (chest[chestIndex].x == statsUnit[1]) &&
                            (chest[chestIndex].y == statsUnit[2]) && (chest[chestIndex].value > 0)) {
                        result = 2;
                    }
                    break;
                default:
                    break;
            }
            if (result == 2) {
                pressedKey = 0;
            }
        }
        return result;
    }

    // Fills listRows with (type, index) pairs for list i and returns the list's row capacity.
    private int getCaption(int i) {
        int k = 0, m = 0, n = 0, y = 0, y2 = 0;
        // Resets all 50 rows and all 8 remembered positions before the chosen list is rebuilt.
        for (int y2a = 0; y2a < 50; y2a++) {
            for (int y2b = 0; y2b < 2; y2b++) {
                listRows[y2a][y2b] = 0;
            }
        }
        for (int y2c = 0; y2c < 8; y2c++) {
            cutsLines[y2c] = 0;
        }
        // Lists 11..15 and 20 and up come from storeItems[i - 11]; only its 15 slots with a
        // positive first value are listed.
        if (i >= 11 && (i < 16 || i > 19)) {
            for (y2 = 0; y2 < 15; y2++) {
                if (storeItems[i - 11][y2][0] > 0) {
                    listRows[n][0] = i;
                    listRows[n][1] = y2;
                    n++;
                }
            }
        } else {
            for (y2 = 0; y2 < itemCount; y2++) {
                switch (i) {
                    case 0:
                        // Lists type 2 and 3 items. The entry named by statsRouesCount[0][1] is
                        // left out while statsRouesCount[0][0] is positive; otherwise its row
                        // number is stored in cutsLines[0].
                        if (!(itemTable[y2][1] != 2 && itemTable[y2][1] != 3 || statsRouesCount[0][0] > 0 && statsRouesCount[0][1] == y2)) {
                            if (statsRouesCount[0][1] == y2) {
                                cutsLines[0] = n;
                            }
                            listRows[n][0] = itemTable[y2][1];
                            listRows[n][1] = y2;
                            n++;
                        }
                        break;
                    case 1:
                        // Same rule for type 4 items with an id below 40, using slot 1 of
                        // statsRouesCount and cutsLines.
                        if (!(itemTable[y2][1] != 4 || itemTable[y2][0] >= 40 || statsRouesCount[1][0] > 0 && statsRouesCount[1][1] == y2)) {
                            if (statsRouesCount[1][1] == y2) {
                                cutsLines[1] = n;
                            }
                            listRows[n][0] = itemTable[y2][1];
                            listRows[n][1] = y2;
                            n++;
                        }
                        break;
                    case 2:
                        // Same rule for type 5 items with an id below 40, using slot 2.
                        if (!(itemTable[y2][1] != 5 || itemTable[y2][0] >= 40 || statsRouesCount[2][0] > 0 && statsRouesCount[2][1] == y2)) {
                            if (statsRouesCount[2][1] == y2) {
                                cutsLines[2] = n;
                            }
                            listRows[n][0] = itemTable[y2][1];
                            listRows[n][1] = y2;
                            n++;
                        }
                        break;
                    case 5:
                    case 6:
                        // List 5 takes types 1..6 plus type 10; list 6 takes types 2..5. Every
                        // match is listed, and only the first statsRouesCount slot naming the item
                        // records its row.
                        if (i == 5) {
                            k = 0;  m = 7;
                        } else if (i == 6) {
                            k = 1;  m = 6;
                        }
                        if ( (itemTable[y2][1] > k && itemTable[y2][1] < m) || (i == 5 && itemTable[y2][1] == 10)) {
                            for (int y2d = 0; y2d < 8; y2d ++) {
                                if (statsRouesCount[y2d][1] != y2) {continue;}
                                // A slot value of 2 or 3 records into cutsLines[0]. A value of 4
                                // records into the slot's own entry for slots 1 and 4..7. A value
                                // of 5 records into cutsLines[3] for slot 3 and cutsLines[2]
                                // otherwise.
                                if (statsRouesCount[y2d][0] == 2 || statsRouesCount[y2d][0] == 3) {
                                    cutsLines[0] = n;
                                } else if (statsRouesCount[y2d][0] == 4) {
                                    switch (y2d) {
                                        case 1:
                                            cutsLines[1] = n;
                                            break;
                                        case 4:
                                            cutsLines[4] = n;
                                            break;
                                        case 5:
                                            cutsLines[5] = n;
                                            break;
                                        case 6:
                                            cutsLines[6] = n;
                                            break;
                                        case 7:
                                            cutsLines[7] = n;
                                            break;
                                    }
                                } else if (statsRouesCount[y2d][0] == 5) {
                                    if(y2d==3) {
                                        cutsLines[3] = n;
                                    } else {
                                        cutsLines[2] = n;
                                    }
                                }
                                break;
                            }
                            listRows[n][0] = itemTable[y2][1];
                            listRows[n][1] = y2;
                            n++;
                        }
                        break;
                    case 7:
                    case 8:
                        // Lists 7 and 8 take type i - 5, that is types 2 and 3, with slot 0's
                        // exclusion rule.
                        if (!(itemTable[y2][1] != i - 5 || statsRouesCount[0][0] > 0 && statsRouesCount[0][1] == y2)) {
                            if (statsRouesCount[0][1] == y2) {
                                cutsLines[0] = n;
                            }
                            listRows[n][0] = itemTable[y2][1];
                            listRows[n][1] = y2;
                            n++;
                        }
                        break;
                    case 9:
                        // List 9 takes type 5 items with an id of 40 or more, using slot 3.
                        if (!(itemTable[y2][1] != 5 || itemTable[y2][0] <= 39 || statsRouesCount[3][0] > 0 && statsRouesCount[3][1] == y2)) {
                            if (statsRouesCount[3][1] == y2) {
                                cutsLines[3] = n;
                            }
                            listRows[n][0] = itemTable[y2][1];
                            listRows[n][1] = y2;
                            n++;
                        }
                    break;
                    case 3:
                        // List 3 takes type 1 items that no slotTable entry of kind 1 already
                        // holds. Setting m to 6 ends the search, and y flags the match and is
                        // reset before leaving.
                        if (itemTable[y2][1] != 1) {continue;}
                        for (m = 0; m < 5; m++) {
                            if (!(slotTable[m][1] == y2 && slotTable[m][0] == 1)) {continue;}
                            m = 6;
                            y = 1;
                        }
                        if (y == 1) {
                            y = 0;
                            break;
                        }
                        listRows[n][0] = itemTable[y2][1];
                        listRows[n][1] = y2;
                        n++;
                    break;
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        // Each of lists 16..19 covers a band of ten ids of type 4. List 16 covers
                        // 40..49 and list 17 covers 50..59, with slots i - 12, so slots 4..7.
                        if (!(itemTable[y2][1] != 4 || itemTable[y2][0] <= 39 + (i - 16) * 10 ||
                                  itemTable[y2][0] >= 50 + (i - 16) * 10 || statsRouesCount[i - 12][0] > 0 && statsRouesCount[i - 12][1] == y2)) {
                            if (statsRouesCount[i - 12][1] == y2) {
                                cutsLines[i - 12] = n;
                            }
                            listRows[n][0] = itemTable[y2][1];
                            listRows[n][1] = y2;
                            n++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (i == 3) {
            // List 3 also appends each of the 10 consumables with a positive count that is not in
            // a kind-7 slotTable entry, as row (7, m).
            for (m = 0; m < 10; m++) {
                y = 0;
                y2 = 0;
                if (consumables[m] > 0) {
                    while(y < 5 && y2 == 0) {
                        if (slotTable[y][0] == 7 && slotTable[y][1] == m) {
                            y2 = 1;
                        }
                        y++;
                    }
                    if (y2 == 0) {
                        listRows[n][0] = 7;
                        listRows[n][1] = m;
                        n++;
                    }
                }
            }
        }
        int rows;
        // List 5 reports itemCount rows. Other lists report 15 rows below 16 entries, else n
        // rounded down to a multiple of 5; for example, 23 entries give 20.
        if (i == 5) {
            listSize = n;
            rows = itemCount;
        } else {
            listSize = n;
            if (n < 16) {
                rows = 15;
            } else {
                rows = n / 5 * 5;
            }
        }
        return rows;
    }

    // Walks the player toward tile v on axis dir (0 = x, 1 = y); on arrival faces d0.
    private void stepPlayer(int dir, int v, int v2, int d0) {
        // Called again each frame until arrival. Arrival needs the target tile and the pixel
        // anchor at tile centre, and only then does the script move on. A dir other than 0 or 1
        // does nothing, and the script waits.
        if (dir == 0) {
            if (tileX == v && pixelX % 20 == 10) {
                direction = d0;
                playerMoving = 0;
                scriptStep ++;
            } else {
                playerMoving = 1;
                // v2 is the walking direction used until arrival; d0 is the facing set on arrival.
                direction = v2;
            }
        } else if (dir == 1) {
            if (tileY == v && pixelY % 20 == 0) {
                direction = d0;
                playerMoving = 0;
                scriptStep ++;
            } else {
                playerMoving = 1;
                direction = v2;
            }
        }
    }

    // Walks hero id toward tile v on axis dir; on arrival faces d0.
    private void stepActor(int id, int dir, int v, int v2, int d0) {
        if (dir == 0) {
            if (hero[id].x == v && hero[id].xs % 20 == 10) {
                // walkDir -1 marks the hero as stopped.
                hero[id].walkDir = -1;
                hero[id].dir = d0;
                scriptStep ++;
            } else {
                // While walking, frame and lastFrame are set to 11 on every call.
                hero[id].frame = 11;
                hero[id].lastFrame = 11;
                hero[id].dir = v2;
                hero[id].walkDir = v2;
            }
        } else if (dir == 1) {
            if (hero[id].y == v && hero[id].ys % 20 == 0) {
                hero[id].walkDir = -1;
                hero[id].dir = d0;
                scriptStep++;
            } else {
                hero[id].frame = 11;
                hero[id].lastFrame = 11;
                hero[id].dir = v2;
                hero[id].walkDir = v2;
            }
        }
    }

    // Walks enemy id toward tile v on axis dir; on arrival faces d0.
    private void stepItem(int id, int dir, int v, int v2, int d0) {
        if (dir == 0) {
            if (enemy[id].x == v && enemy[id].xs % 20 == 10) {
                // The enemy's moving flag plays the part that walkDir plays for heroes.
                enemy[id].moving = 0;
                enemy[id].dir = d0;
                scriptStep ++;
            } else {
                enemy[id].dir = v2;
                enemy[id].moving = 1;
            }
        } else if (dir == 1) {
            if (enemy[id].y == v && enemy[id].ys % 20 == 0) {
                enemy[id].moving = 0;
                enemy[id].dir = d0;
                scriptStep ++;
            } else {
                enemy[id].dir = v2;
                enemy[id].moving = 1;
            }
        }
    }

}
