/*
 * Translates raw key codes into single-bit flags from one row of a table, so several pressed keys
 * can be combined with bitwise OR; codes not found in the row come back unchanged.
 */
package unnamed;

public final class KeyCodeMap {
	// Each row lists raw key codes; a match at column n maps to the bit flag 1 << n.
	private static int keyTable[][] = {
		new int[] {
			-1, -2, -3, -4, -6, -7, -5, -8, 42, 35
		}, 
		new int[] {
			-1, -2, -3, -4, -6, -7, -5, -8, 56, 51
		}, 
		new int[] {
			-1, -6, -2, -5, -21, -22, -20, 100, 42, 35
		}, 
		new int[] {
			-1, -2, -3, -4, -6, -7, -5, 100, 42, 35
		}, 
		new int[] {
			-1, -2, -3, -4, -21, -22, -5, 100, 42, 35
		}, 
		new int[] {
			-1, -2, -3, -4, -6, -7, -5, -8, 42, 35
		}, 
		new int[] {
			-1, -2, -3, -4, -6, -7, -5, -8, 42, 35
		}, 
		new int[] {
			-1, -2, -3, -4, -6, -7, -5, -8, 42, 35
		}
	};
	/**
	 * Row of keyTable that mapKey reads; reset sets it to 0.
	 */
	private static int currentRow = 0;

	/**
	 * The argument is not used; the call only selects row 0.
	 */
	public static void reset(int keyCode) {
		currentRow =0;
	}

	/**
	 * Checks columns in order and returns the first match; with row 0, key 35 matches column 9 and
	 * gives 512, while 50 matches nothing and is returned as 50.
	 */
	public static int mapKey(int key) {
		if (key == keyTable[currentRow][0])
			return 1;
		if (key == keyTable[currentRow][1])
			return 2;
		if (key == keyTable[currentRow][2])
			return 4;
		if (key == keyTable[currentRow][3])
			return 8;
		if (key == keyTable[currentRow][4])
			return 16;
		if (key == keyTable[currentRow][5])
			return 32;
		if (key == keyTable[currentRow][6])
			return 64;
		if (key == keyTable[currentRow][7])
			return 128;
		if (key == keyTable[currentRow][8])
			return 256;
		if (key == keyTable[currentRow][9])
			return 512;
		else
			return key;
	}

}
