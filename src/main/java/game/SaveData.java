package game;

import unnamed.RecordWriter;

/**
 * The two record stores of the game. values holds the seven setting ints of "ELOP" (speed, volume,
 * levelNum, holdToWalk, canContinue, screenShake, chapter) that GameScreen.loadSettings decodes and
 * saveSettings writes; loaded tells whether that record was found. loadRecord reads the "EL" save
 * that saveProgress writes (1299 little-endian ints).
 */
final class SaveData {
    boolean loaded;
    int[] values = new int[7];

    /**
     * Returns the bytes of the "EL" save, or null when no save has been written.
     */
    static byte[] loadRecord() {
        RecordWriter store = new RecordWriter();
        if (!store.open("EL", false)) {
            return null;
        }
        byte[] data = new byte[store.getSize()];
        store.read(data);
        store.close();
        return data.length == 0 ? null : data;
    }
}
