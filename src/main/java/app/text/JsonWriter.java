/*
 * Writes JSON text token by token, and also feeds character input into a shared JsonState that
 * holds the path, mode and result text. writeToken checks each token against the nesting state
 * kept in the NodeStack scopes, adds commas and optional indentation, then passes the text to
 * writeRaw. writeRaw sends text to the open output stream, or to the in-memory buffer when no
 * stream is open. The first token of a document opens the file named by outputPath, and the token
 * that completes the root flushes that stream and may close it. scopes is only cleared by reset,
 * so reset must run between documents.
 */
package app.text;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class JsonWriter extends RemoteSession {

    /**
     * Handed to state.writeName by readFromInput when there is neither an input stream nor an
     * input path.
     */
    public String pendingName = "";

    /**
     * Collects written text whenever output is null; it is emptied when a new document starts
     * without a stream or path.
     */
    public StringBuilder buffer = new StringBuilder();

    /**
     * When non-empty, readFromInput opens this file itself and always closes it afterwards.
     */
    public String inputPath = "";

    /**
     * When non-empty, the first token of a document opens this file, replacing any caller-set
     * stream.
     */
    public String outputPath = "";

    /**
     * Decided anew on each read: true for a file this class opened, otherwise a copy of
     * autoCloseInput.
     */
    public boolean closeInputAfter = false;

    /**
     * Decided at the first token of each document, in the same way as closeInputAfter.
     */
    public boolean closeOutputAfter = false;

    /**
     * Stream supplied by the caller, used only when inputPath is empty; it is nulled once it has
     * been closed.
     */
    public InputStream input = null;

    public OutputStream output = null;

    /**
     * Whether a caller-supplied input stream is closed after reading.
     */
    public boolean autoCloseInput = true;

    public boolean autoCloseOutput = true;

    public boolean prettyPrint = false;

    public String expectedName = "";

    /**
     * Passed to JsonState.escapeString for member names and string values.
     */
    public boolean escapeUnicode = true;

    public boolean escapeSlash = true;

    /**
     * Its depth field is the writer's position: 0 before the root, 1 where a name or end object
     * may follow, 2 right after a name, 3 where values, nested starts or end array may follow, and
     * 4 once the root is complete.
     */
    public NodeStack scopes = new NodeStack();

    /**
     * Receives events, and also every piece of written text when it is an ArchiveSession.
     */
    public EventListener2 listener;

    public JsonState state;

    /**
     * A listener of any other type is dropped and left null; the JsonState shares the superclass
     * lock. A CryptoException from the first reset is swallowed, so construction does not fail on
     * it.
     */
    public JsonWriter(Object listenerObj, Object settingsObj) {
        super(settingsObj);
        if (listenerObj instanceof EventListener2) {
            listener = (EventListener2) listenerObj;
        }
        state = new JsonState(this, lock);
        // Only readFromInput reads this charset; writeRaw encodes with config.language instead.
        config.setCharset(ErrorStrings.joinInts6(0, 5, 72));
        try {
            reset();
        } catch (CryptoException ignored) {
        }
    }

    public int getDepth() {
        return state.currentDepth();
    }

    /**
     * Returns the state's own text when useStateText is set, otherwise the header text, or "" when
     * there is no header.
     */
    public String getText() {
        JsonState jsonState = this.state;
        if (jsonState.useStateText) {
            return jsonState.stateText;
        }
        ArchiveHeader archiveHeader = jsonState.header;
        return archiveHeader == null ? "" : archiveHeader.text;
    }

    public void finish2() {
        state.flushState();
    }

    /**
     * The stack counts as empty only when it has no top, no entries and depth 0. A document that
     * has been started must have reached state 4, or this throws. IOException from the stream is
     * rethrown with code 304.
     */
    public void flush() {
        state.flushState();
        NodeStack nodeStack = this.scopes;
        boolean isEmpty = nodeStack.top == null && nodeStack.stack.size() == 0 && nodeStack.depth == 0;
        if (!isEmpty && this.scopes.getDepth() != 4) {
            throw new CryptoException(10232, ErrorStrings.joinInts6(132, 70, 79));
        }
        OutputStream outputStream = this.output;
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException e) {
                throw new CryptoException(304, CryptoException.messageOf(e));
            }
        }
    }

    /**
     * The index is used directly on the names array, so it must be below the array length;
     * getLevel returns the number of entries in use.
     */
    public String getPathName(int index) {
        return state.path.names[index];
    }

    public String getBufferedOutput() {
        return this.buffer.toString();
    }

    public String getOutput() {
        return state.outputText;
    }

    public String getOutputString() {
        return state.outputString();
    }

    public int getLevel() {
        return state.path.size;
    }

    public boolean hasName(String name) {
        return state.hasName(name);
    }

    public void writeStartObject() {
        writeToken("{", 0);
    }

    public void writeStartArray() {
        writeToken("[", 2);
    }

    public void writeEndObject() {
        writeToken("}", 1);
    }

    public void writeEndArray() {
        writeToken("]", 3);
    }

    public void writeName(String name) {
        writeToken(name, 4);
    }

    /**
     * Maps valueType to a token kind: 2 gives a quoted, escaped string, 3 gives escapeRaw output
     * without quotes, 4 gives a word that must match one of two fixed strings, 5 gives a fixed
     * literal, and any other value is written unchanged. For example, " Abc " with type 4 becomes
     * "abc" before that check.
     */
    public void writeTyped(String text, int valueType) {
        int kind;
        switch (valueType) {
            case 2:
                kind = 5;
                break;
            case 3:
                kind = 6;
                break;
            case 4:
                kind = 7;
                text = text.toLowerCase().trim();
                break;
            case 5:
                kind = 8;
                break;
            default:
                kind = 9;
                break;
        }
        writeToken(text, kind);
    }

    /**
     * Needs state 1, the same as writeName, because the name is written first.
     */
    public void writeNamedValue(String name, String valueText, int valueType) {
        writeToken(name, 4);
        writeTyped(valueText, valueType);
    }

    /**
     * Changes only the state's mode; the indentation in writeToken depends on prettyPrint, not on
     * this mode.
     */
    public void setIndentLevel(int mode) {
        state.setMode(mode);
    }

    public void setName(String name) {
        this.state.setName(name);
    }

    public void setOmitRoot(boolean omitRoot) {
        state.omitRoot = omitRoot;
    }

    public void setLenient(boolean lenient) {
        state.lenient = lenient;
    }

    /**
     * Writes one token. Kinds: 0 start object, 1 end object, 2 start array,
     * 3 end array, 4 member name, 5..9 values.
     */
    public final void writeToken(String token, int kind) {
        boolean needsComma;
        boolean isValue = kind >= 5 && kind <= 9;
        // Read before anything changes, so the checks and comma logic below use the position the
        // token arrives in.
        int depth = this.scopes.getDepth();
        if (depth != 0) {
            if (depth != 1) {
                if (depth != 2) {
                    if (depth != 3) {
                        if (depth == 4) {
                            // Once the root is complete, any further token is rejected until reset
                            // clears the stack.
                            throw new CryptoException(10232, ErrorStrings.joinInts6(1002, 60, 6));
                        }
                    } else if (kind == 1 || kind == 4) {
                        // An array cannot be closed by end object and cannot take a member name.
                        throw new CryptoException(10232, ErrorStrings.joinInts6(915, 87, 20));
                    }
                } else if (kind == 1 || kind == 3 || kind == 4) {
                    // After a name only a value or a nested start is allowed.
                    throw new CryptoException(10232, ErrorStrings.joinInts6(818, 97, 44));
                }
            } else if (kind != 4 && kind != 1) {
                // Inside an object only another name or end object is allowed.
                throw new CryptoException(10232, ErrorStrings.joinInts6(750, 68, 62));
            }
        } else if (kind == 1 || kind == 3 || kind == 4) {
            // A document may begin with an object, an array or a bare value, but not with a closer
            // or a name.
            throw new CryptoException(10232, ErrorStrings.joinInts6(651, 99, 64));
        }
        // Starting a document with no stream and no path empties the buffer, so getBufferedOutput
        // returns just this document.
        if (depth == 0 && this.output == null && this.outputPath.length() <= 0) {
            this.buffer.setLength(0);
        } else if (depth == 0) {
            try {
                if (this.outputPath.length() > 0) {
                    this.output = new FileOutputStream(this.outputPath);
                    this.closeOutputAfter = true;
                } else {
                    this.closeOutputAfter = this.autoCloseOutput;
                }
            } catch (IOException e) {
                // The failure is rethrown with code 305, with outputPath inserted into the
                // message.
                throw new CryptoException(305, ErrorStrings.joinInts6(1062, 19, 55) + this.outputPath + ErrorStrings.joinInts6(1081, 3, 49) + CryptoException.messageOf(e));
            }
        }
        // A positive top.start means the open scope already holds an entry. For example, in
        // {"a":1,"b":2} the name "b" gets a comma, and in [1,2] so does the 2.
        if (depth == 1 && kind == 4 && this.scopes.top.start > 0) {
            needsComma = true;
        } else {
            needsComma = depth == 3 && (isValue || kind == 0 || kind == 2) && this.scopes.top.start > 0;
        }
        if (needsComma) {
            writeRaw(",");
        }
        switch (kind) {
            case 0:
                // Counting a nested object as an entry of its parent gives the next sibling its
                // comma.
                if (this.scopes.hasTop()) {
                    this.scopes.incrementTopCount();
                }
                // The push comes before the indent is measured, which is why the indent code
                // subtracts one for start tokens.
                this.scopes.push(0);
                this.scopes.setDepth(1);
                break;
            case 1:
                // The pop comes before indenting, so a closer lines up with its opener.
                this.scopes.pop();
                break;
            case 2:
                if (this.scopes.hasTop()) {
                    this.scopes.incrementTopCount();
                }
                this.scopes.push(1);
                break;
            case 3:
                this.scopes.pop();
                break;
            case 4:
                // Example: the name ab is written as "ab": so the value follows directly.
                StringBuilder nameBuilder = StringBuilderFactory.newBuilder("\"");
                nameBuilder.append(JsonState.escapeString(token, this.escapeUnicode, this.escapeSlash));
                nameBuilder.append("\":");
                token = nameBuilder.toString();
                break;
            case 5:
                StringBuilder valueBuilder = StringBuilderFactory.newBuilder("\"");
                valueBuilder.append(JsonState.escapeString(token, this.escapeUnicode, this.escapeSlash));
                valueBuilder.append("\"");
                token = valueBuilder.toString();
                break;
            case 6:
                // Written without quotes.
                token = JsonState.escapeRaw(token);
                break;
            case 7:
                // The word was already lowercased and trimmed by writeTyped, but a direct call
                // with kind 7 is checked as given.
                if (!token.equals(ErrorStrings.joinInts6(593, 4, 83)) && !token.equals(ErrorStrings.joinInts6(597, 5, 29))) {
                    throw new CryptoException(10232, ErrorStrings.joinInts6(602, 45, 6));
                }
                break;
            case 8:
                // The caller's text is ignored and replaced by this fixed literal.
                token = ErrorStrings.joinInts6(647, 4, 85);
                break;
        }
        // Each nesting level adds two spaces. A value written right after a name instead gets a
        // single space and no line break, giving "name": value.
        if (this.prettyPrint) {
            if (depth != 2) {
                int size = this.scopes.stack.size();
                if (kind == 0 || kind == 2) {
                    size--;
                }
                String indent = "";
                for (int level = 0; level < size; level++) {
                    indent = StringBuilderFactory.concat(indent, "  ");
                }
                token = StringBuilderFactory.concat(indent, token);
            } else {
                token = StringBuilderFactory.concat(" ", token);
            }
            // Every token except the first of a document and a value after a name starts on a new
            // line with CRLF.
            if (depth != 0 && depth != 2) {
                token = StringBuilderFactory.concat("\r\n", token);
            }
        }
        writeRaw(token);
        // A value or closer with no scope left completes the root (state 4); a value or closer
        // that followed a name returns the object to state 1.
        if (isValue || kind == 1 || kind == 3) {
            if (!this.scopes.hasTop()) {
                this.scopes.setDepth(4);
            } else if (this.scopes.getDepth() == 2) {
                this.scopes.setDepth(1);
            }
        }
        if (kind == 4) {
            this.scopes.setDepth(2);
        }
        // Values are counted here, after writing; nested starts were already counted before their
        // push.
        if (this.scopes.hasTop() && isValue) {
            this.scopes.incrementTopCount();
        }
        // When the root completes, the stream is flushed and, if this class owns it, closed and
        // nulled, so the next document opens a fresh one. Flush and close errors are ignored here.
        if (this.scopes.getDepth() == 4 && this.output != null) {
            try {
                this.output.flush();
            } catch (IOException ignored) {
            }
            if (this.closeOutputAfter && this.output != null) {
                try {
                    this.output.close();
                } catch (IOException ignored) {
                }
                this.output = null;
            }
        }
    }

    @Override
    public void onEvent(int type, String text) {
        // Events are dropped when no listener was accepted in the constructor.
        EventListener2 currentListener = this.listener;
        if (currentListener != null) {
            currentListener.onEvent(type, text);
        }
    }

    @Override
    public void onStateChange(boolean value) {
        // The state is finished before the superclass handles the change.
        Constants constants = this.state;
        if (constants != null) {
            constants.finish();
        }
        super.onStateChange(value);
    }

    /**
     * Clears names, paths, buffer, state and nesting only; streams, escape flags, prettyPrint and
     * the auto-close options keep their values.
     */
    public void reset() {
        this.expectedName = "";
        this.pendingName = "";
        this.buffer = new StringBuilder();
        this.inputPath = "";
        this.outputPath = "";
        this.closeInputAfter = false;
        this.closeOutputAfter = false;
        this.state.clear();
        NodeStack nodeStack = this.scopes;
        nodeStack.stack.clear();
        nodeStack.top = null;
        nodeStack.depth = 0;
    }

    public void readFromInput() {
        JsonState jsonState = this.state;
        // Reading is refused with code 202 while openCount is non-zero and omitRoot is set.
        if (jsonState.openCount != 0 && jsonState.omitRoot) {
            throw new CryptoException(202, ErrorStrings.joinInts6(45, 67, 23));
        }
        if (this.input == null && this.inputPath.length() <= 0) {
            this.state.writeName(this.pendingName);
        } else {
            try {
                // The state is cleared only when there is a real source; the name-only path above
                // leaves it as it is.
                this.state.clear();
                if (this.inputPath.length() > 0) {
                    this.input = new FileInputStream(this.inputPath);
                    this.closeInputAfter = true;
                } else {
                    this.closeInputAfter = this.autoCloseInput;
                }
                InputStream inputStream = this.input;
                String inputCharset = this.config.getCharset();
                InputStreamReader inputStreamReader = null;
                try {
                    // If the configured charset is not supported, the reader falls back to the
                    // platform default.
                    inputStreamReader = new InputStreamReader(inputStream, inputCharset);
                } catch (UnsupportedEncodingException e) {
                }
                if (inputStreamReader == null) {
                    inputStreamReader = new InputStreamReader(inputStream);
                }
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                char[] chunk = new char[131072];
                while (true) {
                    // BufferedReader.read returns -1 at end of stream, which ends the loop; reads
                    // are done in chunks of 131072 chars.
                    int read = bufferedReader.read(chunk, 0, 131072);
                    if (read <= 0) {
                        break;
                    } else if (chunk[0] == 65279) {
                        // skip a byte order mark at the start of the chunk
                        this.state.feedChars(chunk, 1, read - 1);
                    } else {
                        this.state.feedChars(chunk, 0, read);
                    }
                }
            } catch (IOException e) {
                // Rethrown with code 305, with inputPath inserted into the message; the finally
                // block still closes an owned stream.
                throw new CryptoException(305, ErrorStrings.joinInts6(112, 17, 36) + this.inputPath + ErrorStrings.joinInts6(129, 3, 48) + CryptoException.messageOf(e));
            } finally {
                if (this.closeInputAfter && this.input != null) {
                    try {
                        this.input.close();
                    } catch (IOException ignored) {
                    }
                    this.input = null;
                }
            }
        }
        // When the read matches expectedName, the result is delivered by throwing a
        // CryptoException with code 0 that carries outputString, so callers must catch it to get
        // the text.
        if (this.expectedName.length() > 0 && this.state.matchesExpected(this.expectedName)) {
            this.state.setName(this.expectedName);
            throw new CryptoException(0, this.state.outputString());
        }
    }

    /**
     * Every piece of text also goes to the listener when it is an ArchiveSession; other
     * listeners take events only.
     */
    public final void writeRaw(String text) {
        EventListener2 currentListener = this.listener;
        if (currentListener instanceof ArchiveSession) {
            ((ArchiveSession) currentListener).onText(text);
        }
        // Text is encoded by the name in config.language, and a null name is passed on as "".
        OutputStream outputStream = this.output;
        if (outputStream != null) {
            try {
                String charset = this.config.language;
                if (charset == null) {
                    charset = "";
                }
                outputStream.write(ByteUtil.stringToBytesNamed(text, charset));
            } catch (IOException e) {
                // Write failures are rethrown with code 305 and outputPath in the message.
                throw new CryptoException(305, ErrorStrings.joinInts6(1084, 19, 12) + this.outputPath + ErrorStrings.joinInts6(1103, 3, 71) + CryptoException.messageOf(e));
            }
        } else {
            this.buffer.append(text);
        }
    }

    @Override
    public String processOption(ArgumentStream argumentStream) {
        // Each branch matches one option name. A bare query returns the current value as text;
        // otherwise the value is set from the argument and the method ends by returning "".
        if (argumentStream.matchesName(ErrorStrings.joinInts6(222, 12, 54))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.state.rootFlag);
                return builder.toString();
            }
            this.state.rootFlag = argumentStream.getBoolean();
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(234, 15, 66))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.state.mode != 3);
                return builder.toString();
            }
            // The mode is stored as 3 for false and 0 for true, and a query reports true for any
            // mode other than 3.
            this.state.setMode(!argumentStream.getBoolean() ? 3 : 0);
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(249, 16, 90))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.state.flagOne);
                return builder.toString();
            }
            this.state.flagOne = argumentStream.getBoolean();
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(265, 20, 106))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.state.flagTwo);
                return builder.toString();
            }
            this.state.flagTwo = argumentStream.getBoolean();
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(285, 14, 22))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.state.flagThree);
                return builder.toString();
            }
            this.state.flagThree = argumentStream.getBoolean();
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(299, 21, 37))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.state.flagFour);
                return builder.toString();
            }
            this.state.flagFour = argumentStream.getBoolean();
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(320, 31, 27))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.state.flagFive);
                return builder.toString();
            }
            this.state.flagFive = argumentStream.getBoolean();
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(351, 23, 81))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.state.mode);
                return builder.toString();
            }
            // Goes through setIndentLevel, so the value ends up in state.setMode.
            setIndentLevel(argumentStream.getInt());
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(374, 13, 17))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.state.indentSize);
                return builder.toString();
            }
            this.state.indentSize = argumentStream.getInt();
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(387, 28, 21))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.autoCloseInput);
                return builder.toString();
            }
            this.autoCloseInput = argumentStream.getBoolean();
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(415, 29, 51))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.autoCloseOutput);
                return builder.toString();
            }
            this.autoCloseOutput = argumentStream.getBoolean();
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(444, 15, 118))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.escapeUnicode);
                return builder.toString();
            }
            this.escapeUnicode = argumentStream.getBoolean();
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(459, 26, 8))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.state.lenient);
                return builder.toString();
            }
            this.state.lenient = argumentStream.getBoolean();
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(485, 20, 16))) {
            if (argumentStream.bare) {
                return this.state.valueA;
            }
            this.state.valueA = argumentStream.value;
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(505, 18, 19))) {
            if (argumentStream.bare) {
                return this.state.valueB;
            }
            this.state.valueB = argumentStream.value;
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(523, 11, 33))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.state.openCount);
                return builder.toString();
            }
            // Uses the setter rather than the field, unlike the boolean options.
            this.state.setOpenCount(argumentStream.getInt());
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(534, 11, 60))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.prettyPrint);
                return builder.toString();
            }
            this.prettyPrint = argumentStream.getBoolean();
        } else if (argumentStream.matchesName(ErrorStrings.joinInts6(545, 20, 9))) {
            if (argumentStream.bare) {
                StringBuilder builder = StringBuilderFactory.newBuilder("");
                builder.append(this.escapeSlash);
                return builder.toString();
            }
            this.escapeSlash = argumentStream.getBoolean();
        } else {
            // This name is answered only as a bare query; a non-bare form falls through to the
            // next check and, if that does not match, to the superclass.
            if (!argumentStream.matchesName(ErrorStrings.joinInts6(565, 12, 0)) || !argumentStream.bare) {
                if (!argumentStream.matchesName(ErrorStrings.joinInts6(577, 16, 62))) {
                    return super.processOption(argumentStream);
                }
                if (argumentStream.bare) {
                    StringBuilder builder = StringBuilderFactory.newBuilder("");
                    builder.append(this.state.useStateText);
                    return builder.toString();
                }
                // The same argument sets both flagTwo and useStateText.
                this.state.flagTwo = argumentStream.getBoolean();
                this.state.useStateText = argumentStream.getBoolean();
            } else {
                // build the current path, e.g. "/name/[2]"
                JsonState jsonState = this.state;
                String path = "";
                // With omitRoot set the path is always "". Otherwise a named level adds "/name"
                // and an unnamed one adds its index, so "x" followed by an unnamed level at index
                // 0 gives "/x/[0]".
                if (!jsonState.omitRoot) {
                    PathStack pathStack = jsonState.path;
                    for (int i = 0; i < pathStack.size; i++) {
                        if (pathStack.names[i].length() > 0) {
                            path = StringBuilderFactory.newBuilderWith(path, "/").append(pathStack.names[i]).toString();
                        } else {
                            path = StringBuilderFactory.appendIntAndString(StringBuilderFactory.newBuilderWith(path, "/["), pathStack.indexes[i], "]");
                        }
                    }
                }
                return path;
            }
        }
        // Every setter branch falls through to here and returns "".
        return "";
    }
}
