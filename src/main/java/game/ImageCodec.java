package game;

/**
 * Rewrites the palette of an indexed PNG held in memory before GameScreen.loadImage decodes it.
 * A chunk is addressed by the offset of its first byte; the PNG layout is a 4-byte big-endian data
 * length, a 4-byte type, the data, and a 4-byte CRC-32 over type and data. The PLTE data is a
 * run of 3-byte R, G, B entries. After a rewrite the chunk's CRC is recomputed, so the bytes stay a
 * valid PNG.
 */
final class ImageCodec {

    /** CRC-32 lookup table of the PNG specification (polynomial 0xEDB88320), one entry per byte. */
    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            CRC_TABLE[n] = c;
        }
    }

    private ImageCodec() {
    }

    /**
     * Walks the chunks after the 8-byte signature and returns the offset of the PLTE chunk, or -1
     * when the file has none before IEND (the caller's chunkLength then throws, and loadImage
     * swallows it).
     */
    static int findChunk(byte[] png) {
        int p = 8;
        while (p + 8 <= png.length) {
            if (png[p + 4] == 'P' && png[p + 5] == 'L' && png[p + 6] == 'T' && png[p + 7] == 'E') {
                return p;
            }
            if (png[p + 4] == 'I' && png[p + 5] == 'E' && png[p + 6] == 'N' && png[p + 7] == 'D') {
                break;
            }
            p += 12 + chunkLength(png, p);
        }
        return -1;
    }

    /**
     * Data length of the chunk at offset chunk, read from its big-endian length field.
     */
    static int chunkLength(byte[] png, int chunk) {
        return (png[chunk] & 0xFF) << 24 | (png[chunk + 1] & 0xFF) << 16
                | (png[chunk + 2] & 0xFF) << 8 | (png[chunk + 3] & 0xFF);
    }

    /**
     * Rewrites every palette entry from its own colour. Type 1 turns it grey: all three channels
     * take the luminance (299 R + 587 G + 114 B) / 1000, so (255, 0, 0) becomes (76, 76, 76).
     * Type 3 darkens it: each channel is halved, so (200, 100, 51) becomes (100, 50, 25). Other
     * types leave the palette unchanged.
     */
    static void transform(byte[] png, int chunk, int length, int type) {
        for (int p = chunk + 8; p + 3 <= chunk + 8 + length; p += 3) {
            int r = png[p] & 0xFF;
            int g = png[p + 1] & 0xFF;
            int b = png[p + 2] & 0xFF;
            if (type == 1) {
                r = g = b = (r * 299 + g * 587 + b * 114) / 1000;
            } else if (type == 3) {
                r >>= 1;
                g >>= 1;
                b >>= 1;
            }
            png[p] = (byte) r;
            png[p + 1] = (byte) g;
            png[p + 2] = (byte) b;
        }
    }

    /**
     * Swaps colours by table: from and to hold R, G, B triples of 0..255 values (the base and the
     * selected entry that loadWineData reads into palette and newPalette). A palette entry equal to
     * triple k of from becomes triple k of to; entries matching no triple are kept. For example,
     * with from = {200, 0, 0, ...} and to = {0, 0, 200, ...}, every (200, 0, 0) entry becomes
     * (0, 0, 200).
     */
    static void recolor(byte[] png, int chunk, int length, int[] from, int[] to) {
        int triples = Math.min(from.length, to.length) / 3;
        for (int p = chunk + 8; p + 3 <= chunk + 8 + length; p += 3) {
            int r = png[p] & 0xFF;
            int g = png[p + 1] & 0xFF;
            int b = png[p + 2] & 0xFF;
            for (int k = 0; k < triples; k++) {
                if (from[k * 3] == r && from[k * 3 + 1] == g && from[k * 3 + 2] == b) {
                    png[p] = (byte) to[k * 3];
                    png[p + 1] = (byte) to[k * 3 + 1];
                    png[p + 2] = (byte) to[k * 3 + 2];
                    break;
                }
            }
        }
    }

    /**
     * Recomputes the CRC-32 of the chunk at offset chunk over its type and data bytes, and stores
     * it big-endian right after the data.
     */
    static void finish(byte[] png, int chunk) {
        int end = chunk + 8 + chunkLength(png, chunk);
        int crc = 0xFFFFFFFF;
        for (int p = chunk + 4; p < end; p++) {
            crc = CRC_TABLE[(crc ^ png[p]) & 0xFF] ^ (crc >>> 8);
        }
        crc ^= 0xFFFFFFFF;
        png[end] = (byte) (crc >>> 24);
        png[end + 1] = (byte) (crc >>> 16);
        png[end + 2] = (byte) (crc >>> 8);
        png[end + 3] = (byte) crc;
    }
}
