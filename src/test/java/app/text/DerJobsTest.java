/*
 * Checks DataWriter both as a DER writer (startSequence, the put calls, closeDefinite, getEncoded)
 * and as a reader built from bytes (parseAll or parseChildren, then child access and value reads).
 * It covers INTEGER sign bytes, long-form lengths, multi-byte OID arcs, indefinite BER lengths and
 * rejected malformed lengths, which give code 446.
 */
package app.text;

import static org.junit.Assert.*;

import java.math.BigInteger;
import org.junit.Test;

/** DER writing and reading with DataWriter. */
public class DerJobsTest {
    static byte[] hex(String s) {
        // The 01 prefix stops BigInteger from dropping leading 00 bytes or treating a set top bit
        // as a sign, and it is removed afterwards: "00 80" becomes 01 00 80 and then 00 80.
        byte[] b = new BigInteger("01" + s.replace(" ", ""), 16).toByteArray();
        return java.util.Arrays.copyOfRange(b, 1, b.length);
    }

    static byte[] write(int i) {
        DataWriter w = new DataWriter();
        w.putInteger(i);
        return w.getEncoded();
    }

    /**
     * Returns the CryptoException code, or -1 if the call ends normally.
     */
    static int code(Runnable r) {
        try {
            r.run();
        } catch (CryptoException e) {
            return e.code;
        }
        return -1;
    }

    @Test
    public void writesSequenceAndReadsItBack() {
        DataWriter w = new DataWriter();
        w.startSequence();
        w.putInteger(5);
        w.putOid("1.2.840.113549");
        w.closeDefinite();
        byte[] out = w.getEncoded();
        // Length 0B = 11: the INTEGER 02 01 05 (3 bytes) plus the OID 06 06 and six bytes (8). The
        // arcs 1.2 pack into one byte as 1*40+2 = 0x2A.
        assertArrayEquals(hex("30 0B 02 01 05 06 06 2A 86 48 86 F7 0D"), out);
        assertTrue(DataWriter.isValid(out));

        DataWriter r = new DataWriter(out);
        r.parseAll();
        assertEquals(2, r.childCount());
        assertEquals(5, r.getChild(0).readInteger());
        assertEquals("1.2.840.113549", r.getChild(1).getOidString());
    }

    @Test
    public void integersLongLengthsAndOidsUnderArcTwo() {
        // 128 gets a 00 byte so its top bit is not read as a sign, and -129 is FF 7F in two's
        // complement.
        assertArrayEquals(hex("02 02 00 80"), write(128));
        assertArrayEquals(hex("02 02 FF 7F"), write(-129));
        assertEquals(-129, new DataWriter(write(-129)).readInteger());

        DataWriter w = new DataWriter();
        w.startSequence();
        w.putOctetString(new byte[300]);
        w.closeDefinite();
        byte[] big = w.getEncoded();
        // The OCTET STRING header 04 82 01 2C (300) adds 4 bytes, and the outer 30 82 01 30 (304)
        // adds another 4, giving 308.
        assertEquals(308, big.length);
        assertArrayEquals(hex("30 82 01 30 04 82 01 2C"), java.util.Arrays.copyOf(big, 8));
        assertEquals(300, new DataWriter(big).subNodeAt(0).getContents().length);

        // The first two arcs make one subidentifier, which may need more than one byte.
        w = new DataWriter();
        w.putOid("2.999.1");
        // 2*40 + 999 = 1079 = 8*128 + 55, so base 128 gives 88 37, and the arc 1 follows as 01.
        assertArrayEquals(hex("06 03 88 37 01"), w.getEncoded());
        assertEquals("2.999.1", new DataWriter(w.getEncoded()).getOidString());
        ObjectIdentifier oid = new ObjectIdentifier();
        oid.parse(w.getEncoded(), 0);
        assertEquals("2.999.1", oid.oidText);
    }

    @Test
    public void unsignedByteIntegerGetsItsZeroPrefix() {
        DataWriter w = new DataWriter();
        w.putInteger(new byte[] {(byte) 0xC8});
        // 0xC8 has its top bit set, so a 00 is prefixed to keep 200 positive.
        assertArrayEquals(hex("02 02 00 C8"), w.getEncoded());
        assertEquals(200, new DataWriter(w.getEncoded()).readInteger());
    }

    @Test
    public void readsIndefiniteLengths() {
        // 30 80 opens an indefinite SEQUENCE, which the final 00 00 closes.
        DataWriter r = new DataWriter(hex("30 80 02 01 07 00 00"));
        r.parseAll();
        assertEquals(1, r.childCount());
        assertEquals(7, r.getChild(0).readInteger());
        // A constructed OCTET STRING is joined; a primitive one cannot have an indefinite length.
        assertArrayEquals(hex("01 02 03"), new DataWriter(hex("24 80 04 02 01 02 04 01 03 00 00")).getContents());
        assertEquals(446, code(() -> new DataWriter(hex("04 80 01 02 00 00")).getContents()));
    }

    @Test
    public void malformedLengthsAreRejected() {
        // 85 asks for five length bytes, which is refused; 30 05 claims more bytes than follow; 30
        // 03 leaves a trailing 00 after the element.
        assertFalse(DataWriter.isValid(hex("30 85 00 00 00 00 03 02 01 05")));
        assertFalse(DataWriter.isValid(hex("30 05 02 01 05")));
        assertFalse(DataWriter.isValid(hex("30 03 02 01 05 00")));
        assertEquals(446, code(() -> new DataWriter(hex("30 85 00 00 00 00 03 02 01 05")).parseChildren()));
        assertEquals(446, code(() -> new DataWriter(hex("30 05 02 01 05")).parseChildren()));
    }
}
