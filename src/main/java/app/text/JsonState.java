/*
 * Keeps a whole JSON text in source and parses it into a tree of Element records that hold only
 * offsets into that text. The tree hangs under a synthetic top array whose single child is the
 * root. Text arrives either all at once through writeName, which parses right away, or in chunks
 * through feedChars, which parses lazily through flushState on the next query. Every query and
 * move goes through find, which walks from top or from base; select then records the chosen
 * element in selected, path, header and stateText, so all four describe the same element.
 * outputString reads back the selection, either as a slice of source or rebuilt by render.
 */
package app.text;

import java.util.Vector;

/**
 * The JSON reader behind a JsonWriter: it takes the text (whole or in chunks), builds the tree of
 * elements and walks it by path.
 * <p>
 * A path is a list of steps split by '/': a member name, "[n]" for the n-th child (from 1) of an
 * object or array, "name[n]" for the n-th child of member name, "." and "..". A path that starts
 * with '/' starts at the top, any other at the element chosen by the last setName (the root after
 * reading). Without omitRoot the first step from the top names the root itself (the name given to
 * path.setRoot, or "[1]").
 * <p>
 * Element types are the value types of JsonWriter.writeTyped: 0 object, 1 array, 2 string,
 * 3 number, 4 boolean, 5 null. The mode picks the form of outputString: 0 the text as read,
 * 1 compact, 2 indented by indentSize, 3 as read but strings without quotes and escapes.
 */
public class JsonState extends Constants {

    public JsonWriter writer;
    public boolean useStateText = false;
    public String stateText = "";
    public ArchiveHeader header = null;
    public PathStack path = new PathStack();
    public String outputText = "";
    public boolean omitRoot = false;
    public boolean lenient = false;
    public int openCount = 0;
    public boolean rootFlag = false;
    public int mode = 0;
    public int indentSize = 2;
    public boolean flagOne = false;
    public boolean flagTwo = false;
    public boolean flagThree = false;
    public boolean flagFour = false;
    public boolean flagFive = false;
    public String valueA = "";
    public String valueB = "";

    /**
     * Elements keep only start and end offsets into this text, and select, outputString and render
     * all slice it with those offsets.
     */
    public StringBuilder source = new StringBuilder();
    /**
     * Set by feedChars and cleared at the start of parse, so text fed in chunks is parsed once, on
     * the first flushState after the last chunk.
     */
    public boolean pending = false;
    /**
     * Synthetic array parent of the root, built by parse; find never returns it, and its null
     * parent ends every upward walk.
     */
    public Element top = null;
    /**
     * Relative paths start from here; parse and setName move it, but hasName does not.
     */
    public Element base = null;
    public Element selected = null;
    public int pos = 0;

    /** One element of the document: its member name, type and place in the text. */
    public static class Element {
        public String name = "";
        public int type;
        /**
         * start and end are offsets into source with end exclusive, brackets and quotes included;
         * index is the 1-based position among the parent's children.
         */
        public int start;
        public int end;
        public int index;
        public Element parent;
        public Vector children = new Vector();
    }

    public JsonState(JsonWriter writer, Object lock) {
        super(lock);
        this.writer = writer;
    }

    public void clear() {
        // Only writeName calls clear, so a caller feeding a new document in chunks must call it
        // first, or the chunks are appended to the previous text.
        source.setLength(0);
        pending = false;
        top = base = selected = null;
        header = null;
        stateText = "";
        outputText = "";
        path.size = 0;
    }

    /** Reads a whole document at once. */
    public void writeName(String text) {
        clear();
        source.append(text);
        parse();
    }

    /** Takes the next chunk of a document; it is read once all of it is there. */
    public void feedChars(char[] chars, int offset, int length) {
        source.append(chars, offset, length);
        pending = true;
    }

    public void flushState() {
        if (pending) {
            parse();
        }
    }

    public void setMode(int mode) {
        // Any mode outside 0 to 3 falls back to 0, the text as read.
        this.mode = (mode >= 0 && mode <= 3) ? mode : 0;
    }

    public void setOpenCount(int count) {
        openCount = count;
    }

