/*
 * Holds the state of a running game and moves it between memory, record storage and bundled
 * resource files. saveProgress packs the player, item, skill, map and event tables into one fixed
 * 1299-int record, and loadProgress unpacks it in exactly the same order, so both must change
 * together. clearScreen stores seven settings values in a second record. loadWineData and loadText
 * read fixed-offset entries from resource files through the shared stream fields, and loadText
 * splits '|'-delimited text into labels or pages. applyItemEffect applies item and skill effects
 * to HP, MP and stats, and computeAttack and computeDefense derive the attack and defense stats
 * from those values.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import unnamed.RecordWriter;

final class GameScreen extends ScreenPainter implements Runnable {

  private Thread gameThread;

  private SaveData saveData;

  public SoundPlayer sound;

  private int ticks;

  private int delay;

  private boolean paused;

  private boolean loaded;

  private int keyState;

  private boolean repaintNeeded;

  private byte stateByte;

  private boolean soundOn;

  private Image[] images;

  private Image[] backImages;

  /**
   * Filled by loadWineData with the base entry of a section, each signed byte shifted by 128 into
   * 0..255; it must hold at least 15 ints.
   */
  private int[] wineBase;

  /**
   * Filled by loadWineData with the selected entry, using the same 0..255 shift as wineBase.
   */
  private int[] wineValues;

  private int soundId;

  private int animTimer;

  private int soundPending;

  private int extraState;

  private int saveState;

  private int chapter;

  private int currentScreen;

  private int teleportState;

  private int aimed;

  private int level;

  private int[] baseStats;

  private int lastArea;

  private int[] counters;

  private int[] bigTable;

  private int[][] eventTable;

  private int[][] bonusTable;

  /**
   * Replaced by splitPageTexts with a new 250-slot array; lineCount records how many slots were
   * filled.
   */
  private String[] pageTexts;

  private int animFrame;

  private int scrollOffset;

  private int active2;

  private int lineCount;

  private int attackCombo;

  private int hits;

  private int actionSub;

  private int totalValue;

  private int[] dataTable;

  private int fadeAlpha;

  private int enemyTimer;

  private int menuFlagB;

  private String dialogText;

  private String countText;

  private int nextState;

  private int moveState;

  private int flagA;

  int skillMode;

  private int animationBlock;

  private int levelNum;

  private int count;

  private int actionFlag;

  private int autoNext;

  private int encounterId;

  /**
   * Replaced by splitOptions with a new 15-slot array; loadText derives optionCount from the
   * segment count.
   */
  private String[] itemLabels;

  private int itemIndex;

  private int optionCount;

  private int keyCode;

  private int difficulty;

  int difficulty2;

  private int targetX;

  private int targetY;

  private int gridX;

  private int gridY;

  /**
   * Player stats. Index 2 is current HP and 3 is current MP; computeAttack writes 9 and
   * computeDefense writes 10 from indices 0, 4, 5 and 7.
   */
  private int[] stats2;

  private int maxHp;

  private int maxMp;

  private int attackBonus;

  private int agility;

  /**
   * Five shortcut slots of three ints. A slot whose [0] is 1 refers to the itemTable row stored in
   * [1], and it is zeroed when that item runs out.
   */
  private int[][] slotData;

  private int[][] enemyTimers;

  private int[][] enemyCards;

  private int[] itemCounts;

  private int animState;

  private int selectedIndex;

  private int[][] skillLevels;

  /**
   * Fifty item rows of twelve ints. Column 2 is the effect kind or HP amount, column 3 the MP
   * amount, column 4 the uses left and column 11 the amount added to stats2[7].
   */
  private int[][] itemTable;

  private int entityCount;

  private int healTimer;

  private int[][] attributes;

  private int[][][] blocks;

  private int facing2;

  private int blinkDuration;

  private int blinkCounter;

  private int phase;

  private int comboFlag;

  private int bonusRound;

  private int attackBase;

  private int damageCap;

  private int damageDiv;

  private int active4;

  private int actionIndex;

  private int altFrame;

  private int flagC;

  private int blinkFlag;

  /**
   * Opened by both loadWineData and loadText and shared through dataStream, so only one load may
   * be in progress at a time.
   */
  private InputStream resourceStream;

  private DataInputStream dataStream;

  /**
   * Runs once per call as a state machine on actionSub while hits is positive. Phase 0 lowers
   * fadeAlpha by 40 until it drops below zero, then clamps it to 0. Phases 1 to 3 each wait one
   * call. Phase 4 raises fadeAlpha by 40 until it passes 255, then clamps it, advances
   * scrollOffset and animFrame, and uses up one hit. Starting from 255, the fade goes 215, 175,
   * ... 15, -25, so it reaches 0 on the seventh call.
   */
  private void updateFade(int step) {
    if (this.hits > 0) {
      if (this.actionSub == 0) {
        if (this.fadeAlpha > 0) {
          this.fadeAlpha -= 40;
        }
        if (this.fadeAlpha < 0) {
          this.fadeAlpha = 0;
          this.actionSub++;
        }
      } else if (this.actionSub < 4) {
        this.actionSub++;
      } else if (this.actionSub == 4) {
        if (this.fadeAlpha < 255) {
          this.fadeAlpha += 40;
        }
        if (this.fadeAlpha > 255) {
          this.scrollOffset++;
          this.animFrame++;
          this.fadeAlpha = 255;
          this.actionSub = 0;
          this.hits--;
          // When the last hit is used up, the scroll and animation positions are reset to 22 and
          // row 1 is redrawn. The next call, with hits at 0, sets active2 to 3.
          if (this.hits == 0) {
            this.scrollOffset = 22;
            this.animFrame = 22;
            this.lineCount = 35;
            this.drawRow(1);
          }
        }
      }
    } else if (this.hits == 0) {
      this.active2 = 3;
    }
  }

  /**
   * Copies seven settings values into saveData.values slots 0 to 6 and then writes every int of
   * that array to the "ELOP" record. If open fails, the in-memory values are still updated but
   * nothing is written.
   */
  final void clearScreen() {
    this.saveData.values[0] = this.count;
    this.saveData.values[1] = this.sound.volume;
    this.saveData.values[2] = this.levelNum;
    this.saveData.values[3] = this.flagA;
    this.saveData.values[4] = this.extraState;
    this.saveData.values[5] = this.flagC;
    this.saveData.values[6] = this.chapter;
    SaveData settings = this.saveData;
    RecordWriter writer;
    if ((writer = new RecordWriter()).open("ELOP", true)) {
      int[] values = settings.values;
      RecordWriter out = writer;
      for (int i3 = 0; i3 < values.length; i3++) {
        out.writeInt(values[i3]);
      }
      writer.close();
    }
  }

  /**
   * The layout must match loadProgress exactly. Header ints 0 to 18 hold single fields (12, 17 and
   * 18 are written as 0), and stats2 starts at 19. The blocks that follow end at 41, 56, 66, 82,
   * 92, 104, 704, 734, 794, 807, 1104, 1108, 1168 and 1198, and dataTable fills the last 101 ints,
   * so k reaches exactly 1299.
   */
  private void saveProgress() {
    int k = 19;
    int totalLength = 1299;
    int[] data = new int[totalLength];
    // saveState is 0 while packing and is set to 1 afterwards, even when the record could not be
    // opened.
    this.saveState = 0;
    data[0] = this.difficulty;
    data[1] = this.difficulty2;
    data[2] = this.targetX;
    data[3] = this.targetY;
    data[4] = this.gridX;
    data[5] = this.gridY;
    data[6] = this.facing2;
    data[7] = this.keyCode;
    data[8] = this.agility;
    data[9] = this.animState;
    data[10] = this.selectedIndex;
    data[11] = this.entityCount;
    data[12] = 0;
    data[13] = this.healTimer;
    data[14] = this.level;
    data[15] = this.lastArea;
    data[16] = this.attackBonus;
    data[17] = 0;
    data[18] = 0;
    System.arraycopy(this.stats2, 0, data, 19, 22);
    k += 22;
    for (int n4 = 0; n4 < 5; n4++) {
      System.arraycopy(this.slotData[n4], 0, data, k, 3);
      k += 3;
    }
    for (int n5 = 0; n5 < 5; n5++) {
      System.arraycopy(this.enemyTimers[n5], 0, data, k, 2);
      k += 2;
    }
    for (int n6 = 0; n6 < 8; n6++) {
      System.arraycopy(this.enemyCards[n6], 0, data, k, 2);
      k += 2;
    }
    System.arraycopy(this.itemCounts, 0, data, k, 10);
    k += 10;
    for (int n7 = 0; n7 < 4; n7++) {
      System.arraycopy(this.skillLevels[n7], 0, data, k, 3);
      k += 3;
    }
    for (int n8 = 0; n8 < 50; n8++) {
      System.arraycopy(this.itemTable[n8], 0, data, k, 12);
      k += 12;
    }
    for (int n9 = 0; n9 < 15; n9++) {
      System.arraycopy(this.attributes[n9], 0, data, k, 2);
      k += 2;
    }
    for (int n10 = 0; n10 < 2; n10++) {
      for (int n11 = 0; n11 < 15; n11++) {
        System.arraycopy(this.blocks[n10][n11], 0, data, k, 2);
        k += 2;
      }
    }
    System.arraycopy(this.baseStats, 0, data, k, 13);
    k += 13;
    for (int n12 = 0; n12 < 11; n12++) {
      System.arraycopy(this.eventTable[n12], 0, data, k, 27);
      k += 27;
    }
    System.arraycopy(this.counters, 0, data, k, 4);
    k += 4;
    System.arraycopy(this.bigTable, 0, data, k, 60);
    k += 60;
    for (int n13 = 0; n13 < 15; n13++) {
      System.arraycopy(this.bonusTable[n13], 0, data, k, 2);
      k += 2;
    }
    System.arraycopy(this.dataTable, 0, data, k, 101);
    // 每个 int 按小端序拆成 4 个字节
    byte[] bytes = new byte[totalLength << 2];
    for (int n14 = 0; n14 < totalLength; n14++) {
      int n15 = data[n14];
      // Byte offset of int n14, four bytes per int; for example, int 3 occupies bytes 12 to 15.
      int n16 = n14 << 2;
      bytes[n16 + 3] = (byte) (n15 >> 24);
      bytes[n16 + 2] = (byte) (n15 >> 16);
      bytes[n16 + 1] = (byte) (n15 >> 8);
      bytes[n16] = (byte) n15;
    }
    RecordWriter writer;
    if ((writer = new RecordWriter()).open("EL", true)) {
      writer.writeBytes(bytes);
      writer.close();
    }
    this.saveState = 1;
    // On the first save, extraState becomes 1 before clearScreen runs, so the settings record
    // stores the new value.
    if (this.extraState == 0) {
      this.extraState = 1;
      this.clearScreen();
    }
  }

  /**
   * Returns 1 after restoring every field from the record, or 0 with all fields untouched when
   * SaveData.loadRecord returns null. Each int is decoded with readInt at four bytes per int, and
   * header slots 12, 17 and 18 are skipped. Any change to the block order or sizes here must be
   * mirrored in saveProgress and in totalLength.
   */
  private int loadProgress() {
    int k = 19;
    int totalLength = 1299;
    int[] data = new int[totalLength];
    byte[] arrB;
    if ((arrB = SaveData.loadRecord()) != null) {
      for (int n4 = 0; n4 < totalLength; n4++) {
        data[n4] = readInt(arrB, n4 << 2);
      }
      this.difficulty = data[0];
      this.difficulty2 = data[1];
      this.targetX = data[2];
      this.targetY = data[3];
      this.gridX = data[4];
      this.gridY = data[5];
      this.facing2 = data[6];
      this.keyCode = data[7];
      this.agility = data[8];
      this.animState = data[9];
      this.selectedIndex = data[10];
      this.entityCount = data[11];
      this.healTimer = data[13];
      this.level = data[14];
      this.lastArea = data[15];
      this.attackBonus = data[16];
      System.arraycopy(data, 19, this.stats2, 0, 22);
      k += 22;
      for (int n5 = 0; n5 < 5; n5++) {
        System.arraycopy(data, k, this.slotData[n5], 0, 3);
        k += 3;
      }
      for (int n6 = 0; n6 < 5; n6++) {
        System.arraycopy(data, k, this.enemyTimers[n6], 0, 2);
        k += 2;
      }
      for (int n7 = 0; n7 < 8; n7++) {
        System.arraycopy(data, k, this.enemyCards[n7], 0, 2);
        k += 2;
      }
      System.arraycopy(data, k, this.itemCounts, 0, 10);
      k += 10;
      for (int n8 = 0; n8 < 4; n8++) {
        System.arraycopy(data, k, this.skillLevels[n8], 0, 3);
        k += 3;
      }
      for (int n9 = 0; n9 < 50; n9++) {
        System.arraycopy(data, k, this.itemTable[n9], 0, 12);
        k += 12;
      }
      for (int n10 = 0; n10 < 15; n10++) {
        System.arraycopy(data, k, this.attributes[n10], 0, 2);
        k += 2;
      }
      for (int n11 = 0; n11 < 2; n11++) {
        for (int n12 = 0; n12 < 15; n12++) {
          System.arraycopy(data, k, this.blocks[n11][n12], 0, 2);
          k += 2;
        }
      }
      System.arraycopy(data, k, this.baseStats, 0, 13);
      k += 13;
      for (int n13 = 0; n13 < 11; n13++) {
        System.arraycopy(data, k, this.eventTable[n13], 0, 27);
        k += 27;
      }
      System.arraycopy(data, k, this.counters, 0, 4);
      k += 4;
      System.arraycopy(data, k, this.bigTable, 0, 60);
      k += 60;
      for (int n14 = 0; n14 < 15; n14++) {
        System.arraycopy(data, k, this.bonusTable[n14], 0, 2);
        k += 2;
      }
      System.arraycopy(data, k, this.dataTable, 0, 101);
      return 1;
    }
    return 0;
  }

  /**
   * Mode 0 reads 15-byte entries from a section at 6717 + (type-1)*60; any other mode reads
   * 12-byte entries at 8717 + type*84. The first entry of the section is read into wineBase. After
   * that read, the stream sits one entry further on, so skipping (wineId-1) entries lands on entry
   * wineId. For example, mode 0, type 2, wineId 3 reads the base at 6777 and the value at 6822.
   */
  private void loadWineData(int wineId, int type, int mode) {
    byte[] arrB = new byte[15];
    byte[] arrB2 = new byte[15];
    int n;
    int n2;
    if (mode == 0) {
      n = 15;
      n2 = 6717 + (type - 1) * 60;
    } else {
      n = 12;
      n2 = 8717 + type * 84;
    }
    this.resourceStream = this.getClass().getResourceAsStream("/WineData.dat");
    this.dataStream = new DataInputStream(this.resourceStream);
    try {
      this.dataStream.skip(n2);
      this.dataStream.read(arrB, 0, n);
      this.dataStream.skip((wineId - 1) * n);
      this.dataStream.read(arrB2, 0, n);
      this.closeStreams();
      for (int n4 = 0; n4 < n; n4++) {
        this.wineBase[n4] = (arrB[n4] + 128);
        this.wineValues[n4] = (arrB2[n4] + 128);
      }
    } catch (IOException localIOException1) {
      return;
    }
  }

  private void loadText(int id, int mode) {
    int i3 = 0; // 索引偏移
    int skipLength = 0; // 跳过多久.
    int k2 = 0;
    int fileNumber = 0; // 文件编号.
    int l2 = 0;
    String prefix = "/MT";

    // A negative id is treated as an unsigned byte: -3 becomes 128 + 125 = 253.
    byte[] data = null;
    String str;
    if (id < 0)
      id = 128 + (id + 128);

    try {
      // The mode picks the resource file number: 0 uses 22, 1 uses 23, 2 uses 11, 3 uses 29 and 4
      // uses 31. Mode 0 indexes entries from id 0, and the other modes from id 1.
      if (mode == 0) {
        fileNumber = 22;
        i3 = id << 3; // id*8
      } else if (mode == 1) {
        fileNumber = 23;
        k2 = 1;
      } else if (mode == 2)
        fileNumber = 11;
      else if (mode == 3)
        fileNumber = 29;
      else if (mode == 4) {
        fileNumber = 31;
        // In mode 4, these ids set l2 and the method returns before any file is opened, so
        // countText keeps its old value.
        if ((id >= 2 && id <= 10) || (id >= 100 && id <= 119) || (id >= 122 && id <= 129)
            || (id >= 153 && id <= 159) || id == 0)
          l2 = 1;
      }

      if (l2 != 0)
        return;

      if (mode != 0)
        i3 = id - 1 << 3;

      str = new StringBuffer(String.valueOf(prefix)).append(fileNumber).append(".dat")
          .toString();
      this.resourceStream = this.getClass().getResourceAsStream(str);
      this.dataStream = new DataInputStream(this.resourceStream);

      // -
      this.dataStream.skip(i3); // 跳到索引项(每项8byte)
      data = new byte[8];
      this.dataStream.read(data, 0, 8);

      int[] table = new int[2];
      table[0] = readInt(data, 0); // 读取长度
      table[1] = readInt(data, 4); // 读取索引
      skipLength = table[1] + 4 - (i3 + 8); // 从当前位置跳到数据开头
      // Each index entry holds a length and a start. The text starts four bytes after start and is
      // length-4 bytes long; mode 1 drops one more byte. For example, in mode 1 with id 3, the
      // index is read at 16..23. With start 400 and length 50, the code skips 380 bytes to reach
      // 404 and reads 45 bytes.
      data = new byte[table[0] - 4 - k2];
      this.dataStream.skip(skipLength);
      this.dataStream.read(data, 0, table[0] - 4 - k2);

      this.closeStreams();
      // Mode 0 splits the text into option labels, and optionCount is set below to half the number
      // of segments.
      if (mode == 0) {
        i3 = this.splitOptions(new String(data, "UTF-8"));
      } else if (mode == 1) {
        this.dialogText = new String(data, "UTF-8");
      } else if (mode == 2 || mode == 3) {
        String text = new String(data, "UTF-8");
        // When the loaded text equals one specific help page, a longer version with extra lines is
        // substituted before it is split into pages.
        if (text
            .equals("移动:|方向键或2,4,6,8||对话/攻击/使用|OK或5键||查看地图:|*键||变更技能:|#键|||使用快捷栏:|1,3,7,9,0键|||"))
          text = "移动:|方向键或2,4,6,8||对话/攻击/使用|OK或5键||查看地图:|*键||变更技能:|#键"
              + "||使用快捷栏:|1,3,7,9,0键|左软键确定,|右软键返回|通话键保存|";
        this.lineCount = this.splitPageTexts(text, 0);
      } else if (mode == 4) {
        // In mode 4, id 1 ignores the file text and picks one of two fixed names from difficulty.
        // Other ids use the text minus its final character.
        if (id == 1) {
          if (this.difficulty == 0)
            this.countText = "夜彤";
          else
            this.countText = "诺雷";
        } else {
          str = new String(data, "UTF-8");
          this.countText = str.substring(0, str.length() - 1);
        }
      }
      if (mode == 0) {
        this.itemIndex = 0;
        this.optionCount = (i3 / 2);
      } else if (mode == 2 || mode == 3)
        this.scrollOffset = 0;
    } catch (IOException localIOException1) {
    }
  }

  /**
   * Splits text at each '|', where pos is one past the character being tested. For "ab|c" this
   * yields "ab" and "c", with count 2. Doubled pipes give an empty segment, while a trailing pipe
   * adds no empty segment, and an empty string returns 0. Within each segment, only the first
   * occurrence of the fixed two-character token is replaced, using a name chosen by difficulty2.
   */
  private int splitPageTexts(String text, int offset) {
    int length = text.length();
    boolean flag2 = false;
    int count = 0;
    int start = 0;
    int pos = 1;
    this.pageTexts = new String[250];
    while (start < length) {
      for (int i7 = 0; i7 < length - start; i7++) {
        if (pos != 0 && text.charAt(pos - 1) == '|') {
          flag2 = true;
          break;
        }
        pos++;
      }
      if (flag2) {
        flag2 = false;
        this.pageTexts[count] = text.substring(start, pos - 1);
        start = pos;
        pos++;
      } else {
        this.pageTexts[count] = text.substring(start, pos - 1);
        start = pos - 1;
      }
      // 将文本中的“娜娜”替换为角色名
      int i7 = -1;
      if ((i7 = this.pageTexts[count].indexOf("娜娜")) > -1) {
        String str = "诺雷";
        if (this.difficulty2 == 0)
          str = "夜彤";
        this.pageTexts[count] = new StringBuffer(String.valueOf(this.pageTexts[count]
            .substring(0, i7))).append(str).append(
            this.pageTexts[count].substring(i7 + 2, this.pageTexts[count]
                .length())).toString();
      }
      count++;
    }
    System.gc();
    return count;
  }

  /**
   * Uses the same '|' splitting as splitPageTexts, without name replacement, and stores the
   * segments in a fresh 15-slot itemLabels array.
   */
  private int splitOptions(String string) {
    int length = string.length();
    boolean flag3 = false;
    int count = 0;
    int start = 0;
    int pos2 = 1;
    this.itemLabels = new String[15];
    while (start < length) {
      for (int i6 = 0; i6 < length - start; i6++) {
        if (pos2 != 0 && string.charAt(pos2 - 1) == '|') {
          flag3 = true;
          break;
        }
        pos2++;
      }
      if (flag3) {
        flag3 = false;
        this.itemLabels[count] = string.substring(start, pos2 - 1);
        start = pos2;
        pos2++;
      } else {
        this.itemLabels[count] = string.substring(start, pos2 - 1);
        start = pos2 - 1;
      }
      count++;
    }
    System.gc();
    return count;
  }

  /**
   * Maps 0 and 1 to each other and 2 and 3 to each other; any other value maps to 0.
   */
  private static int swapPairIndex(int i) {
    switch (i) {
      case 0:
        return 1;

      case 1:
        return 0;

      case 2:
        return 3;

      case 3:
        return 2;

      default:
        return 0;
    }
  }

  /**
   * Mode 1 uses the item in itemTable row selfOrAlly, and column 2 chooses the effect. Any other
   * mode, when skillMode is 1, casts a skill. The skill index comes from selfOrAlly only in mode 7
   * and is otherwise 0. Because column values 1, 2 and 3 select special effects, the HP branch
   * never restores exactly 1 to 3 HP.
   */
  private void applyItemEffect(int mode, int selfOrAlly, int direction) {
    boolean hitFlag = false;
    int messageType = 0;
    int k = 0;
    int m = 0;
    int n = 0;
    if (!(mode != 1)) {
      if (!(this.itemTable[selfOrAlly][2] != 1)) {
        if (this.blinkFlag == 1) {
          this.blinkFlag = 0;
          this.blinkCounter = 0;
          if (this.altFrame == 1)
            this.blinkDuration = 20;
          else
            this.blinkDuration = 10;
          // The target is placed in 20-pixel cells, at the cell's horizontal centre and bottom
          // edge. For example, cell (3, 4) gives (70, 100).
          this.targetX = (this.gridX * 20 + 10);
          this.targetY = ((this.gridY + 1) * 20);
        }
      } else if (!(this.itemTable[selfOrAlly][2] != 2)) {
        this.stats2[7] += this.itemTable[selfOrAlly][11];
        this.computeAttack(this.difficulty2);
        this.computeDefense(this.difficulty2);
        this.updateMaxStats(1);
        this.stats2[3] = this.maxMp; // 重新配置MP
      } else if (!(this.itemTable[selfOrAlly][2] != 3)) {
        // Items 35 to 38 are paired with keyCode 3 to 6. A listed keyCode gives message 2. A
        // paired item used away from its own keyCode sets combo 1 to 4. Every other case gives
        // message 1 and combo 0.
        if ((this.keyCode > 34 && this.keyCode < 38)
                || (this.keyCode == 12)
                || (this.keyCode == 71)
                || (this.keyCode == 78)
                || (this.keyCode == 42)
                || (this.keyCode == 54)
                || ((this.keyCode == 19)
                || (this.keyCode == 64))) {
          messageType = 2;
          this.attackCombo = 0;
        } else if (this.itemTable[selfOrAlly][0] == 35
                && !(this.keyCode == 3))
          this.attackCombo = 1;
        else if (!(this.itemTable[selfOrAlly][0] != 36
                || (this.keyCode == 4)))
          this.attackCombo = 2;
        else if (!(this.itemTable[selfOrAlly][0] != 37
                || (this.keyCode == 5)))
          this.attackCombo = 3;
        else if (!(this.itemTable[selfOrAlly][0] != 38
                || (this.keyCode == 6)))
          this.attackCombo = 4;
        else {
          this.attackCombo = 0;
          messageType = 1;
        }

        if (messageType >= 1) {
          // The message uses text id 42 or 43. With direction 0 it is deferred through autoNext
          // and encounterId; otherwise it is loaded at once as mode 0 options.
          if (direction == 0) {
            this.autoNext = 1;
            this.encounterId = (messageType + 41);
          } else {
            this.loadText(messageType + 41, 0);
            this.actionFlag = 1;
            this.animationBlock = 1;
          }
        }
        if (this.attackCombo > 0)
          this.teleportState = 2;
      } else // 其他道具
      {
        if (this.itemTable[selfOrAlly][2] == 100)
          this.stats2[2] = this.maxHp;
        else
          this.stats2[2] += this.itemTable[selfOrAlly][2]; // 回復HP
        if (this.itemTable[selfOrAlly][3] == 100)
          this.stats2[3] = this.maxMp;
        else
          this.stats2[3] += this.itemTable[selfOrAlly][3]; // 回復MP
      }
    } else if (mode == 7)
      n = selfOrAlly;
    // A kind-3 item that produced no combo is not consumed. Otherwise HP and MP are clamped to
    // their maxima and one use is taken from column 4. A row whose column 4 is or becomes 0 is
    // cleared, along with any shortcut slots that point to it.
    if (mode == 1) {
      if (this.attackCombo != 0 || this.itemTable[selfOrAlly][2] != 3) {
        if (this.stats2[2] > this.maxHp) // Hp超過上限回復成上限
          this.stats2[2] = this.maxHp;
        if (this.stats2[3] > this.maxMp) // Mp超過上限回復成上限
          this.stats2[3] = this.maxMp;
        if (this.itemTable[selfOrAlly][4] > 0) // 消耗次数減少1
          this.itemTable[selfOrAlly][4] -= 1;
        if (this.itemTable[selfOrAlly][4] == 0) // 消耗完物品
        {
          for (int n2 = 0; n2 < 5; n2++) { // 清除指向该物品的快捷栏
            if (selfOrAlly == this.slotData[n2][1]
                && this.slotData[n2][0] == 1) {
              this.slotData[n2][0] = 0;
              this.slotData[n2][1] = 0;
              this.slotData[n2][2] = 0;
            }
          }
          for (int n3 = 0; n3 < 12; n3++) // 消耗完消去物品數據
            this.itemTable[selfOrAlly][n3] = 0;
        }
      }
      this.actionIndex = 0;
    } else if (this.skillMode == 1) {
      // The skill level is itemCounts[n], and m = level - 1 selects a column in both tables. For
      // example, skill 3 at level 2 costs arr2[3][1] = 40 MP and gives damageDiv = 9 / 2 = 4.
      // Level 0 fails the cast.
      if (this.itemCounts[n] > 0) {
        k = n;
        m = this.itemCounts[n] - 1;

        int[][] arr = { { 10, 9, 8, 7, 6, 5 }, { 10, 9, 8, 7, 6, 5 }, { 10, 9, 8, 7, 6, 5 },
                { 10, 9, 8, 7, 6, 5 }, { 3, 3, 3, 3, 3, 3 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 },
                { 10, 9, 8, 7, 6, 5 }, { 8, 7, 6, 5, 4, 3 }, { 10, 9, 8, 7, 6, 5 } };
        int[][] arr2 = { { 10, 20, 30, 40, 50, 60 }, { 50, 60, 70, 80, 90, 100 }, { 30, 40, 50, 60, 70, 80 },
                { 20, 40, 60, 80, 100, 120 }, { 10, 20, 30, 50, 70, 100 }, { 10, 20, 40, 80, 120, 160 },
                { 10, 20, 30, 40, 50, 60 }, { 30, 50, 70, 90, 120, 150 }, { 10, 20, 30, 50, 70, 100 },
                { 30, 50, 70, 90, 120, 150 } };

        // 技能等级对应的MP消耗足够时才能施放
        if (this.stats2[3] >= arr2[k][m]) {
          if (arr2[k][m] == -1)
            this.damageCap = this.maxMp;
          else
            this.damageCap = arr2[k][m];
          this.damageDiv = arr[k][m] / 2;
          hitFlag = true;
        }
      }

      // Skills 5 and 6 take effect at once: they play a sound chosen by difficulty2, deduct
      // damageCap from MP unless aimed is nonzero, clamp MP at 0, and update the formation. Other
      // skills only start an attack animation from the current screen and deduct no MP here.
      if (hitFlag) {
        if (!(n == 5 || n == 6)) {
          this.attackBase = this.currentScreen;
          this.bonusRound = n;
          this.active4 = 1;
          this.nextState = 0;
          this.moveState = 0;
          this.animTimer = 3;
        } else {
          this.bonusRound = n;
          this.phase = 1;
          this.comboFlag = 0;
          this.moveState = 0;
          this.nextState = 0;
          this.active4 = 0;
          if (this.difficulty2 == 0) {
            this.soundPending = 1;
            this.soundId = 19;
          } else {
            this.soundPending = 1;
            this.soundId = 15;
          }
          if (this.aimed == 0) {
            this.stats2[3] -= this.damageCap;
            if (this.stats2[3] < 0)
              this.stats2[3] = 0;
          }
          this.updateFormation(this.bonusRound);
        }
      } else {
        // A failed cast records the current screen so the menu can return to it and plays sound
        // 14.
        this.enemyTimer = 1;
        this.menuFlagB = this.currentScreen; // 管理選回去的界面
        this.soundPending = 1;
        this.soundId = 14;
      }
    }
  }

  /**
   * Each of stats2[4], [5] and [7] gains 5% per point of its attribute and 5% per point of
   * attributes[4][1], using integer division per term. For example, 20 with attribute 2 and
   * attributes[4][1] of 1 gives 20 + 2 + 1 = 23. When i is 0, m/2 is truncated before it is
   * multiplied by 3, so 23 adds 33. Values of i other than 0 or 1 leave stats2[9] unchanged, and
   * the method always returns 1.
   */
  private int computeAttack(int i) {
    int m = this.stats2[4] + this.stats2[4] * this.attributes[0][1] * 5 / 100
        + this.stats2[4] * this.attributes[4][1] * 5 / 100;
    int n = this.stats2[5] + this.stats2[5] * this.attributes[1][1] * 5 / 100
        + this.stats2[5] * this.attributes[4][1] * 5 / 100;
    int i2 = this.stats2[7] + this.stats2[7] * this.attributes[3][1] * 5 / 100
        + this.stats2[7] * this.attributes[4][1] * 5 / 100;
    if (i == 0)
      this.stats2[9] = this.stats2[0] + m / 2 * 3 + n / 5 + i2 / 10;
    else if (i == 1)
      this.stats2[9] = this.stats2[0] + m + n / 3 + i2 / 2;
    return 1;
  }

  /**
   * Uses the same boosted values as computeAttack but writes stats2[10]. For example, with base 5
   * and boosted values m=23, n=10 and i2=15, case 0 gives 5 + 46/10 + 10/5 + 30/10 = 5 + 4 + 2 + 3
   * = 14. Other values of i leave the stat unchanged.
   */
  private int computeDefense(int i) {
    int m = this.stats2[4] + this.stats2[4] * this.attributes[0][1] * 5 / 100
        + this.stats2[4] * this.attributes[4][1] * 5 / 100;
    int n = this.stats2[5] + this.stats2[5] * this.attributes[1][1] * 5 / 100
        + this.stats2[5] * this.attributes[4][1] * 5 / 100;
    int i2 = this.stats2[7] + this.stats2[7] * this.attributes[3][1] * 5 / 100
        + this.stats2[7] * this.attributes[4][1] * 5 / 100;
    if (i == 0)
      this.stats2[10] = this.stats2[0] + (m << 1) / 10 + n / 5 + (i2 << 1) / 10;
    else if (i == 1)
      this.stats2[10] = this.stats2[0] + m * 3 / 10 + n / 3 + (i2 << 3) / 10;
    return 1;
  }

}
