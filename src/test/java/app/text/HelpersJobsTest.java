package app.text;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import org.junit.Test;

public class HelpersJobsTest {

    @Test
    public void dateFormatsAndParsesWithTheCallersPattern() {
        Date d = DateUtil.parseWithPatterns("2024-03-05 17:04", new String[]{"dd/MM/yyyy", "yyyy-MM-dd HH:mm"});
        assertEquals("05/03/2024 17:04", DateUtil.format3(d, "dd/MM/yyyy HH:mm"));
        try {
            // The built-in pattern list is hidden; with placeholders nothing parses.
            DateUtil.parse("2024-03-05");
            fail();
        } catch (CryptoException e) {
            assertEquals(202, e.code);
        }
    }

    @Test
    public void delimTokenizerSplitsAQuotedLine() {
        DelimTokenizer t = new DelimTokenizer();
        t.delimiters = ", ;";
        t.honorQuotes = true;
        t.input = "a, \"b, c\";;d";
        t.inputLength = t.input.length();
        List<Object> out = new ArrayList<Object>();
        while (t.hasMoreElements()) {
            out.add(t.nextElement());
        }
        assertEquals("[a, \"b, c\", d]", out.toString());
    }

    @Test
    public void argumentStreamStripsQuotesEvenFromALoneQuote() {
        assertEquals("b c", new ArgumentStream("a = \"b c\"").getValue());
        ArgumentStream lone = new ArgumentStream("a=\"");
        assertEquals("a", lone.getName());
        assertEquals("", lone.getValue());
    }

    @Test
    public void bitTreeCodecRoundTripsThroughItsEmptyCodewordTable() {
        // The first commit's 95 codewords are all empty: text encodes to no bits (so no padding
        // byte), and all symbols sit on the decode tree's root, which any bit would leave.
        assertEquals("", BitTreeCodec.decode(BitTreeCodec.encode("hi")));
    }

    @Test
    public void registryReportsAbsenceOffWindows() {
        for (int root : new int[]{0x80000001, 0x12}) {
            try {
                RegistryAccess.readRegistryValue(root, "Software", "v");
                fail();
            } catch (CryptoException e) {
                assertEquals(0, e.code);
            }
        }
    }

    @Test
    public void cloneAwareListCopiesEachResultIntoTheBackingList() throws Exception {
        Vector backing = new Vector();
        CloneAwareList view = new CloneAwareList(backing, false);
        List<CheckResult> pending = new ArrayList<CheckResult>();
        pending.add(new CheckResult("t1", null, 2, 3));
        pending.add(new CheckResult("t2", null, 2, 3));
        view.addAll(pending);
        assertEquals(2, backing.size());
        assertEquals("t2", ((ElementValue) backing.get(1)).tag);
        assertNotSame(pending.get(0).element, backing.get(0));
        assertEquals("t1", ((CheckResult) view.get(0)).element.tag);
        CloneAwareList copy = (CloneAwareList) view.clone();
        assertEquals(2, copy.size());
        assertEquals("t2", ((CheckResult[]) view.toArray(new CheckResult[0]))[1].element.tag);
        assertTrue(copy.retainAll(new ArrayList<CheckResult>()));
        assertEquals(0, copy.size());
        try {
            new CloneAwareList(backing, true).addAll(pending);
            fail();
        } catch (UnsupportedOperationException e) {
        }
    }
}