    public int currentDepth() {
        flushState();
        // Returns the selected element's type code, 0 to 5, rather than a depth, and -1 when
        // nothing is selected.
        return selected == null ? -1 : selected.type;
    }

    public boolean matchesExpected(String name) {
        // Checks only that the path resolves; unlike hasName and setName, it leaves the selection
        // as it was.
        return find(name) != null;
    }

    /** Selects the element at the path, if there is one. */
    public boolean hasName(String name) {
        Element e = find(name);
        if (e == null) {
            return false;
        }
        // The selection changes but base stays, so later relative paths still start from the last
        // setName.
        select(e);
        return true;
    }

    /** Moves to the element at the path; later relative paths start there. */
    public void setName(String name) {
        Element e = find(name);
        if (e == null) {
            throw new CryptoException(207, "No JSON element at " + name);
        }
        // base moves as well, so a following relative path such as "items[2]" starts from here;
        // outputText gets the element's absolute path.
        base = e;
        select(e);
        outputText = pathOf(e);
    }

    public String outputString() {
        flushState();
        Element e = selected;
        if (e == null) {
            return "";
        }
        if (mode == 3 && e.type == 2) {
            // Mode 3 strips the surrounding quotes and decodes escapes only for strings; other
            // types fall through to the raw slice.
            return unescape(e.start + 1, e.end - 1);
        }
        if (mode == 1 || mode == 2) {
            StringBuilder out = new StringBuilder();
            // Mode 1 passes an indent of -1, so newLine adds nothing; mode 2 uses indentSize
            // spaces per level.
            render(e, out, mode == 2 ? indentSize : -1, 0);
            return out.toString();
        }
        return source.substring(e.start, e.end);
    }

