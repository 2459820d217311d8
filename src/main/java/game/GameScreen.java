/*
 * Runs the game's main canvas. It builds the game state, reads stored settings from a record
 * store, and drives a loop thread that applies pending screen switches and repaints. The
 * constructor fills the fixed-size tables, starts the loop thread, sizes the view from the
 * painter's screen size, and calls loadSettings, whose stored speed value sets the frame delay.
 * Other code asks for a switch by writing a code into nextScreen, and run() acts on it only while
 * actionTimer is 0, swapping image sets and state before each repaint and sleep. Soft-key labels
 * are drawn on every screen except 23, and hiding the canvas stops sound.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import unnamed.RecordWriter;

// Main game canvas: holds the game state, loads the saved settings and runs the
// screen-switch / repaint loop on its own thread.
final class GameScreen extends ScreenPainter implements Runnable {
    private main midlet;
    /**
     * The loop thread. run() keeps looping while this field is non-null, so setting it to null is
     * the only way the shown loop ends.
     */
    private Thread thread;
    /**
     * Holds the stored setting ints once loadSettings has read the record; its loaded flag tells
     * whether a record was found.
     */
    private SaveData saveData;
    /**
     * Replaced with a new SoundPlayer on every loadSettings call. Its volume comes from stored
     * value 1, or 3 when nothing is stored.
     */
    public SoundPlayer sound;
    private int stage;
    private int level2;
    /**
     * Left and right soft-key texts drawn by drawSoftLabels. setLabels replaces both together, and
     * an empty string hides that side.
     */
    private String leftLabel;
    private String label;
    /**
     * Starts at 0 and is set to 1 by hideNotify.
     */
    private byte mode2;
    /**
     * Together with paused, holds the sound id and loop flag captured by hideNotify when the
     * canvas is hidden.
     */
    private int timer;
    private boolean paused;
    private byte phase2;
    private boolean dirty;
    private boolean gameOver;
    private int mode3;
    private boolean paused2;
    private byte dir;
    private boolean unitsAlive;
    private Image backdrop;
    private int chrOffset;
    private Image[] tileImages;
    private Image[] cardImages;
    private Image[] attackFrames;
    private Image[] bubbleImages;
    private Image[] iconImages;
    private Image[] barImages;
    private Image[] hintImages;
    private Image[] tileImages2;
    private Image[] bossImages;
    private Image[] enemyImages;
    private Image[] uiImages;
    private Image[] iconImages2;
    private Image cursorImage;
    private Image backgroundImage;
    private Image[] effectImages;
    private Image[] effectImages2;
    private Image[] extraImages;
    private Image[] iconImages3;
    private Image[] uiImages2;
    private Image[] digitImages;
    private Image[] iconImages4;
    private Image[] battleImages;
    private Image[] fontFrames;
    private Image[] badgeFrames;
    private int[] palette;
    private int[] stats;
    private int battleCount;
    private long lastEventTime;
    private int soundId;
    private int animTimer;
    private int soundPending;
    private int frameCounter;
    private int frameTick;
    private int unitSprite;
    private int extraState;
    private int animTick;
    private int chapter;
    private String inputText;
    private int cursorIndex;
    private int frameTick2;
    private int animTick2;
    private int pushState;
    private int[][] spriteTable;
    private int savedIndex;
    /**
     * Pending screen-switch code read by run(). Codes 2, 5, 6, 8, 9, 10, 11, 12, 13, 21 and 22
     * each rebuild state, and 0 means nothing is pending. Codes that leave it at 1 get a final
     * step in the same pass that loads phase images and then clears it to 0.
     */
    private int nextScreen;
    private int panelOffset;
    private int actionType;
    private int facing;
    private int active;
    private int cooldown;
    /**
     * While this is non-zero, run() skips all switch handling and only repaints. Code 5, and any
     * switch whose prevScreenId is 23, set it to 2.
     */
    private int actionTimer;
    private int actionPhase;
    private int panelX;
    private int panelWidth;
    private int lineY;
    private int headerHeight;
    private int accumulated;
    private int bonus;
    private int aimed;
    private int ghostState;
    private int level;
    private int fadeStep;
    private int[] baseStats;
    private int lastArea;
    private int[] counters;
    private int[] bigTable;
    private int[][] eventTable;
    private String[] itemNames;
    private int[][] bonusTable;
    private int[] slotTemplate;
    private int[] occupied;
    private int cameraLocked;
    private int cameraX;
    private int cameraY;
    private String[] messages;
    private int animFrame;
    private int scrollOffset;
    private int active2;
    private int lineCount;
    private int hasReward;
    private int rewardType;
    private int rewardCount;
    private int battleFrame;
    private int battleStep;
    private int hits;
    private int active3;
    private int detailOpen;
    private int levelIndex;
    private int subState;
    private int selectedRow;
    private int actionSub;
    private int col;
    private int choice;
    private int confirmState;
    private int iconFrame;
    private int spawnCount;
    private int listExpanded;
    private int cursorRow;
    private int flagState;
    private int[] bonusStats;
    private int effectType;
    private int currentQuest;
    private int doorIndex;
    private int actionState;
    private int npcIndex;
    private int pressTimer;
    private int[] dataTable;
    private int pendingJump;
    private int blockFlag;
    private int[] mapHeader;
    private String lastText;
    private int mapOffsetX;
    private int coinCount;
    private int mapSeed;
    private int[] enemyStats;
    private int offsetY;
    private int[] counts;
    private int fee;
    private int mode;
    private int[] available;
    private int eventType;
    private int actionType2;
    private int[] battleParams;
    private int filteredCount;
    private int dialogType;
    private int areaIndex;
    private int actionValue;
    private int cursorX;
    private int moveLocked;
    private int frame2;
    private int moneyAmount;
    private int[][] battleTable;
    private String[] itemNames2;
    private int canEscape;
    private int craftResult;
    private int fadeLevel;
    private int fading;
    private int fadeSpeed;
    private int stepDx;
    private int stepDy;
    private int fadeAlpha;
    private int cameraX2;
    private int cameraY2;
    private int[] cellIndexes;
    private int queueSize;
    private int hasEvent;
    private int eventId;
    private int eventTurn;
    private int enemyTimer;
    private int menuFlagB;
    private int eventIndex;
    private String[] completionTexts;
    private int exitFlag;
    private int actionCode;
    private int[] bgIndexById;
    private int[] objIndexById;
    private int bgSet;
    private int homeY;
    private int bgCount;
    private int[] bgIds;
    private int objCount;
    private int[] objIds;
    private int[] chrData;
    private int[][] mapLayers;
    private int[] cameraOffset;
    private int[] scrollBase;
    private int[] blinkTimers;
    private String dialogText;
    private String countText;
    private String[] labels;
    private int dialogState;
    private int dialogStartTime;
    private int dialogStep;
    private int triggerCount;
    private int[] triggers;
    private int linkCount;
    private int[] links;
    private int spriteCount;
    private Unit[] units;
    private int enemyCount;
    private int[] enemyGroup;
    private Enemy[] enemies;
    private int messageCount;
    private int enemySlotCount;
    private int[] enemySlotData;
    private int[] drops;
    private int dropCount;
    private int chestCount;
    private int candidateCount;
    private int[] candidates;
    private int[] listSizes;
    private int[] catalogA;
    private int[] catalogB;
    private int[] catalogC;
    private int[] catalogD;
    private int decoCount;
    private int[] decos;
    private GameFont[] chests;
    private Actor[] bullets;
    private Effect[] projectiles;
    private int[] exitData;
    /**
     * Screen currently shown. Value 23 also suppresses the soft-key labels.
     */
    private int screenId;
    /**
     * Checked in run()'s final switch step. When it is 23, the switch also arms actionTimer and
     * actionPhase.
     */
    private int prevScreenId;
    private int prevScreen;
    /**
     * Copy of the painter's screenSize, taken after initScreen. setScreenSize overwrites it with
     * 240×320.
     */
    private int[] screenSize2;
    /**
     * Screen centre, computed by halving width and height with a right shift.
     */
    private int[] anchor;
    private int originX;
    private int originY;
    /**
     * Half the width, and half of the height minus 40, plus 20. For a 320-pixel height this is
     * (280 / 2) + 20 = 160.
     */
    private int[] viewMargin;
    private int[] mapSize;
    private int nextState;
    private int moveState;
    private int dialogHold;
    private int flagA;
    /**
     * When hasSave and bonusFlag2 are both 1, code 2 loads the skill and character image sets and
     * codes 21/22 release them again.
     */
    int bonusFlag2;
    private int animationBlock;
    private int levelNum;
    /**
     * Stored setting 0, or 7 when nothing is stored. setFrameDelay turns it into the frame delay.
     */
    private int count;
    /**
     * Milliseconds run() sleeps between frames, minus one. It is derived from count by
     * setFrameDelay.
     */
    private int frameDelay;
    private int actionFlag;
    private int autoNext;
    private int encounterId;
    private String[] itemLabels;
    private int itemIndex;
    private int optionCount;
    private int cooldown2;
    private int ctr;
    private int lastKeyCode;
    private int lastCard;
    private int keyCode;
    private int hasSave;
    private int cutsceneFlag;
    /**
     * Selects the character skill image offset on code 2: 0 gives 12, and any other value gives 0.
     */
    private int difficulty;
    /**
     * Passed to computeAttack and computeDefense when code 11 sets up a game.
     */
    int difficulty2;
    /**
     * Pixel position derived from gridX and gridY using 20-pixel cells. The y value is taken one
     * row lower, so (11, 10) maps to (220, 220).
     */
    private int targetX;
    private int targetY;
    private int gridX;
    private int gridY;
    /**
     * Twenty-two player stat slots. Slots 2 and 3 are refilled from maxHp and maxMp, slot 11 pays
     * entryFee on code 5, and code 11 zeroes slots 11 through 21.
     */
    private int[] stats2;
    private int maxHp;
    private int maxMp;
    private int attackBonus;
    private int agility;
    private int[][] slotData;
    private int[][] enemyTimers;
    /**
     * Pairs of values. Code 11 fills the first three rows with (3,0), (4,1) and (5,2), matching
     * the map ids it loads.
     */
    private int[][] enemyCards;
    /**
     * Ten counts, all set to 6 when code 11 sets up a game.
     */
    private int[] itemCounts;
    private int animState;
    private int selectedIndex;
    /**
     * Four rows of three values, each set to (6, 28700, 28700) by code 11.
     */
    private int[][] skillLevels;
    private int[][] itemTable;
    private int entityCount;
    private int healTimer;
    private int[] itemAvailable;
    private int[][] cellData;
    private int bagCount;
    private int storeCount;
    private int alertType;
    private int alertTime;
    private int[][] attributes;
    private int[][][] blocks;
    private int fallSpeed;
    private int facing2;
    private int attackPower;
    private int effectType2;
    private int controlLock;
    private int lastSlot;
    private int layer;
    private int attackFlag;
    private int actionCode2;
    private int choiceLocked;
    private int moveActive;
    private int animFrame2;
    private int maxSteps;
    private int moveSteps;
    private int actorKind;
    private int baseRoll;
    private int bonusRoll;
    private int lockFlag;
    private int pendingDamage;
    private int lastSide;
    private int actionResult;
    private int spreadStep;
    private int lastDir;
    private int spreadValue;
    private int resultKind;
    private int spreadIndex;
    private int hoverOffset;
    private int[][] bubbles;
    private int totalDamage;
    private int damageFlag;
    private int comboFlag;
    private int fadeTimer;
    private int[][] choiceRecord;
    private int blinkCount;
    private int effectTimer;
    private int frameCounter2;
    private int attackType;
    private int defaultFx;
    private int bonusFlag;
    private int bonusTimer;
    /**
     * Codes 10, 11 and 13 replace this with a fresh zeroed four-element array rather than clearing
     * it in place.
     */
    private int[] bonusData;
    private int flagFp;
    private int phase;
    private int bonusRound;
    private int idle;
    private int hitIndex;
    private int[][] entities;
    private int entityCount2;
    private int skillStartTick;
    private int attackBase;
    private int damageCap;
    private int damageDiv;
    private int active4;
    private int actionIndex;
    private int actionKind;
    private int actionSlot;
    private int blocked;
    private int[][] bossTable;
    private int[] bossStartTime;
    private int altFrame;
    private int enemyWait;
    private int bossX;
    private int[][][] gridCells;
    private int[][] bonusSlots;
    private int pathLength;
    private int waitLimit;
    private int waitCounter;
    private int[] anchor2;
    private int animFrame3;
    private int flagC;
    private int lastTile;
    private int blinkFlag;
    private int comboLimit;
    private int comboBonus;
    private int comboStart;
    private int comboEnd;
    private int comboUnit;
    private int lastUnit;
    private int lastSfxTime;
    private int flashBlock;
    private InputStream resourceStream;
    private DataInputStream dataStream;
    private String packet;
    private int codeLength;
    private int[][] actionTable;
    private int[] rowCounts;
    private int[][] inventory;
    private int[][] buildingTable;
    private int[][] recipeTable;
    private int[][] recipeGrid;
    private int hintMode;
    private int bonusFlag3;
    private int entryFee;
    private int bottomMargin;
    private int bgmId;
    private int tileIndex;
    private int saleResult;
    private int stepCounter;
    private int alphaIntro;

    /**
     * Allocates every table first, then starts the loop thread, then lays out the view and loads
     * settings. nextScreen ends at 1 and prevScreenId at 3, so the loop's first handled pass loads
     * phase images without arming actionTimer, since 3 is not 23.
     */
    public GameScreen(main midlet) {
        new Object();
        this.leftLabel = "\u786e\u5b9a";
        this.label = "\u8fd4\u56de";
        this.mode2 = (byte)0;
        this.phase2 = (byte)1;
        this.dirty = false;
        this.mode3 = 0;
        this.paused2 = false;
        this.backdrop = null;
        this.palette = new int[15];
        this.stats = new int[15];
        this.chapter = 1;
        this.spriteTable = new int[2][2];
        this.baseStats = new int[13];
        this.counters = new int[4];
        this.bigTable = new int[60];
        this.eventTable = new int[11][27];
        this.itemNames = new String[11];
        this.bonusTable = new int[15][2];
        this.slotTemplate = new int[22];
        this.occupied = new int[8];
        this.messages = new String[250];
        this.bonusStats = new int[3];
        this.dataTable = new int[101];
        this.mapHeader = new int[12];
        this.enemyStats = new int[16];
        this.counts = new int[4];
        this.available = new int[4];
        this.battleTable = new int[3][4];
        this.itemNames2 = new String[3];
        this.cellIndexes = new int[5];
        this.completionTexts = new String[5];
        this.bgIndexById = new int[255];
        this.objIndexById = new int[255];
        this.chrData = new int[160];
        this.cameraOffset = new int[2];
        this.scrollBase = new int[2];
        this.blinkTimers = new int[3];
        this.enemyGroup = new int[10];
        this.listSizes = new int[4];
        this.chests = new GameFont[10];
        this.bullets = new Actor[40];
        this.projectiles = new Effect[10];
        this.screenSize2 = new int[2];
        this.anchor = new int[2];
        this.viewMargin = new int[2];
        this.mapSize = new int[2];
        this.itemLabels = new String[15];
        this.stats2 = new int[22];
        this.slotData = new int[5][3];
        this.enemyTimers = new int[5][2];
        this.enemyCards = new int[8][2];
        this.itemCounts = new int[10];
        this.skillLevels = new int[4][3];
        this.itemTable = new int[50][12];
        this.itemAvailable = new int[65];
        this.cellData = new int[50][2];
        this.attributes = new int[15][2];
        this.blocks = new int[2][15][2];
        this.bubbles = new int[5][4];
        this.choiceRecord = new int[4][2];
        this.bonusData = new int[4];
        this.entities = new int[20][9];
        this.bossTable = new int[10][5];
        this.bossStartTime = new int[10];
        this.gridCells = new int[6][4][4];
        this.bonusSlots = new int[4][6];
        this.anchor2 = new int[2];
        this.rowCounts = new int[5];
        this.inventory = new int[30][12];
        this.buildingTable = new int[30][2];
        this.recipeTable = new int[10][12];
        this.recipeGrid = new int[10][2];
        this.saleResult = 0;
        this.stage = 0;
        this.level2 = 0;
        this.midlet = midlet;
        this.thread = new Thread(this);
        this.thread.start();
        // initScreen runs before screenSize is copied, because screenSize2 and everything derived
        // from it below read that copy.
        this.initScreen();
        this.screenSize2[0] = this.screenSize[0];
        this.screenSize2[1] = this.screenSize[1];
        this.actionTimer = 0;
        this.actionPhase = 0;
        // On a 240×320 screen the anchor is (120, 160), and viewMargin below is also (120, 160).
        this.anchor[0] = this.screenSize2[0] >> 1;
        this.anchor[1] = this.screenSize2[1] >> 1;
        this.originX = 0;
        this.originY = 0;
        this.viewMargin[0] = this.screenSize2[0] / 2;
        this.viewMargin[1] = (this.screenSize2[1] - 40) / 2 + 20;
        this.nextState = 1;
        this.moveState = 0;
        this.dialogHold = 0;
        this.animationBlock = 0;
        this.cooldown2 = 0;
        this.nextScreen = 1;
        this.frameTick2 = 0;
        this.fadeLevel = 0;
        this.cooldown = 0;
        this.panelOffset = 0;
        this.stepCounter = 0;
        this.saveData = new SaveData();
        // loadSettings must run before setFrameDelay, since the delay reads the count it sets.
        // With no record, count 7 gives a delay of 20.
        this.loadSettings();
        this.setFrameDelay();
        this.nextScreen = 1;
        // Both ids start at 3, which is not 23, so the first switch leaves actionTimer at 0.
        this.screenId = 3;
        this.prevScreenId = 3;
        this.battleCount = 0;
        this.selectedRow = 0;
        this.actionSub = 0;
        this.col = 0;
        this.hintMode = 0;
        this.frameTick2 = 0;
        this.fading = 0;
    }

    /**
     * Computes (9 - count) * 10. The default count of 7 gives 20, so run() sleeps 21 ms per frame.
     * A count of 9 gives 0 and a 1 ms sleep, so a higher count means a faster loop.
     */
    private void setFrameDelay() {
        this.frameDelay = (9 - this.count) * 10;
    }

    /**
     * Fixes screenSize2 at 240×320 whatever the painter's size is. anchor and viewMargin are not
     * recomputed here.
     */
    public final void setScreenSize() {
        this.screenSize2[0] = 240;
        this.screenSize2[1] = 320;
    }

    /**
     * Builds a new SoundPlayer, then copies the whole stored record into a buffer if the record
     * opens. The six decoded ints fill count, volume, levelNum, flagA, extraState and flagC.
     * Without a record, fixed defaults apply and clearScreen is called. chapter becomes 1 either
     * way.
     */
    public final void loadSettings() {
        this.sound = new SoundPlayer(this);
        GameScreen keyThread = this;
        SaveData saveData = this.saveData;
        RecordWriter store = new RecordWriter();
        byte[] data = null;
        // If the open fails, data stays null and loaded is false, so the decode and field copies
        // below are skipped and the defaults branch runs instead.
        if (store.open("ELOP", false)) {
            // The buffer is sized to the whole record before reading it in one call.
            data = new byte[store.getSize()];
            store.read(data);
            store.close();
            saveData.loaded = true;
        } else {
            saveData.loaded = false;
        }
        if (saveData.loaded) {
            // each stored setting is a big-endian 4-byte int
            for (int i = 0; i < saveData.values.length; ++i) {
                // Value i is read from bytes 4i through 4i+3, high byte first, so the record must
                // hold four bytes per value. Masking each byte with 0xFF stops Java's sign
                // extension from filling the upper bits: bytes 0, 0, 1, 2 give 258, and a byte
                // 0xFF in the low position adds 255, not -1.
                saveData.values[i] = (data[i << 2] & 0xFF) << 24
                               | (data[(i << 2) + 1] & 0xFF) << 16
                               | (data[(i << 2) + 2] & 0xFF) << 8
                               | (data[(i << 2) + 3] & 0xFF);
            }
        }
        if (saveData.loaded) {
            // Stored values map by index: 0 to count, 1 to volume, 2 to levelNum, 3 to flagA, 4 to
            // extraState and 5 to flagC.
            keyThread.count = keyThread.saveData.values[0];
            keyThread.sound.volume = keyThread.saveData.values[1];
            keyThread.levelNum = keyThread.saveData.values[2];
            keyThread.flagA = keyThread.saveData.values[3];
            keyThread.extraState = keyThread.saveData.values[4];
            keyThread.flagC = keyThread.saveData.values[5];
            // chapter is never restored from storage; it restarts at 1 on every load.
            keyThread.chapter = 1;
        } else {
            // Defaults used when no record exists: count 7, volume 3, levelNum 1, flagA 1,
            // extraState 0 and flagC 1.
            keyThread.count = 7;
            keyThread.sound.volume = 3;
            keyThread.levelNum = 1;
            keyThread.flagA = 1;
            keyThread.extraState = 0;
            keyThread.flagC = 1;
            keyThread.chapter = 1;
            // clearScreen is called only on this branch, when nothing was stored.
            keyThread.clearScreen();
        }
    }

    /**
     * Each pass handles at most one switch code, and only while actionTimer is 0. It then
     * repaints, waits for the paint to finish, and sleeps for frameDelay + 1 ms.
     */
    public final void run() {
        while (this.thread != null) {
            // Switch handling waits until actionTimer drops back to 0. While it is non-zero, the
            // pass only repaints.
            if (this.actionTimer == 0 && this.nextScreen != 0) {
                GameScreen keyThread = this;
                // Code 2 drops the screen and icon image sets, moves to screen 23, and loads item
                // image set 0. It also loads skill images when a save with bonusFlag2 exists.
                if (keyThread.nextScreen == 2) {
                    keyThread.releaseScreenImages();
                    releaseImageArray(keyThread.iconImages2);
                    keyThread.cursorIndex = 0;
                    keyThread.screenId = 23;
                    keyThread.animationBlock = 0;
                    keyThread.active3 = 0;
                    if (keyThread.hasSave == 1 && keyThread.bonusFlag2 == 1) {
                        int tx = 0;
                        // The character skill images start at offset 12 when difficulty is 0;
                        // otherwise they start at 0.
                        if (keyThread.difficulty == 0) {
                            tx = 12;
                        }
                        keyThread.loadChrSkillImages(tx);
                        keyThread.loadSkillImages();
                    }
                    keyThread.loadItemImages(0);
                    // This code sets nextScreen straight to 0, so the phase-image step at the end
                    // of this pass is skipped.
                    keyThread.nextScreen = 0;
                }
                else if (keyThread.nextScreen == 5) {
                    // Code 5 takes entryFee from stat slot 11 and refills slots 2 and 3 to their
                    // maxima. It places the player at grid (11, 10), which gives target pixels
                    // (11*20, 11*20) = (220, 220).
                    keyThread.stats2[11] -= keyThread.entryFee;
                    keyThread.stats2[2] = keyThread.maxHp;
                    keyThread.stats2[3] = keyThread.maxMp;
                    keyThread.gridX = 11;
                    keyThread.gridY = 10;
                    keyThread.targetX = keyThread.gridX * 20;
                    keyThread.targetY = (keyThread.gridY + 1) * 20;
                    keyThread.facing2 = 1;
                    keyThread.dialogType = 1;
                    // fadeTo receives the new pixel target before actionTimer is armed, so the
                    // next switch waits for that timer.
                    keyThread.fadeTo(keyThread.targetX, keyThread.targetY);
                    keyThread.actionTimer = 2;
                    // actionTimer 2 with actionPhase 255 is the same pair the final step sets when
                    // returning from screen 23.
                    keyThread.actionPhase = 255;
                    keyThread.nextState = 1;
                    keyThread.animationBlock = 1;
                    keyThread.ctr = 0;
                    keyThread.currentQuest = -1;
                    keyThread.blockFlag = 0;
                    keyThread.nextScreen = 0;
                }
                else if (keyThread.nextScreen == 6) {
                    // Code 6 stops sound, drops item images and returns to screen 4 through
                    // resetMenu. Its nextScreen of 1 then loads phase images, and prevScreenId 4
                    // leaves actionTimer at 0.
                    SoundPlayer.stopSound();
                    keyThread.releaseItemImages();
                    keyThread.screenId = 4;
                    keyThread.prevScreenId = 4;
                    keyThread.resetMenu();
                    keyThread.animationBlock = 0;
                    keyThread.animTimer = 0;
                    keyThread.nextScreen = 1;
                }
                else if (keyThread.nextScreen != 8 && keyThread.nextScreen != 9) {
                    if (keyThread.nextScreen == 10) {
                        keyThread.releaseItemImages();
                        keyThread.screenId = 23;
                        keyThread.prevScreenId = 23;
                        keyThread.cursorIndex = 0;
                        // Code 10 runs initGame(0) and startNewGame, then places the player at
                        // grid (5, 5) before loadLevel.
                        keyThread.initGame(0);
                        keyThread.startNewGame();
                        keyThread.keyCode = 101;
                        keyThread.gridX = 5;
                        keyThread.gridY = 5;
                        keyThread.facing2 = 1;
                        keyThread.attackPower = 1;
                        keyThread.loadLevel();
                        // targetX is shifted by 10 pixels only after loadLevel, so the shift
                        // applies to whatever position loadLevel leaves.
                        keyThread.targetX += 10;
                        keyThread.advanceStage();
                        keyThread.cutsceneFlag = 1;
                        keyThread.hasSave = 1;
                        keyThread.nextScreen = 1;
                        keyThread.animTimer = 0;
                        keyThread.frameCounter = 11;
                        keyThread.bonusData = new int[4];
                    }
                    else if (keyThread.nextScreen == 11) {
                        keyThread.releaseItemImages();
                        keyThread.screenId = 23;
                        keyThread.prevScreenId = 23;
                        keyThread.cursorIndex = 0;
                        keyThread.initGame(1);
                        GameScreen keyThread3 = keyThread;
                        // Code 11 runs initGame(1), then seeds stat slots 0 and 4 through 8 before
                        // computeAttack and computeDefense use difficulty2.
                        keyThread3.stats2[0] = 200;
                        keyThread3.stats2[1] = 0;
                        keyThread3.stats2[4] = 212;
                        keyThread3.stats2[5] = 208;
                        keyThread3.stats2[6] = 209;
                        keyThread3.stats2[7] = 207;
                        keyThread3.stats2[8] = 200;
                        keyThread3.computeAttack(keyThread3.difficulty2);
                        keyThread3.computeDefense(keyThread3.difficulty2);
                        keyThread3.stats2[11] = 0;
                        keyThread3.stats2[12] = 0;
                        keyThread3.stats2[13] = 0;
                        keyThread3.stats2[14] = 0;
                        keyThread3.stats2[15] = 0;
                        keyThread3.stats2[16] = 0;
                        keyThread3.stats2[17] = 0;
                        keyThread3.stats2[18] = 0;
                        keyThread3.stats2[19] = 0;
                        keyThread3.stats2[20] = 0;
                        keyThread3.stats2[21] = 0;
                        // updateMaxStats(0) must come before the next two lines, because slots 2
                        // and 3 copy the maxHp and maxMp it produces.
                        keyThread3.updateMaxStats(0);
                        keyThread3.stats2[2] = keyThread3.maxHp;
                        keyThread3.stats2[3] = keyThread3.maxMp;
                        keyThread3.attackBonus = 8;
                        keyThread3.agility = 0;
                        keyThread3.animState = 0;
                        keyThread3.healTimer = 3000;
                        keyThread3.entityCount = 50;
                        for (int i = 0; i < 10; ++i) {
                            keyThread3.itemCounts[i] = 6;
                        }
                        for (int i = 0; i < 4; ++i) {
                            keyThread3.skillLevels[i][0] = 6;
                            keyThread3.skillLevels[i][1] = 28700;
                            keyThread3.skillLevels[i][2] = 28700;
                        }
                        keyThread3.selectedIndex = 0;
                        // Each loadMap call for ids 3, 4 and 5 is followed at once by findFreeSlot
                        // on mapHeader. This keeps each map's header paired with its own slot
                        // search.
                        keyThread3.loadMap(3, 22, 0);
                        keyThread3.findFreeSlot(keyThread3.mapHeader);
                        keyThread3.loadMap(4, 22, 0);
                        keyThread3.findFreeSlot(keyThread3.mapHeader);
                        keyThread3.loadMap(5, 22, 0);
                        keyThread3.findFreeSlot(keyThread3.mapHeader);
                        keyThread3.enemyCards[0][0] = 3;
                        keyThread3.enemyCards[0][1] = 0;
                        keyThread3.enemyCards[1][0] = 4;
                        keyThread3.enemyCards[1][1] = 1;
                        keyThread3.enemyCards[2][0] = 5;
                        keyThread3.enemyCards[2][1] = 2;
                        // loadLevel runs before the messages load and before the camera is locked,
                        // so both see the level's state.
                        keyThread.loadLevel();
                        GameScreen keyThread4 = keyThread;
                        keyThread.loadMessages(keyThread4.bonus, 1);
                        keyThread4.controlLock = 0;
                        keyThread4.effectTimer = 0;
                        keyThread4.attackFlag = 0;
                        keyThread4.actionCode2 = 0;
                        keyThread4.flagFp = 0;
                        keyThread4.choiceLocked = 0;
                        keyThread4.nextState = 0;
                        keyThread4.fadeStep = 0;
                        keyThread4.dialogState = 0;
                        keyThread4.cutsceneFlag = 0;
                        for (int i = 0; i < 4; ++i) {
                            for (int i2 = 0; i2 < 6; ++i2) {
                                keyThread4.bonusSlots[i][i2] = 0;
                            }
                        }
                        // The camera is locked onto the target position that exists after
                        // loadLevel.
                        keyThread4.cameraLocked = 1;
                        keyThread4.cameraX = keyThread4.targetX;
                        keyThread4.cameraY = keyThread4.targetY;
                        // Clears offsets (4×2) and slots (5×4) only for the first spriteCount
                        // units, using the count in effect after loadLevel.
                        for (int i = 0; i < keyThread4.spriteCount; ++i) {
                            for (int i3 = 0; i3 < 4; ++i3) {
                                for (int i4 = 0; i4 < 2; ++i4) {
                                    keyThread4.units[i].offsets[i3][i4] = 0;
                                }
                            }
                            for (int i3 = 0; i3 < 5; ++i3) {
                                for (int i4 = 0; i4 < 4; ++i4) {
                                    keyThread4.units[i].slots[i3][i4] = 0;
                                }
                            }
                        }
                        for (int i = 0; i < 5; ++i) {
                            for (int i3 = 0; i3 < 4; ++i3) {
                                keyThread4.bubbles[i][i3] = 0;
                            }
                        }
                        // frameCounter becomes 10 here and 11 on code 10.
                        keyThread.animTimer = 0;
                        keyThread.frameCounter = 10;
                        keyThread.nextScreen = 1;
                        keyThread.bonusData = new int[4];
                    }
                    else if (keyThread.nextScreen == 12) {
                        // Code 12 reloads the level on screen 23 without resetting stats or the
                        // game state.
                        keyThread.releaseItemImages();
                        keyThread.screenId = 23;
                        keyThread.prevScreenId = 23;
                        keyThread.cursorIndex = 0;
                        keyThread.loadLevel();
                        keyThread.cutsceneFlag = 1;
                        keyThread.hasSave = 1;
                        keyThread.nextScreen = 1;
                    }
                    else if (keyThread.nextScreen == 13) {
                        // Code 13 loads saved progress, then the level data and level.
                        // updateMaxStats runs last so the maxima match the loaded stats.
                        keyThread.releaseItemImages();
                        keyThread.screenId = 23;
                        keyThread.prevScreenId = 23;
                        keyThread.loadProgress();
                        keyThread.loadLevelData(0);
                        keyThread.loadLevel();
                        keyThread.updateMaxStats(0);
                        keyThread.nextScreen = 1;
                        keyThread.cutsceneFlag = 1;
                        keyThread.cursorIndex = 0;
                        keyThread.animTimer = 0;
                        keyThread.bonusData = new int[4];
                    }
                    else if (keyThread.nextScreen == 21 || keyThread.nextScreen == 22) {
                        // These images are released only under the same hasSave and bonusFlag2
                        // condition that code 2 loads them under.
                        if (keyThread.hasSave == 1 && keyThread.bonusFlag2 == 1) {
                            keyThread.releaseSkillImages();
                            keyThread.releaseChrImages();
                        }
                        keyThread.releaseScreenImages();
                        keyThread.cursorIndex = 1;
                        keyThread.animationBlock = 1;
                        keyThread.screenId = 13;
                        keyThread.active3 = 1;
                        keyThread.detailOpen = 0;
                        keyThread.levelIndex = 0;
                        keyThread.spawnCount = 0;
                        keyThread.dialogState = 0;
                        keyThread.ctr = 0;
                        keyThread.animTick2 = 0;
                        // Code 22 opens the detail view at levelIndex 5, so screenId becomes 13 +
                        // 5 + 1 = 19 instead of 13.
                        if (keyThread.nextScreen == 22) {
                            keyThread.detailOpen = 1;
                            keyThread.levelIndex = 5;
                            keyThread.subState = 0;
                            keyThread.screenId = 13 + keyThread.levelIndex + 1;
                            keyThread.selectedRow = 0;
                            keyThread.actionSub = 0;
                            keyThread.iconFrame = 0;
                            keyThread.cursorRow = 1;
                        }
                        // Loads item image set 1 and the extra menu images, then clears nextScreen
                        // directly, skipping the phase-image step.
                        keyThread.loadItemImages(1);
                        keyThread.loadExtraMenuImages();
                        keyThread.nextScreen = 0;
                    }
                } else {
                    // Codes 8 and 9 drop item images and start a fade from level 0. Code 8 opens
                    // screen 5 with panel state reset, and code 9 opens screen 4 through
                    // resetMenu. Both record 4 as the previous screen.
                    keyThread.releaseItemImages();
                    if (keyThread.nextScreen == 8) {
                        keyThread.screenId = 5;
                        keyThread.panelOffset = 0;
                        keyThread.active = 1;
                        keyThread.facing = 2;
                    }
                    else {
                        keyThread.screenId = 4;
                        keyThread.resetMenu();
                    }
                    keyThread.prevScreenId = 4;
                    keyThread.fading = 1;
                    keyThread.fadeLevel = 0;
                    keyThread.nextScreen = 1;
                    keyThread.animTimer = 0;
                    keyThread.frameTick2 = 0;
                }
                // This is the shared final step for every code that left nextScreen at 1,
                // including the first pass after construction.
                if (keyThread.nextScreen == 1) {
                    keyThread.loadPhaseImages();
                    // Only a switch whose prevScreenId is 23 arms actionTimer, so the next switch
                    // is held back while it is non-zero.
                    if (keyThread.prevScreenId == 23) {
                        keyThread.actionTimer = 2;
                        keyThread.actionPhase = 255;
                        keyThread.nextState = 1;
                        keyThread.animationBlock = 0;
                    }
                    keyThread.nextScreen = 0;
                }
            }
            // serviceRepaints blocks until the pending paint has run, so each pass draws one frame
            // before sleeping.
            repaint();
            serviceRepaints();
            try {
                // The extra 1 ms keeps a sleep between passes even when frameDelay is 0.
                Thread.sleep(this.frameDelay + 1);
            }
            catch (InterruptedException ex) {}
        }
    }

    /**
     * Sets both soft-key texts in one call. An empty string hides that key's label.
     */
    private void setLabels(String s, final String label) {
        this.leftLabel = s;
        this.label = label;
    }

    // Draws the left and right soft-key labels with a one-pixel blue outline.
    private void drawSoftLabels() {
        // Screen 23 shows no soft-key labels.
        if (this.screenId == 23) {
            return;
        }
        this.graphics2.setFont(this.font);
        if (!this.leftLabel.equals("")) {
            // Draws the label four times in blue (0x0000FF), offset one pixel up, down, left and
            // right, then once in white on top. setColor(-1) keeps the low 24 bits, 0xFFFFFF.
            // Anchor 36 is BOTTOM|LEFT, at x = 5 and y = canvas.
            this.graphics2.setColor(255);
            this.graphics2.drawString(this.leftLabel, 5, this.canvas - 1, 36);
            this.graphics2.drawString(this.leftLabel, 5, this.canvas + 1, 36);
            this.graphics2.drawString(this.leftLabel, 4, this.canvas, 36);
            this.graphics2.drawString(this.leftLabel, 6, this.canvas, 36);
            this.graphics2.setColor(-1);
            this.graphics2.drawString(this.leftLabel, 5, this.canvas, 36);
        }
        if (!this.label.equals("")) {
            this.graphics2.setColor(255);
            // The right label is anchored with 40, which is BOTTOM|RIGHT, so its text ends 5
            // pixels from the width edge.
            this.graphics2.drawString(this.label, this.width - 5, this.canvas - 1, 40);
            this.graphics2.drawString(this.label, this.width - 5, this.canvas + 1, 40);
            this.graphics2.drawString(this.label, this.width - 4, this.canvas, 40);
            this.graphics2.drawString(this.label, this.width - 6, this.canvas, 40);
            this.graphics2.setColor(-1);
            this.graphics2.drawString(this.label, this.width - 5, this.canvas, 40);
        }
    }

    /**
     * Called by MIDP when the canvas leaves the display. It stops sound, keeps the sound's id and
     * loop flag in timer and paused, and sets mode2 to 1.
     */
    protected final void hideNotify() {
        GameScreen keyThread = this;
        SoundPlayer.stopSound();
        keyThread.timer = keyThread.sound.soundId;
        keyThread.paused = keyThread.sound.loop;
        keyThread.mode2 = 1;
    }

}
