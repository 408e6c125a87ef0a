/*
 * Exercises MarkupTokenizer on small markup strings: text passed to feed is built into a node
 * tree, which is then queried by path expressions and attribute lookup, and handler callbacks are
 * recorded in the order they fire. Every test except the constructor test gets its tokenizer from
 * start(). setBuildTree(true) is called before feed so that rootNode gets filled. Input may arrive
 * over several feed calls, and the handler receives each piece as soon as it arrives.
 */
package app.text;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class MarkupJobsTest {

    /**
     * Root a has three children: two b elements and an empty c. The first b's text holds two
     * escaped entities, and only the second b carries attribute k, which lets the path predicates
     * below tell the two apart.
     */
    static final String DOC = "<a x=\"1\"><b>hi &lt;there&gt;</b><b k=\"v\">two</b><c/></a>";

    /** A tokenizer whose option lookup is skipped (see start()). */
    static MarkupTokenizer start(Object handler) {
        // reset() applies an option whose name is a hidden string; the placeholder name is unknown
        // to the property interface, so the test starts behind that lookup.
        return new MarkupTokenizer(handler, new Object()) {
            @Override
            public String handleArgument(ArgumentStream parser) {
                return "";
            }
        };
    }

    @Test
    public void constructorEndsInTheCodesOwnErrorOnTheHiddenOptionName() {
        try {
            new MarkupTokenizer(null, new Object());
            fail();
        } catch (CryptoException e) {
            assertEquals(202, e.code);
        }
    }

    @Test
    public void treeAndPathQueries() {
        MarkupTokenizer p = start(null);
        p.setBuildTree(true);
        p.feed(DOC);
        // displayName is the tag name, and childCount counts b, b and c, giving 3.
        assertEquals("a", p.rootNode.info.displayName);
        assertEquals(3, p.rootNode.childCount);
        assertEquals("1", Attribute.findValue(p.rootNode.properties, "x"));
        // The index in b[2] counts from one, so it picks the second b. The bare /a/b just below
        // picks the first b, whose &lt; and &gt; come back decoded as text.
        p.selectPath("/a/b[2]");
        assertEquals("two", p.currentElementText());
        p.selectPath("/a/b");
        assertEquals("hi <there>", p.currentElementText());
        // A predicate with a value must match that value exactly, while [@k] only requires the
        // attribute to be present. In DOC only the second b has k, so both predicates select it.
        p.selectPath("/a/b[@k=\"v\"]");
        assertEquals("two", p.currentElementText());
        p.selectPath("/a/b[@k]");
        assertEquals("two", p.currentElementText());
        assertEquals("c", p.findNode("/a/c").info.displayName);
        // A path that matches no element throws CryptoException with code 207 rather than leaving
        // the selection unchanged.
        try {
            p.selectPath("/a/zz");
            fail();
        } catch (CryptoException e) {
            assertEquals(207, e.code);
        }
    }

    @Test
    public void unquotedAttributeValueKeepsTheTextAroundAnEntity() {
        MarkupTokenizer p = start(null);
        p.setBuildTree(true);
        // The value ab&lt;cd has no quotes. The entity is decoded in place, and the text on both
        // sides of it is kept, giving ab<cd.
        p.feed("<a x=ab&lt;cd>t</a>");
        assertEquals("ab<cd", Attribute.findValue(p.rootNode.properties, "x"));
    }

    @Test
    public void chunksAndHandlerEvents() {
        final List<String> seen = new ArrayList<String>();
        // Only comment, startTag, endTag and text append to seen. A trailing slash marks tags
        // reported as empty, so the list shows that startTag saw c as empty.
        TokenHandler h = new TokenHandler() {
            public void characters(String keyword, String text) { }
            public void onEvent(int code, String message) { }
            public void comment(String text) { seen.add("!" + text); }
            public void namespaceDecl(String prefix, String uri) { }
            public void startTag(String uri, String local, String qname, boolean empty) { seen.add("<" + local + (empty ? "/" : "")); }
            public void endTag(String uri, String local, String qname, boolean empty) { seen.add("</" + local); }
            public void endPrefixMapping(String uri) { }
            public void rawText(String text) { }
            public void text(String text) { seen.add(text); }
            public void filterEntity(String entity, String[] value) { }
            public void processingInstruction(String text) { }
            public void doctype(String text) { }
        };
        MarkupTokenizer p = start(h);
        p.setBuildTree(true);
        // The text hello is split across two feeds. The handler gets he and llo as separate text
        // events, but the tree node's content joins them into hello.
        p.feed("<a><b>he");
        p.feed("llo</b><!--n--><c/></a>");
        assertEquals("hello", p.rootNode.firstChild.content);
        // The empty element c still gets an endTag call right after its startTag, which is why </c
        // follows <c/ in the list.
        assertEquals("[<a, <b, he, llo, </b, !n, <c/, </c, </a]", seen.toString());
    }
}
