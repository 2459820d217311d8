package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * One record in a RecordStore: open(name, create), then either read it (getSize, read) or write
 * it (writeInt big-endian, writeBytes). close() stores what was written as the store's only
 * record, replacing the old one, and closes the store.
 */
public class RecordWriter {
	private RecordStore store;
	private ByteArrayOutputStream written;

	public boolean open(String name, boolean create) {
		try {
			store = RecordStore.openRecordStore(name, create);
			written = new ByteArrayOutputStream();
			return true;
		} catch (Exception ex) {
			store = null;
			return false;
		}
	}

	public int getSize() {
		try {
			return store.getNumRecords() == 0 ? 0 : store.getRecordSize(1);
		} catch (Exception ex) {
			return 0;
		}
	}

	public void read(byte[] data) {
		try {
			if (store.getNumRecords() > 0) {
				store.getRecord(1, data, 0);
			}
		} catch (Exception ex) {
		}
	}

	public void writeInt(int value) {
		written.write(value >>> 24);
		written.write(value >>> 16);
		written.write(value >>> 8);
		written.write(value);
	}

	public void writeBytes(byte[] data) {
		written.write(data, 0, data.length);
	}

	public void close() {
		try {
			if (written.size() > 0) {
				byte[] data = written.toByteArray();
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}
}
