package app.text;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.eclipse.jetty.http.compression.EncodingException;
import org.eclipse.jetty.http.compression.HuffmanDecoder;

/**
 * HPACK (RFC 7541) header block decoder. The stream's connection holds the decoder's dynamic
 * table (inboundBuffer) and its size limit (packetSize, 4096 after reset); entries come out as
 * StringPair(name, value), the form of Http2Reader.sendHeaders.
 */
public class HeaderBlock {

    public static Vector parseEntries(byte[] data, int offset, int length, Http2Reader context) {
        TransportSession session = context.connection;
        PacketBuffer2 table = session.inboundBuffer;
        Vector entries = new Vector();
        int[] pos = {offset};
        while (pos[0] < offset + length) {
            int b = data[pos[0]] & 0xff;
            if ((b & 0x80) != 0) {
                // indexed field; index 0 is not a field
                int index = readInt(data, pos, 7);
                if (index == 0)
                    throw new IllegalArgumentException("HPACK index 0");
                entries.add(table.entryAt(index));
            } else if ((b & 0xe0) == 0x20) {
                // dynamic table size update; above the 4096 that this client's settings leave
                // advertised it is a decoding error (RFC 7541 6.3)
                int size = readInt(data, pos, 5);
                if (size > 0x1000)
                    throw new IllegalArgumentException("HPACK table size " + size);
                session.packetSize = size;
                table.evictTo(session.packetSize);
            } else {
                // literal: 01 with incremental indexing (6-bit name index), 0000 without and
                // 0001 never indexed (4-bit name index); name index 0 means a literal name
                boolean indexing = (b & 0x40) != 0;
                int index = readInt(data, pos, indexing ? 6 : 4);
                String name = index == 0 ? readString(data, pos) : table.entryAt(index).first;
                String value = readString(data, pos);
                entries.add(new StringPair(name, value));
                if (indexing) {
                    // the newest entry is evicted last, so one larger than the limit empties
                    // the table, as RFC 7541 4.4 says
                    table.add(name, value);
                    table.evictTo(session.packetSize);
                }
            }
        }
        return entries;
    }

    /** RFC 7541 5.1 integer with an n-bit prefix; pos[0] moves past it. */
    private static int readInt(byte[] data, int[] pos, int n) {
        int max = (1 << n) - 1;
        int value = data[pos[0]++] & max;
        if (value < max)
            return value;
        int b, shift = 0;
        do {
            b = data[pos[0]++] & 0xff;
            value += (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    /** RFC 7541 5.2 string literal, Huffman-coded when the H bit is set; one octet a char. */
    private static String readString(byte[] data, int[] pos) {
        boolean huffman = (data[pos[0]] & 0x80) != 0;
        int n = readInt(data, pos, 7);
        int start = pos[0];
        pos[0] += n;
        if (!huffman)
            return new String(data, start, n, StandardCharsets.ISO_8859_1);
        HuffmanDecoder decoder = new HuffmanDecoder();
        decoder.setLength(n);
        try {
            return decoder.decode(ByteBuffer.wrap(data, start, n));
        } catch (EncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