    public static String escapeString(String text, boolean unicode, boolean slash) {
        StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '/':
                    out.append(slash ? "\\/" : "/");
                    break;
                default:
                    if (c < 0x20 || (unicode && c > 0x7e)) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /** Raw values are written as they are, with control characters escaped. */
    public static String escapeRaw(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Unlike escapeString, quotes and backslashes pass through unchanged; only characters
            // below 0x20 are escaped.
            if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ---- reading

    public final void parse() {
        // pending is cleared first so that a later flushState does not parse the same text again.
        pending = false;
        pos = 0;
        // top is an array spanning the whole text, so the root gets index 1 and can be reached as
        // "[1]".
        top = new Element();
        top.type = 1;
        top.end = source.length();
        skipSpace();
        if (pos >= source.length()) {
            throw error("no value");
        }
        Element root = readValue(top, "", 1);
        skipSpace();
        // Whitespace after the value is always allowed; anything else after it is rejected unless
        // lenient is set.
        if (pos < source.length() && !lenient) {
            throw error("text after the value");
        }
        // After reading, both base and the selection are the root.
        base = root;
        select(root);
        outputText = pathOf(root);
    }

    /**
     * Parses the value at pos into a new Element under parent and leaves pos just after that
     * value. name is the member name, empty inside arrays, and index is the value's 1-based
     * position. Containers recurse through their members, so the tree mirrors the text.
     */
    public final Element readValue(Element parent, String name, int index) {
        Element e = new Element();
        e.parent = parent;
        e.name = name;
        e.index = index;
        e.start = pos;
        // The element joins its parent before its own content is read, so children keep text order
        // and every nested element follows its container.
        parent.children.addElement(e);
        char c = peek();
        if (c == '{' || c == '[') {
            char close = c == '{' ? '}' : ']';
            e.type = c == '{' ? 0 : 1;
            pos++;
            skipSpace();
            // n counts members from 1 and becomes each child's index, in objects and arrays alike.
            int n = 0;
            while (peek() != close) {
                String member = "";
                if (e.type == 0) {
                    if (peek() != '"') {
                        throw error("member name");
                    }
                    int from = pos;
                    skipString();
                    // Member names are stored without quotes and with escapes decoded, which is
                    // the form find compares against.
                    member = unescape(from + 1, pos - 1);
                    skipSpace();
                    expect(':');
                    skipSpace();
                }
                readValue(e, member, ++n);
                skipSpace();
                if (peek() == ',') {
                    pos++;
                    skipSpace();
                    // Only a lenient reader takes a comma before the closing bracket.
                    if (peek() == close && !lenient) {
                        throw error("value");
                    }
                } else if (peek() != close) {
                    throw error(String.valueOf(close));
                }
            }
            pos++;
        } else if (c == '"') {
            e.type = 2;
            skipString();
        } else if (matchWord("true") || matchWord("false")) {
            // matchWord has already moved pos past the word, so end lands right after it.
            e.type = 4;
        } else if (matchWord("null")) {
            e.type = 5;
        } else if (c == '-' || (c >= '0' && c <= '9')) {
            e.type = 3;
            pos++;
            // Numbers are scanned as a run of digits, signs, dots and exponent letters without
            // checking their form; outputs copy that run as read.
            while (pos < source.length() && "0123456789+-.eE".indexOf(source.charAt(pos)) >= 0) {
                pos++;
            }
        } else {
            throw error("value");
        }
        e.end = pos;
        return e;
    }

    public final char peek() {
        // Throws rather than returning a sentinel, so any read past the end of an unfinished
        // document ends parsing with the "more text" error.
        if (pos >= source.length()) {
            throw error("more text");
        }
        return source.charAt(pos);
    }

    public final void expect(char c) {
        if (peek() != c) {
            throw error(String.valueOf(c));
        }
        pos++;
    }

    public final boolean matchWord(String word) {
        if (source.length() - pos >= word.length() && source.substring(pos, pos + word.length()).equals(word)) {
            pos += word.length();
            return true;
        }
        return false;
    }

    public final void skipSpace() {
        while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) {
            pos++;
        }
    }

    public final void skipString() {
        // Expects pos on the opening quote and leaves it just after the closing quote.
        pos++;
        while (peek() != '"') {
            // A backslash skips the character after it, so an escaped quote does not end the
            // string.
            if (source.charAt(pos) == '\\') {
                pos++;
            }
            pos++;
        }
        pos++;
    }

    /**
     * Decodes the escapes between from and to, with to excluded. Unknown escapes such as \" or \/
     * yield the character itself, and a backslash in the last position is kept as it is.
     */
    public final String unescape(int from, int to) {
        StringBuilder out = new StringBuilder(to - from);
        for (int i = from; i < to; i++) {
            char c = source.charAt(i);
            if (c != '\\' || i + 1 >= to) {
                out.append(c);
                continue;
            }
            c = source.charAt(++i);
            switch (c) {
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    // The four hex digits sit at i+1 to i+4, so all of them must come before to; a
                    // non-hex digit makes Integer.parseInt throw NumberFormatException.
                    if (i + 4 >= to) {
                        throw error("four hex digits");
                    }
                    out.append((char) Integer.parseInt(source.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public final CryptoException error(String expected) {
        // The message carries the expected token and the position pos had reached, for example
        // "JSON: expected : at 7."
        return new CryptoException(10232, "JSON: expected " + expected + " at " + pos + ".");
    }

    // ---- walking

    public final Element find(String name) {
        // Parses any fed chunks first, so queries always see the whole text.
        flushState();
        if (top == null || name == null) {
            return null;
        }
        Element e = base;
        String rest = name;
        if (rest.startsWith("/")) {
            // Without omitRoot the walk begins at top, so the first step must name the root; with
            // omitRoot it begins at the root, so the first step already chooses among the root's
            // children.
            e = omitRoot ? (Element) top.children.elementAt(0) : top;
            rest = rest.substring(1);
        }
        String[] steps = rest.split("/");
        for (int s = 0; s < steps.length && e != null; s++) {
            String step = steps[s].trim();
            // Empty steps, as from "//" or a trailing '/', count like ".".
            if (step.length() == 0 || step.equals(".")) {
                continue;
            }
            if (step.equals("..")) {
                // Going up from the root leads to top, which counts as no element.
                e = e.parent == top ? null : e.parent;
                continue;
            }
            int index = 0;
            int open = step.indexOf('[');
            if (open >= 0 && step.endsWith("]")) {
                String number = step.substring(open + 1, step.length() - 1).trim();
                // A bracket whose content is empty or not numeric matches nothing, and then the
                // whole path fails.
                if (!ResourceNode.isNumeric(number) || number.length() == 0) {
                    return null;
                }
                index = ResourceNode.parseDecimal(number);
                step = step.substring(0, open).trim();
            }
            if (step.length() > 0) {
                // named stays null unless a match is found, so a name step inside an array or a
                // scalar fails.
                Element named = null;
                if (e == top) {
                    Element root = (Element) top.children.elementAt(0);
                    // At top the only name that matches is path.root; "[1]" reaches the root by
                    // index instead.
                    named = step.equals(path.root) ? root : null;
                } else if (e.type == 0) {
                    for (int i = 0; i < e.children.size() && named == null; i++) {
                        Element c = (Element) e.children.elementAt(i);
                        named = c.name.equals(step) ? c : null;
                    }
                }
                e = named;
            }
            // The index counts from 1 and applies after the name, so "items[2]" is the second
            // child of member items; an index of 0 means no index at all.
            if (index > 0 && e != null) {
                e = index <= e.children.size() ? (Element) e.children.elementAt(index - 1) : null;
            }
        }
        // A path that ends at top, such as "/" without omitRoot, finds nothing.
        return e == top ? null : e;
    }

    public final void select(Element e) {
        // Makes e the current element and rebuilds everything that describes it: header.text holds
        // its name (path.root for the root), stateText its raw text, and path the name and index
        // of each level from the root down.
        selected = e;
        header = new ArchiveHeader();
        header.text = e.parent == top ? path.root : e.name;
        stateText = source.substring(e.start, e.end);
        // depth counts e's ancestors up to and including top: 1 for the root, 2 for the root's
        // children.
        int depth = 0;
        for (Element p = e; p.parent != null; p = p.parent) {
            depth++;
        }
        path.size = 0;
        path.set(depth - 1, "", 0);
        // Filled from the deepest level up, so e lands at depth - 1 and the root at 0.
        for (Element p = e; p.parent != null; p = p.parent) {
            depth--;
            path.names[depth] = p.parent == top ? path.root : p.name;
            path.indexes[depth] = p.index;
        }
    }

    /** The absolute path of an element, in the form find reads. */
    public final String pathOf(Element e) {
        // Builds the path from e upwards, prepending one step per level. Elements without a member
        // name, such as array items, are written by index, so a root named doc, its member items
        // and that array's second item give "/doc/items/[2]", which find reads back to the same
        // element.
        String text = "";
        for (Element p = e; p != null && p != top; p = p.parent) {
            if (p.parent == top) {
                if (!omitRoot) {
                    text = (path.root.length() > 0 ? "/" + path.root : "/[1]") + text;
                }
            } else {
                text = (p.name.length() > 0 ? "/" + p.name : "/[" + p.index + "]") + text;
            }
        }
        // With omitRoot the root contributes no step, so its own path is just "/".
        return text.length() == 0 ? "/" : text;
    }

    /**
     * Rebuilds e from the tree. Scalars are copied from source as read, and containers are rebuilt
     * with commas. When indent is 0 or more, a line break goes before each member and before the
     * closing bracket of a non-empty container, while empty containers stay "{}" or "[]".
     */
    public final void render(Element e, StringBuilder out, int indent, int level) {
        if (e.type > 1) {
            out.append(source, e.start, e.end);
            return;
        }
        out.append(e.type == 0 ? '{' : '[');
        for (int i = 0; i < e.children.size(); i++) {
            Element c = (Element) e.children.elementAt(i);
            if (i > 0) {
                out.append(',');
            }
            newLine(out, indent, level + 1);
            if (e.type == 0) {
                out.append('"').append(escapeString(c.name, false, false)).append(indent < 0 ? "\":" : "\": ");
            }
            render(c, out, indent, level + 1);
        }
        if (e.children.size() > 0) {
            newLine(out, indent, level);
        }
        out.append(e.type == 0 ? '}' : ']');
    }

    public static void newLine(StringBuilder out, int indent, int level) {
        // Does nothing for a negative indent; otherwise it writes CRLF and indent × level spaces,
        // so indent 2 at level 3 gives 6 spaces.
        if (indent >= 0) {
            out.append("\r\n");
            for (int i = 0; i < indent * level; i++) {
                out.append(' ');
            }
        }
    }
}
