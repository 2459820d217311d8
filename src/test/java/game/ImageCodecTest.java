/*
 * Builds a minimal indexed PNG in memory and checks that ImageCodec finds its PLTE chunk, rewrites
 * palette bytes by matching or by a transform, and leaves a CRC that fits the new body. findChunk
 * returns the chunk's start offset, and the tests skip its 8-byte length-and-type header to reach
 * the body.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import org.junit.Test;

/** The palette rewrite that loadImage applies to indexed PNGs keeps the file valid. */
public class ImageCodecTest {
    private static byte[] pngWithPalette(int[] rgb) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        // IHDR body: width 1, height 1, bit depth 8, colour type 3 (palette), then compression,
        // filter and interlace 0.
        chunk(data, "IHDR", new byte[] { 0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0 });
        byte[] plte = new byte[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            plte[i] = (byte) rgb[i];
        }
        chunk(data, "PLTE", plte);
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream data, String type, byte[] body) throws Exception {
        data.writeInt(body.length);
        data.writeBytes(type);
        data.write(body);
        // As PNG requires, the CRC covers the type and body but not the length field.
        data.writeInt((int) crc(type.getBytes("US-ASCII"), body));
    }

    private static long crc(byte[] type, byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(type);
        crc.update(body);
        return crc.getValue();
    }

    @Test
    public void recolourReplacesMatchingEntriesAndRewritesTheCrc() throws Exception {
        byte[] png = pngWithPalette(new int[] { 200, 0, 0, 10, 20, 30 });
        int plte = ImageCodec.findChunk(png);
        // 8 signature bytes plus IHDR's 4 length, 4 type, 13 body and 4 CRC bytes put PLTE at
        // offset 33.
        assertEquals(33, plte);
        int length = ImageCodec.chunkLength(png, plte);
        ImageCodec.recolor(png, plte, length, new int[] { 200, 0, 0 }, new int[] { 0, 0, 200 });
        ImageCodec.finish(png, plte);
        byte[] body = new byte[length];
        System.arraycopy(png, plte + 8, body, 0, length);
        // Entry 0 matched 200, 0, 0 and became 0, 0, 200; entry 1 did not match and keeps its 10;
        // the 200 is compared as a signed byte.
        assertEquals(0, body[0]);
        assertEquals((byte) 200, body[2]);
        assertEquals(10, body[3]);
        // The stored CRC is the big-endian int right after the body; the first byte is widened to
        // long so the shift by 24 stays positive.
        long stored = ((png[plte + 8 + length] & 0xFFL) << 24) | ((png[plte + 9 + length] & 0xFF) << 16)
                | ((png[plte + 10 + length] & 0xFF) << 8) | (png[plte + 11 + length] & 0xFF);
        assertEquals(crc("PLTE".getBytes("US-ASCII"), body), stored);
    }

    @Test
    public void halvingTransformDarkensEveryEntryAndAFileWithoutPaletteHasNoChunk() throws Exception {
        byte[] png = pngWithPalette(new int[] { 200, 100, 51 });
        int plte = ImageCodec.findChunk(png);
        // Integer halving traced: 200 to 100, 100 to 50, 51 to 25.
        ImageCodec.transform(png, plte, 3, 3);
        assertEquals(100, png[plte + 8]);
        assertEquals(50, png[plte + 9]);
        assertEquals(25, png[plte + 10]);
        // A signature followed only by a zero-length IEND chunk with a zero CRC field.
        byte[] bare = new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0, 'I', 'E', 'N', 'D', 0, 0, 0, 0 };
        assertEquals(-1, ImageCodec.findChunk(bare));
    }
}
