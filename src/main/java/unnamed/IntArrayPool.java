package unnamed;

/**
 * Keeps the largest released pixel buffer so that repeated translucent fills reuse it. obtain(n)
 * returns an array of at least n entries; the caller fills it and hands it back with release.
 */
public final class IntArrayPool {
	private static int[] spare;

	public static synchronized int[] obtain(int n) {
		if (spare != null && spare.length >= n) {
			int[] array = spare;
			spare = null;
			return array;
		}
		return new int[n];
	}

	public static synchronized void release(int[] array) {
		if (spare == null || array.length > spare.length) {
			spare = array;
		}
	}
}
