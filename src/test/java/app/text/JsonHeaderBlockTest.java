package app.text;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class JsonHeaderBlockTest {

    @Test
    public void headerBlockRendersItsEntries() {
        AbstractBlock block = new AbstractBlock() {
            @Override
            public void buildEntries(Vector<KeyValuePair> out) {
                addEntry(out, "typ", "t", 2);
            }
        };
        block.addEntry("n", "7", 3);
        block.addEntry("list", "[1,2]", 1);
        assertEquals("{\"typ\":\"t\",\"n\":7,\"list\":[1,2]}", block.toString());
    }
}
