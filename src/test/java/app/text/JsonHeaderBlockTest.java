package app.text;

import static org.junit.Assert.*;

import org.junit.Test;

public class JsonHeaderBlockTest {

    @Test
    public void headerBlockRendersItsEntries() {
        HeaderSet block = new HeaderSet();
        block.type = 6;
        block.addEntry("n", "7", 3);
        block.addEntry("list", "[1,2]", 1);
        // the type entry's name and value are hidden strings: the test hands in the same decoder calls
        assertEquals("{\"" + MessageTable.formatInts3(70, 3, 121) + "\":\"" + MessageTable.formatInts3(30, 5, 57)
                + "\",\"n\":7,\"list\":[1,2]}", block.toString());
    }

    @Test
    public void thumbprintFlagsLeaveABlockWithoutCertificateTypeAlone() {
        HeaderSet block = new HeaderSet();
        block.flags = 2 | 4;
        assertEquals("{\"" + MessageTable.formatInts3(70, 3, 121) + "\":\"" + MessageTable.formatInts3(0, 5, 76)
                + "\"}", block.toString());
    }
}
