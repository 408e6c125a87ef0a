package app.text;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Deflate and inflate streams, gzip/zlib bodies, numbered file series. */
public class CompressionJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Text from a small vocabulary: matches for LZ77, skewed symbols, several blocks. */
    static byte[] text(int size) {
        String[] words = {"alpha ", "beta ", "gamma ", "delta\n", "epsilon ", "zeta, ", "eta. "};
        Random r = new Random(7);
        StringBuilder sb = new StringBuilder();
        while (sb.length() < size) sb.append(r.nextInt(9) == 0 ? (char) ('A' + r.nextInt(26)) + " " : words[r.nextInt(words.length)]);
        return sb.substring(0, size).getBytes();
    }

    static byte[] deflate(byte[] data, int level, int strategy) {
        Deflater d = new Deflater(level, true);
        d.setStrategy(strategy);
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Hands out at most three bytes per read, so the inflater must resume mid-header. */
    static InputStream trickle(byte[] b) {
        return new ByteArrayInputStream(b) {
            @Override public synchronized int read(byte[] d, int o, int n) { return super.read(d, o, Math.min(n, 3)); }
        };
    }

    @Test
    public void compressOutputStreamInflatesWithJdk() throws Exception {
        byte[] data = text(200_000);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        CompressOutputStream z = new CompressOutputStream(bo);
        z.write(data, 0, 77_777);
        z.flush();                       // sync point: stream must stay valid across it
        z.write(data, 77_777, data.length - 77_777);
        z.close();
        byte[] raw = bo.toByteArray();
        assertTrue(raw.length < data.length / 3);
        Inflater inf = new Inflater(true);
        inf.setInput(raw);
        byte[] back = new byte[data.length + 10];
        assertEquals(data.length, inf.inflate(back));
        assertTrue(inf.finished());
        assertArrayEquals(data, java.util.Arrays.copyOf(back, data.length));

        ByteArrayOutputStream empty = new ByteArrayOutputStream();
        new CompressOutputStream(empty).close();
        inf = new Inflater(true);
        inf.setInput(empty.toByteArray());
        assertEquals(0, inf.inflate(back));
        assertTrue(inf.finished());
    }

    @Test
    public void decodingInputStreamReadsJdkStoredFixedAndDynamicBlocks() throws Exception {
        byte[] small = "hello hello hello, world".getBytes();
        byte[] big = text(100_000);
        // {level, strategy, first block type}: stored, fixed, dynamic, dynamic without matches
        int[][] cases = {{0, 0, 0}, {6, 0, 1}, {9, 0, 2}, {6, Deflater.HUFFMAN_ONLY, 2}};
        for (int[] c : cases) {
            byte[] data = c[2] == 2 ? big : small;
            byte[] raw = deflate(data, c[0], c[1]);
            assertEquals("block type", c[2], (raw[0] >> 1) & 3);
            assertArrayEquals(data, readAll(new DecodingInputStream(trickle(raw))));
            Inflater2 inf = new Inflater2();
            inf.setInput(raw, 0, raw.length);
            byte[] out = new byte[data.length];
            assertEquals(data.length, inf.inflate(out, 0, out.length));
            assertTrue(inf.finished());
            assertArrayEquals(data, out);
        }
    }

    @Test
    public void zlibStreamCodecDecodesGzipAndZlibBodiesOnBothEngines() throws Exception {
        byte[] data = text(30_000);
        byte[] body = deflate(data, 6, 0);
        CRC32 crc = new CRC32();
        crc.update(data);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        gz.write(new byte[] {31, -117, 8, 16, 0, 0, 0, 0, 0, 3});   // FLG = FCOMMENT
        gz.write("a comment\0".getBytes());
        gz.write(body);
        gz.write(new byte[] {(byte) crc.getValue(), (byte) (crc.getValue() >> 8), (byte) (crc.getValue() >> 16), (byte) (crc.getValue() >> 24), 48, 117, 0, 0});
        ByteArrayOutputStream zl = new ByteArrayOutputStream();
        zl.write(new byte[] {120, -100});
        zl.write(body);
        zl.write(new byte[4]);
        for (boolean primary : new boolean[] {true, false}) {
            for (boolean gzip : new boolean[] {true, false}) {
                ZlibStreamCodec c = new ZlibStreamCodec();
                c.setPrimary(primary);
                // The mode names are hidden strings, so initMode never turns header stripping on:
                // the test starts behind that lookup and sets the header buffer initMode would set.
                c.initMode(StringTable.joinIntValues(10499, 4, 24));
                if (gzip) c.gzipHeaderBuffer = new ByteBuffer(); else c.zlibHeaderBuffer = new ByteBuffer();
                byte[] in = (gzip ? gz : zl).toByteArray();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < in.length; i += 5)
                    if (c.decodeInput(in, i, Math.min(5, in.length - i))) out.write(c.outputBuffer.toByteArray());
                assertArrayEquals("primary=" + primary + " gzip=" + gzip, data, out.toByteArray());
            }
        }
    }

    @Test
    public void gzipExtraFieldOf255BytesIsSkippedLikeTheJdk() throws Exception {
        byte[] data = text(5_000);
        CRC32 crc = new CRC32();
        crc.update(data);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        gz.write(new byte[] {31, -117, 8, 4, 0, 0, 0, 0, 0, 3, -1, 0});   // FLG = FEXTRA, XLEN = 255
        gz.write(new byte[255]);
        gz.write(deflate(data, 6, 0));
        gz.write(new byte[] {(byte) crc.getValue(), (byte) (crc.getValue() >> 8), (byte) (crc.getValue() >> 16), (byte) (crc.getValue() >> 24), (byte) 0x88, 0x13, 0, 0});
        byte[] in = gz.toByteArray();
        assertArrayEquals(data, readAll(new java.util.zip.GZIPInputStream(new ByteArrayInputStream(in))));
        for (boolean primary : new boolean[] {true, false}) {
            ZlibStreamCodec c = new ZlibStreamCodec();
            c.setPrimary(primary);
            c.initMode(StringTable.joinIntValues(10499, 4, 24));   // behind the hidden mode name, as above
            c.gzipHeaderBuffer = new ByteBuffer();
            assertTrue(c.decodeInput(in, 0, in.length));
            assertArrayEquals("primary=" + primary, data, c.outputBuffer.toByteArray());
        }
    }

    @Test
    public void corruptOrTruncatedStreamAndChecksum() throws Exception {
        try {   // block type 3 is reserved
            readAll(new DecodingInputStream(new ByteArrayInputStream(new byte[] {7, 0, 0, 0})));
            fail();
        } catch (CryptoException e) {
            assertEquals(101, e.code);
        }
        byte[] data = text(5_000);
        byte[] raw = deflate(data, 6, 0);
        try {
            readAll(new DecodingInputStream(new ByteArrayInputStream(raw, 0, raw.length / 2)));
            fail();
        } catch (CryptoException e) {
            assertEquals(150, e.code);
        }
        ZlibStreamCodec codec = new ZlibStreamCodec();   // the JDK engine refuses it as well
        codec.initMode(StringTable.joinIntValues(10499, 4, 24));
        try {
            codec.decodeInput(new byte[] {7, 0, 0, 0}, 0, 4);
            fail();
        } catch (CryptoException e) {
            assertEquals(101, e.code);
        }
        java.util.zip.Adler32 a = new java.util.zip.Adler32();
        a.update(data);
        assertTrue("check value needs the top bit", a.getValue() >= 0x80000000L);
        for (int delta : new int[] {0, 1}) {
            DecodingInputStream in = new DecodingInputStream(new ByteArrayInputStream(raw));
            in.checksum = new Adler32Checksum();
            in.expectedCheck = (int) a.getValue() + delta;
            assertArrayEquals(data, readAll(in));
            try {
                in.close();
                assertEquals(0, delta);
            } catch (CryptoException e) {
                assertEquals(127, e.code);
                assertEquals(1, delta);
            }
        }
    }

    @Test
    public void gzipHeaderParserFindsTheBodyFromAnOffset() {
        ProtocolStateMachine p = new ProtocolStateMachine();
        byte[] in = {9, 9, 31, -117, 8, 8, 0, 0, 0, 0, 0, 3, 'a', 0, 5, 5};   // FLG = FNAME, name "a"
        assertEquals(12, p.consume(in, 2, in.length - 2));
        assertEquals(8, p.flags);
    }

    @Test
    public void rotatingSeriesReadsBackWhole() throws Exception {
        String base = new File(tmp.getRoot(), "part??.bin").getPath();
        byte[] data = text(35);
        RotatingFileOutputStream out = new RotatingFileOutputStream(base, 10, false);
        out.write(data[0]);
        out.write(data, 1, data.length - 1);
        out.close();
        assertEquals(5, new File(tmp.getRoot(), "part03.bin").length());
        assertArrayEquals(data, readAll(new RollingFileInputStream(base)));
        try {   // a series whose first part is missing is an error, not an empty stream
            new RollingFileInputStream(new File(tmp.getRoot(), "none??.bin").getPath());
            fail();
        } catch (CryptoException e) {
            assertEquals(4, e.code);
        }
        // Without a '?' run there is no series: the one file takes all output.
        String single = new File(tmp.getRoot(), "single.bin").getPath();
        out = new RotatingFileOutputStream(single, 10, false);
        out.write(data, 0, data.length);
        out.close();
        assertArrayEquals(data, readAll(new RollingFileInputStream(single)));
    }
}
