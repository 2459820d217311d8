/*
 * Loads UTF-8 name strings for event slots from indexed /MT<n>.dat resources, picks the data row
 * that drives loadMap, and applies event effects. The two name loaders share resourceStream and
 * dataStream and call closeStreams after every record. Each record is found through an 8-byte
 * index entry (length, then absolute offset), followed by a forward skip over the gap. setPattern
 * chooses a map id and may copy a 12-int row into mapHeader before loadMap. handleEvent either
 * adds an item, applies settings ids 34–37, or calls loadMap and passes a copy of mapHeader to
 * findFreeSlot.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

final class GameEngine extends GameBase implements Runnable {

	// Background loop
	private Thread thread;

	// Game state
	private byte phase;
	private int timer;
	private byte stage;
	private int mode;
	private boolean paused;
	private byte dir;

	// Text and graphics
	private Image cursorImage;
	private int level;
	private int[][] eventTable;
	private String[] itemNames;
	private int mapWidth;
	private int listExpanded;
	private int[] mapHeader;
	private int difficulty;
	int difficulty2;

	// Stats and resource tables
	private int[] stats2;
	private int agility;
	private int[] itemCounts;
	private int animState;
	private int[][] skillLevels;
	private int[][] itemTable;
	private int entityCount;
	private int[][][] blocks;

	// I/O streams
	private InputStream resourceStream;
	private DataInputStream dataStream;

	private int[][] inventory;
	private int[][] recipeTable;

	// Loads the name text of every occupied event slot from its /MT<n>.dat resource.
	private void loadAllNames() {
		// header[0] receives the record length and header[1] the record's offset from the start of
		// the file.
		int[] header = new int[2];

		try {
			// Only slots 0 to 10 are scanned; eventTable[slot][1] is a 1-based record number, and
			// a value of zero or less means the slot is empty.
			for (int slot = 0; slot < 11; ++slot) {
				if (this.eventTable[slot][1] > 0) {
					String path = "/MT";
					int fileNo;
					// Kind 0 reads MT10, kinds below 4 read 25 plus the kind (kind 2 gives MT27),
					// and any other kind reads MT30.
					if (this.eventTable[slot][0] == 0) {
						fileNo = 10;
					} else if (this.eventTable[slot][0] < 4) {
						fileNo = 25 + this.eventTable[slot][0] % 10;
					} else {
						fileNo = 30;
					}

					path = (new StringBuffer(String.valueOf(path))).append(fileNo).append(".dat").toString();
					this.resourceStream = this.getClass().getResourceAsStream(path);
					this.dataStream = new DataInputStream(this.resourceStream);
					// Each index entry is 8 bytes: record length, then record offset
					int indexOffset = (this.eventTable[slot][1] - 1) << 3;
					this.dataStream.skip((long) indexOffset);
					byte[] entry = new byte[8];
					this.dataStream.read(entry, 0, 8);
					header[0] = this.readInt(entry, 0);
					header[1] = this.readInt(entry, 4);
					byte[] record = new byte[header[0]];
					// After reading the entry the stream sits at indexOffset+8, so skipping the
					// difference lands on the record; offset 200 with indexOffset 16 skips 176.
					int gap = header[1] - (indexOffset + 8);
					this.dataStream.skip((long) gap);
					this.dataStream.read(record, 0, header[0]);
					this.closeStreams();
					// The record starts with a 4-byte length; the text begins at byte 4 and is two
					// bytes shorter than that length. A stored length of 2 would give 0, which is
					// raised to 1.
					int textLength = this.readInt(record, 0) - 2;
					if (textLength <= 0) {
						textLength++;
					}

					byte[] text = new byte[textLength];
					System.arraycopy(record, 4, text, 0, textLength);
					String name = new String(text, "UTF-8");
					this.itemNames[slot] = name;
				}
			}
		} catch (IOException e) {
			return;
		}
	}

	// Loads the name text for one event slot, or the two level texts for slot 0.
	private void loadName(int index) {
		int[] header = new int[2];

		try {
			// From level 2 on, index 0 loads two consecutive MT10 records into itemNames[0] and
			// [1]; level 3 reads the index entries at offsets 8 and 16.
			if (index == 0 && this.level > 1) {
				for (int slot = 0; slot < 2; ++slot) {
					// The file is reopened on each pass because the stream is closed after every
					// record and can only skip forward.
					String path = (new StringBuffer(String.valueOf("/MT"))).append(10).append(".dat").toString();
					this.resourceStream = this.getClass().getResourceAsStream(path);
					this.dataStream = new DataInputStream(this.resourceStream);
					int indexOffset = (this.level - 2 + slot) << 3;
					this.dataStream.skip((long) indexOffset);
					byte[] entry = new byte[8];
					this.dataStream.read(entry, 0, 8);
					header[0] = this.readInt(entry, 0);
					header[1] = this.readInt(entry, 4);
					byte[] record = new byte[header[0]];
					int gap = header[1] - (indexOffset + 8);
					this.dataStream.skip((long) gap);
					this.dataStream.read(record, 0, header[0]);
					this.closeStreams();
					int length = this.readInt(record, 0);
					byte[] text = new byte[length - 1 - 1];
					System.arraycopy(record, 4, text, 0, length - 2);
					String name = new String(text, "UTF-8");
					this.itemNames[slot] = name;
				}
				return;
			}

			int fileNo;
			// Index 0 always uses MT10 whatever its kind; the result always lands in itemNames[0].
			if (index == 0) {
				fileNo = 10;
			} else if (this.eventTable[index][0] < 4) {
				fileNo = 25 + this.eventTable[index][0] % 10;
			} else {
				fileNo = 30;
			}

			String path = (new StringBuffer("/MT")).append(fileNo).append(".dat").toString();
			this.resourceStream = this.getClass().getResourceAsStream(path);
			this.dataStream = new DataInputStream(this.resourceStream);
			int indexOffset = (this.eventTable[index][1] - 1) << 3;
			this.dataStream.skip((long) indexOffset);
			byte[] entry = new byte[8];
			this.dataStream.read(entry, 0, 8);
			header[0] = this.readInt(entry, 0);
			header[1] = this.readInt(entry, 4);
			byte[] record = new byte[header[0]];
			int gap = header[1] - (indexOffset + 8);
			this.dataStream.skip((long) gap);
			this.dataStream.read(record, 0, header[0]);
			this.closeStreams();
			int length = this.readInt(record, 0);
			byte[] text = new byte[length - 1 - 1];
			System.arraycopy(record, 4, text, 0, length - 2);
			String name = new String(text, "UTF-8");
			this.itemNames[0] = name;
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Types above 10 take the map id from blocks[type-11][index][0] minus 1, and type 7 uses index
	 * itself. Other positive types read column 0 of the row chosen by table (0 itemTable, 1
	 * inventory, 2 recipeTable); types 2–5 also copy that whole 12-int row into mapHeader and
	 * clear listExpanded, while other types set it to 1. An unknown table leaves mapId 0 and
	 * listExpanded unchanged.
	 */
	private void setPattern(int type, int index, int table) {
		int mapId = 0;
		if (type > 0) {
			if (type > 10) {
				mapId = this.blocks[type - 11][index][0] - 1;
				this.listExpanded = 0;
			} else if (type == 7) {
				mapId = index;
				this.listExpanded = 1;
			} else if (table == 0) {
				mapId = this.itemTable[index][0];
				if (type > 1 && type < 6) {
					this.listExpanded = 0;

					for (int i = 0; i < 12; ++i) {
						this.mapHeader[i] = this.itemTable[index][i];
					}
				} else {
					this.listExpanded = 1;
				}
			} else if (table == 1) {
				mapId = this.inventory[index][0];
				if (type > 1 && type < 6) {
					this.listExpanded = 0;

					for (int i = 0; i < 12; ++i) {
						this.mapHeader[i] = this.inventory[index][i];
					}
				} else {
					this.listExpanded = 1;
				}
			} else if (table == 2) {
				mapId = this.recipeTable[index][0];
				if (type > 1 && type < 6) {
					this.listExpanded = 0;

					for (int i = 0; i < 12; ++i) {
						this.mapHeader[i] = this.recipeTable[index][i];
					}
				} else {
					this.listExpanded = 1;
				}
			}

			this.loadMap(type, mapId, 1);
			return;
		}

		// A type of zero or less skips loadMap and only clears mapHeader[1].
		this.mapHeader[1] = 0;
	}

	private int handleEvent(int type, int id, int value) {
		int result = 1;
		int merged = 0;
		boolean resetStats = false;
		boolean collapseItems = false;
		int[] slot = new int[12];
		// For types above 11 the item id is passed 1-based, and addItem's result is what the
		// method returns.
		if (type > 11) {
			result = this.addItem(type, id + 1, value);
		} else if (type == 10 && id > 33) {
			switch (id) {
			// Toggles both difficulty fields between 0 and 1, resets every learned skill (level
			// above 0) to 1, 0, 550, then applies both the stat reset and the item collapse.
			case 34:
				if (this.difficulty2 == 0) {
					this.difficulty2 = 1;
					this.difficulty = 1;
				} else {
					this.difficulty2 = 0;
					this.difficulty = 0;
				}

				for (int i = 0; i < 4; ++i) {
					if (this.skillLevels[i][0] > 0) {
						this.skillLevels[i][0] = 1;
						this.skillLevels[i][1] = 0;
						this.skillLevels[i][2] = 550;
					}
				}

				resetStats = true;
				collapseItems = true;
				break;
			case 35:
				resetStats = true;
				break;
			case 36:
				collapseItems = true;
				break;
			case 37:
				// Raises entityCount to at least 50 and never lowers it.
				if (this.entityCount < 50) {
					this.entityCount = 50;
				}
				break;
			default:
				break;
			}

			if (resetStats) {
				this.stats2[4] = 12;
				this.stats2[5] = 5;
				this.stats2[6] = 5;
				this.stats2[7] = 3;
				// The shift binds looser than the minus, so stats2[0]=5 gives (5-1)<<2 = 16.
				this.agility = this.stats2[0] - 1 << 2;
				this.computeAttack(this.difficulty2);
				this.computeDefense(this.difficulty2);
				this.updateMaxStats(0);
			}

			if (collapseItems) {
				// Keep one of each stacked item and move the rest into the shared pool
				for (int i = 0; i < 10; ++i) {
					if (this.itemCounts[i] > 0) {
						merged += this.itemCounts[i] - 1;
						this.itemCounts[i] = 1;
					}
				}

				// Counts of 3 and 2 give merged = 2+1 = 3, which is added to animState.
				this.animState += merged;
				this.refreshSkillSlots(10);
			}
		} else {
			// Every other event, including type 10 with id 33 or lower, reads mapHeader after
			// loadMap into a fresh 12-int slot.
			this.loadMap(type, id, 0);

			for (int i = 0; i < 12; ++i) {
				slot[i] = this.mapHeader[i];
			}

			// Column 4 is forced to 0 for types 2–5; the findFreeSlot result is returned directly.
			if (type > 1 && type < 6) {
				slot[4] = 0;
			} else {
				slot[4] = value;
			}

			return this.findFreeSlot(slot);
		}

		// Settings events always return 1.
		return result;
	}

}
