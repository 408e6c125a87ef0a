package app.text;

import static org.junit.Assert.*;

import org.junit.Test;

public class JsonJobsTest {

    static void refused(JsonWriter w, String token, int kind) {
        try {
            w.writeToken(token, kind);
            fail(token);
        } catch (CryptoException e) {
            assertEquals(10232, e.code);
        }
    }

    @Test
    public void writesWithGrammarChecks() {
        JsonWriter w = new JsonWriter(null, new Object());
        w.writeStartObject();
        refused(w, "x", 5); // a value without a name inside an object
        w.writeNamedValue("a", "x", 2);
        w.writeNamedValue("n", "5", 3);
        w.writeName("arr");
        refused(w, "}", 1); // a name waits for its value
        w.writeStartArray();
        w.writeTyped("1", 3);
        w.writeTyped("s", 2);
        w.writeStartObject();
        w.writeEndObject();
        w.writeEndArray();
        w.writeEndObject();
        assertEquals("{\"a\":\"x\",\"n\":5,\"arr\":[1,\"s\",{}]}", w.getBufferedOutput());
        refused(w, "{", 0); // one root value only
        w.reset();
        w.prettyPrint = true;
        w.writeStartObject();
        w.writeNamedValue("a", "q\"/\u00e9", 2);
        w.writeEndObject();
        assertEquals("{\r\n  \"a\": \"q\\\"\\/\\u00e9\"\r\n}", w.getBufferedOutput());
        // A listener that takes events but not text
        JsonWriter withListener = new JsonWriter(new EventListener2() {
            public void onEvent(int eventName, String data) {}
            public void onCount(long l, int i) {}
        }, new Object());
        withListener.writeStartArray();
        withListener.writeEndArray();
        assertEquals("[]", withListener.getBufferedOutput());
    }

    @Test
    public void readsAndWalksByPath() {
        JsonWriter r = new JsonWriter(null, new Object());
        r.pendingName = "{\"a\":\"x\\u0041\",\"n\":5,\"arr\":[1,\"s\",{\"k\":true}]}";
        r.setOmitRoot(true);
        r.setIndentLevel(3);
        r.readFromInput();
        assertTrue(r.hasName("[2]"));
        assertEquals("n", r.getText());
        assertEquals("5", r.getOutputString());
        assertEquals(3, r.getDepth());
        assertTrue(r.hasName("/a"));
        assertEquals("xA", r.getOutputString());
        assertTrue(r.hasName("arr[3]/k"));
        assertEquals(4, r.getDepth());
        assertEquals(4, r.getLevel());
        assertEquals("arr", r.getPathName(1));
        assertFalse(r.hasName("arr[4]"));
        String saved = r.getOutput();
        r.setName("/arr");
        assertTrue(r.hasName("[2]"));
        assertEquals("s", r.getOutputString());
        r.setName(saved);
        assertTrue(r.hasName("n"));
        r.setIndentLevel(1);
        assertTrue(r.hasName("arr"));
        assertEquals("[1,\"s\",{\"k\":true}]", r.getOutputString());
        assertEquals(1, r.getDepth());
    }

    @Test
    public void readErrorsAndRootNaming() {
        JsonWriter r = new JsonWriter(null, new Object());
        r.pendingName = "{\"a\":1,}";
        try {
            r.readFromInput();
            fail();
        } catch (CryptoException e) {
            assertEquals(10232, e.code);
        }
        r.setLenient(true);
        r.readFromInput();
        r.state.path.setRoot("$");
        assertTrue(r.hasName("/$/a")); // without omitRoot the first step names the root
        assertEquals("1", r.getOutputString());
        try {
            r.setName("/$/b");
            fail();
        } catch (CryptoException e) {
            assertEquals(207, e.code);
        }
    }
}
