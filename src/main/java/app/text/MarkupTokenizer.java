/*
 * Splits markup text that arrives in chunks into tags, attributes, text, entity references,
 * comments, processing instructions, declarations and bracketed sections, and reports each to an
 * optional TokenHandler. feed appends a chunk to one growing buffer and runs scan, a character
 * state machine whose state and offsets (position, text, value and reference spans, tag start)
 * persist between calls, so a token may span chunks. When namespaceAware, names are resolved
 * against a stack of prefix bindings and each end tag must match the last open tag. When
 * buildTree, a ResourceNode tree is built that findNode and selectPath walk. reset must run before
 * a new input; handleArgument reads and sets the options.
 */
package app.text;

import static app.text.ByteUtil.equalsNoCase;
import static app.text.ByteUtil.isNullOrEmpty;
import static app.text.ByteUtil.parseHexInt;
import static app.text.ByteUtil.substringBuilder;
import static app.text.StringCodec.decompile;
import static app.text.StringBuilderFactory.appendTwo;
import static app.text.StringBuilderFactory.newBuilder;

import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Extends Constants, which receives the constructor's features object; onEvent, applyFlag and
 * handleArgument override hooks of that superclass.
 */
public class MarkupTokenizer extends Constants
{

	/**
	 * Used only for processing instructions: it is matched against the body after its first space,
	 * and groups 1 and 3 of each match are taken as a name and a value.
	 */
	public static RegexPattern ATTR_PATTERN = new RegexPattern(decompile(0, 54, 11), 0);
	/**
	 * Six-character tag name compared without case; after such a start tag, inRawText makes any
	 * later start tag rescan as text until the matching end tag.
	 */
	public static final String RAW_TEXT_TAG = decompile(54, 6, 57);
	/**
	 * With namespaceAware, an attribute whose name starts with this is a prefix binding, not an
	 * attribute; the prefix is the text after the first ':', or empty if there is none.
	 */
	public static final String NS_DECL_PREFIX = decompile(60, 5, 18);
	/**
	 * Prepended to the tag name in the code-201 exceptions thrown by openTag and emitEndTag.
	 */
	public static final String MISMATCH_MESSAGE = decompile(65, 24, 108);

	// Character classes: bit 1 = whitespace, bit 2 = name start, bit 4 = name character
	public static final byte[] DEFAULT_CHAR_CLASS;
	/**
	 * Indexed directly by char values, so no bounds check is needed; it stays the shared table
	 * until the digit option in handleArgument swaps in a private copy.
	 */
	public byte[] charClassTable = MarkupTokenizer.DEFAULT_CHAR_CLASS;

	/**
	 * Node found by the last findNode call; returned again when the same absolute path is asked
	 * for.
	 */
	public ResourceNode currentNode;

	/**
	 * Total characters feed has deleted from the front of input; added back when an absolute tag
	 * offset is reported.
	 */
	public int discardedChars;
	/**
	 * Path of the last findNode lookup, used as its cache key; feed clears it and emitStartTag may
	 * clear it.
	 */
	public String lastPath;
	/**
	 * Index in input of the next character to read; every state reads the current char at
	 * position-1, since position is advanced before dispatch.
	 */
	public int position;
	/**
	 * Start of input not yet reported; feed may delete everything before it, and input from here
	 * to lastTokenEnd is the raw text of the last token.
	 */
	public int bufferMark;

	/**
	 * End offset of the last completed token; the next bufferMark is taken from it.
	 */
	public int lastTokenEnd;

	/**
	 * refStart..refEnd covers an entity reference's name without the '&' and its terminator.
	 */
	public int refStart;
	public int refEnd;

	public boolean namespaceAware;
	/**
	 * valueStart..valueEnd is reused for whatever is being read: a tag name, an attribute name or
	 * value, a comment, instruction or declaration body, or a section header.
	 */
	public int valueEnd;
	public int valueStart;

	/**
	 * textStart..textEnd is the text span waiting for flushPending.
	 */
	public int textEnd;
	public int textStart;
	/**
	 * Current scan state number; each case in scan is documented where it starts, and the value
	 * survives between feed calls.
	 */
	public int state;

	/**
	 * Interned name of the start tag being read; closeEmptyElement and emitStartTag rely on it.
	 */
	public String currentTagName;
	/**
	 * Attribute name set by captureValue, consumed by recordAttribute and then reset to empty.
	 */
	public String pendingAttrName;

	/**
	 * All offsets index into this buffer, so deleting from its front (feed) requires shifting
	 * every offset by the same amount.
	 */
	public StringBuilder input;
	/**
	 * Interns name slices of input, so repeated names share one String.
	 */
	public StringTable2 sliceBuilder;

	/**
	 * Resolved names of open start tags, pushed by openTag when namespaceAware; the mapping option
	 * in handleArgument may fill in their domain field.
	 */
	public Stack<Credentials> tagStack = new Stack<>();

	public boolean inRawText;

	/**
	 * Raw names of open start tags, pushed in the tag-name state when namespaceAware and popped by
	 * emitEndTag after the match check.
	 */
	public Vector openTags;

	/**
	 * Prefix bindings kept in groups; each namespace-aware start tag clears currentGroup and
	 * increments pendingNulls, and emitEndTag undoes this per end tag.
	 */
	public NamedGroups nsStack;
	/**
	 * Bindings declared on the current element when recordBindings is set; a new ResourceNode
	 * keeps them as its aliases.
	 */
	public Vector qualifiedNames;

	/**
	 * Attributes of the tag being read; state 0 replaces it with a new Vector at each '<' (unless
	 * skipAttributes), so a Vector handed to a ResourceNode is not refilled.
	 */
	public Vector attributes;
	/**
	 * When set, text is reported at each newline through flushPending(3) instead of waiting for
	 * the next tag.
	 */
	public boolean trackNewlines = true;

	public ResourceNode rootNode;

	/**
	 * Offset of the '<' of the last tag seen, relative to the current buffer.
	 */
	public int tagStartPos;
	public ResourceNode currentElement;

	/**
	 * Bit 1 (isTrimText) and bit 2 (isNamespaceEnabled) decide whether an unbound attribute or
	 * element prefix is reported through onEvent or thrown; the default 3 sets both.
	 */
	public int features = 3;
	/**
	 * Holds an attribute value rebuilt around entity references; inEntity tells takeTextOrBuffer
	 * to return it instead of a raw slice.
	 */
	public StringBuffer entityBuffer = new StringBuffer();
	public boolean inEntity;
	/**
	 * When false, feed deletes consumed input before each chunk; setBuildTree sets it equal to
	 * buildTree.
	 */
	public boolean reportText = true;

	/**
	 * In strict mode, a '<' not followed by a name start, '/', '?' or '!' throws code 204 while
	 * this is set; otherwise it is rescanned as text.
	 */
	public boolean checkLessThan = true;
	/**
	 * Makes isLenient true even when namespaceAware.
	 */
	public boolean allowUnbalanced;
	/**
	 * Lets state 31 accept more '-' or whitespace after "--" instead of throwing when '>' does not
	 * follow.
	 */
	public boolean lenientComments;

	public boolean recordBindings = true;

	/**
	 * When set, selectPath calls getPath on the node it selects.
	 */
	public boolean trackElements = true;
	public boolean ignoreWhitespace;
	public boolean reservedOption;

	/**
	 * When set, '&' is an ordinary character in text and in quoted attribute values; unquoted
	 * values still begin references.
	 */
	public boolean noEntities;
	/**
	 * When false, decodeEntity lets the handler replace each decoded value through filterEntity.
	 */
	public boolean noDecodeNames;

	public boolean skipAttributes;

	public boolean buildTree;
	public boolean keepPrefix = true;
	public boolean flushOnEnd = true;
	/**
	 * When enabled in handleArgument, digits become name-start characters in charClassTable.
	 */
	public boolean validateEntities;
	/**
	 * Value 1 turns on decoding of the built-in and numeric references even when buildTree is off.
	 */
	public int entityMode;
	/**
	 * May be null; every callback site checks it first.
	 */
	public TokenHandler handler;

	/**
	 * Builds the shared class table: whitespace gets bit 1, name-start ranges get 6 (bits 2 and
	 * 4), and name-only characters get bit 4; for example ' ' is 1, 'A' and ':' are 6, '0' and '-'
	 * are 4.
	 */
	static
	{
		int i;
		// One entry per UTF-16 code unit, so any char indexes it safely.
		DEFAULT_CHAR_CLASS = new byte[65536];
		// Space, tab, LF, CR and form feed are the only whitespace.
		MarkupTokenizer.DEFAULT_CHAR_CLASS[32] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[32] | 1);
		MarkupTokenizer.DEFAULT_CHAR_CLASS[9] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[9] | 1);
		MarkupTokenizer.DEFAULT_CHAR_CLASS[10] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[10] | 1);
		MarkupTokenizer.DEFAULT_CHAR_CLASS[13] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[13] | 1);
		MarkupTokenizer.DEFAULT_CHAR_CLASS[12] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[12] | 1);
		// ':' and '_' can start a name, so a prefixed name is read as one token and split later.
		MarkupTokenizer.DEFAULT_CHAR_CLASS[58] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[58] | 6);
		MarkupTokenizer.DEFAULT_CHAR_CLASS[95] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[95] | 6);
		i = 65;
		while (i <= 90)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 6);
			i++;
		}
		i = 97;
		while (i <= 122)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 6);
			i++;
		}
		// The ranges 192-214, 216-246 and 248-767 leave out 215 and 247.
		i = 192;
		while (i <= 214)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 6);
			i++;
		}
		i = 216;
		while (i <= 246)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 6);
			i++;
		}
		i = 248;
		while (i <= 767)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 6);
			i++;
		}
		i = 880;
		while (i <= 893)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 6);
			i++;
		}
		i = 895;
		while (i <= 8191)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 6);
			i++;
		}
		i = 8204;
		while (i <= 8205)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 6);
			i++;
		}
		i = 8304;
		while (i <= 8591)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 6);
			i++;
		}
		i = 11264;
		while (i <= 12271)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 6);
			i++;
		}
		i = 12289;
		while (i <= 55295)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 6);
			i++;
		}
		i = 63744;
		while (i <= 64975)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 6);
			i++;
		}
		i = 65008;
		while (i <= 65533)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 6);
			i++;
		}
		// These and the digits and ranges below get only bit 4, so they may continue a name but
		// never start a tag; "<1" is text unless validateEntities is enabled.
		DEFAULT_CHAR_CLASS[45] = (byte) (DEFAULT_CHAR_CLASS[45] | 4);
		DEFAULT_CHAR_CLASS[46] = (byte) (DEFAULT_CHAR_CLASS[46] | 4);
		DEFAULT_CHAR_CLASS[183] = (byte) (DEFAULT_CHAR_CLASS[183] | 4);
		i = 48;
		while (i <= 57)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 4);
			i++;
		}
		i = 768;
		while (i <= 879)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 4);
			i++;
		}
		i = 8255;
		while (i <= 8256)
		{
			MarkupTokenizer.DEFAULT_CHAR_CLASS[i] = (byte) (MarkupTokenizer.DEFAULT_CHAR_CLASS[i] | 4);
			i++;
		}
	}

	/**
	 * Only a TokenHandler is kept as handler; any other object leaves it null, so nothing is
	 * reported. The features argument goes only to Constants, while the int field features keeps
	 * its default 3.
	 */
	public MarkupTokenizer(Object h, Object features)
	{
		super(features);
		if (h instanceof TokenHandler)
		{
			handler = (TokenHandler) h;
		}
		// The collections must exist before reset, which calls clear on them.
		openTags = new Vector<>();
		nsStack = new NamedGroups();
		attributes = new Vector<>();
		qualifiedNames = new Vector<>();
		reset();
	}

	/**
	 * Used for "<name/>": reports the start tag and then the end tag with innard true, so
	 * emitEndTag takes currentTagName instead of slicing valueStart..valueEnd.
	 */
	public final void closeEmptyElement()
	{
		emitStartTag(true);
		emitEndTag(true);
	}

	/**
	 * Slice of input from valueStart to valueEnd.
	 */
	public String takeValue()
	{
		return substringBuilder(input, valueStart, valueEnd);
	}

	/**
	 * Ends a bracketed section: the header between "<![" and the second '[' is the value, and the
	 * body is the text. For "<![X[abc]]>" the value is "X" and the text "abc"; handler.characters
	 * gets the trimmed value and the text.
	 */
	public final void flushText()
	{
		String text;
		String value = takeValue();
		if (textEnd > textStart)
		{
			text = takeText();
		}
		else
		{
			text = "";
		}
		String trimmed = value.trim();
		if (handler != null)
		{
			handler.characters(trimmed, text);
		}
		// Only a section whose header equals a fixed name adds its body to the current element's
		// content; others reach the handler alone.
		if (buildTree && value.equals(decompile(988, 5, 6)) && currentElement != null)
		{
			StringBuilder builder = new StringBuilder();
			currentElement.content = appendTwo(builder, currentElement.content, text);
		}
		// Everything up to the section end is now reported, and both spans restart at the current
		// position.
		bufferMark = lastTokenEnd;
		textStart = position;
		valueStart = position;
	}

	/**
	 * Interns valueStart..valueEnd as the attribute name and moves valueStart past it; valueEnd is
	 * set by the caller first.
	 */
	public final void captureValue()
	{
		pendingAttrName = sliceBuilder.intern(input, valueStart, valueEnd);
		valueStart = position;
	}

	/**
	 * Turning the tree on also turns namespaceAware on, and reportText follows so the input is
	 * kept whole while node offsets point into it; turning it off leaves namespaceAware as it was.
	 */
	public void setBuildTree(boolean b)
	{
		buildTree = b;
		reportText = b;
		if (buildTree)
		{
			namespaceAware = b;
		}
	}

	/**
	 * For a start tag, resolves and pushes the name. For an end tag, pops only when the top
	 * entry's displayName equals the tag; otherwise the name is resolved anew and the stack is
	 * left as it is. An empty stack makes peek throw, which becomes code 201.
	 */
	public final Credentials openTag(String tag, boolean start)
	{
		Credentials resolved;
		if (start)
		{
			resolved = resolveQName(tag);
			tagStack.push(resolved);
		}
		else
		{
			try
			{
				resolved = tagStack.peek();
			}
			catch (Exception e)
			{
				throw new CryptoException(201, appendTwo(new StringBuilder(), MISMATCH_MESSAGE, tag));
			}
			if (resolved.displayName.equals(tag))
			{
				tagStack.pop();
			}
			else
			{
				resolved = resolveQName(tag);
			}
		}
		return resolved;
	}

	@Override
	public void onEvent(int code, String message)
	{
		if (handler != null)
		{
			handler.onEvent(code, message);
		}
	}

	@Override
	public void applyFlag(boolean full)
	{
		// Drops the buffers and the tree; afterwards reset would call clear on null fields, so the
		// instance is no longer usable.
		openTags = null;
		nsStack = null;
		attributes = null;
		qualifiedNames = null;
		sliceBuilder = null;
		rootNode = null;
		currentElement = null;
		input = null;
	}

	// Hands on the text read so far when a chunk ends inside text, so it is reported without
	// waiting for the next tag.
	public void flush()
	{
		// Only in text state; partial tags, values and references stay buffered until complete.
		// textEnd is moved to position so the whole pending span goes out as plain text.
		if (state == 0 && textStart < position)
		{
			textEnd = lastTokenEnd = position;
			flushPending(0);
		}
	}

	public String currentElementText()
	{
		// Empty string when no element is current.
		return currentElement == null ? "" : currentElement.content.toString();
	}

	/**
	 * An unprefixed attribute keeps an empty URI, unlike resolveQName, which looks up the empty
	 * prefix. A colon at index 0 is not a separator, so ":x" stays a local name. An unbound prefix
	 * throws code 203 unless feature bit 1 is set, in which case it is reported through onEvent
	 * and the URI stays empty.
	 */
	public final Credentials resolveAttrName(String raw)
	{
		int i = raw.indexOf(58);
		String uri = "";
		String localName;
		String prefix;
		if (i > 0)
		{
			prefix = raw.substring(0, i);
			if (prefix.equals(decompile(1087, 3, 116)))
			{
				decompile(1090, 36, 124);
			}
			localName = raw.substring(i + 1);
		}
		else
		{
			prefix = "";
			localName = raw;
		}
		if (prefix.length() != 0)
		{
			QualifiedName prefixName = nsStack.findByName(prefix);
			String desc;
			if (prefixName == null)
			{
				desc = decompile(1039, 48, 113);
				if (isTrimText())
				{
					onEvent(203, desc);
				}
				else
				{
					throw new CryptoException(203, desc);
				}
			}
			else
			{
				uri = prefixName.localName;
			}
		}
		// For "x:id" this gives prefix "x", local name "id", the bound URI and the raw name.
		return new Credentials(prefix, localName, uri, raw);
	}

	/**
	 * Splits at the first colon when it is past index 0, so "x:item" gives prefix "x" and local
	 * name "item". The prefix is looked up even when empty, so unprefixed names take the binding
	 * for "". An unbound prefix throws code 202 unless feature bit 2 is set, in which case it goes
	 * to onEvent and the URI stays empty.
	 */
	public final Credentials resolveQName(String name)
	{
		int i = name.indexOf(58);
		String uri = "";
		String desc;
		String localName;
		String prefix;
		if (i > 0)
		{
			localName = name.substring(i + 1);
			prefix = name.substring(0, i);
		}
		else
		{
			localName = name;
			prefix = "";
		}
		QualifiedName prefixName = nsStack.findByName(prefix);
		if (prefixName == null)
		{
			desc = decompile(993, 46, 44);
			if (isNamespaceEnabled())
			{
				onEvent(202, desc);
			}
			else
			{
				throw new CryptoException(202, desc);
			}
		}
		else
		{
			uri = prefixName.localName;
		}
		return new Credentials(prefix, localName, uri, name);
	}

	public boolean isNamespaceEnabled()
	{
		return (features & 2) != 0;
	}

	public boolean isTrimText()
	{
		return (features & 1) != 0;
	}

	/**
	 * Pending text is flushed first so it is reported before the comment; the body is the
	 * valueStart..valueEnd span that state 31 sets, without the closing "--".
	 */
	public final void emitComment()
	{
		flushPending(0);
		String comment = takeValue();
		if (handler != null)
		{
			handler.comment(comment);
		}
		bufferMark = lastTokenEnd;
	}

	/**
	 * Handles the attribute whose name is pendingAttrName and whose value ends at valueEnd. A
	 * binding is added to the namespace stack; attributes already collected in this tag whose
	 * qualifier equals the prefix get the URI as their source. With skipAttributes, the value is
	 * read only to consume it; otherwise the name is resolved and an Attribute is added.
	 */
	public final void recordAttribute()
	{
		if (namespaceAware && pendingAttrName.startsWith(NS_DECL_PREFIX))
		{
			String attributeName;
			int i = pendingAttrName.indexOf(":");
			if (i > 0)
			{
				attributeName = ByteUtil.substringFrom(pendingAttrName, i + 1);
			}
			else
			{
				attributeName = "";
			}
			String attributeValue = takeValue();
			QualifiedName prefixName = new QualifiedName(attributeValue, attributeName);
			if (recordBindings)
			{
				qualifiedNames.add(prefixName);
			}
			nsStack.add(prefixName);
			for (int n = 0; n < attributes.size(); n++)
			{
				Attribute attr = (Attribute) attributes.get(n);
				if (attr != null)
				{
					if (attributeName.equals(attr.qualifier))
					{
						attr.source = attributeValue;
					}
				}
			}
			if (handler != null)
			{
				handler.namespaceDecl(attributeName, attributeValue);
			}
		}
		else if (skipAttributes)
		{
			takeTextOrBuffer();
		}
		else
		{
			Credentials resolvedAttr;
			try
			{
				// resolveAttrName throws on an unbound prefix only when feature bit 1 is clear;
				// the attribute is then kept under its raw name.
				resolvedAttr = resolveAttrName(pendingAttrName);
			}
			catch (CryptoException e)
			{
				resolvedAttr = new Credentials(pendingAttrName);
			}
			String name = resolvedAttr.password;
			String uri = resolvedAttr.domain;
			String prefix = resolvedAttr.username;
			// takeTextOrBuffer appends to entityBuffer when inEntity, so it must run only once per
			// value.
			String value = takeTextOrBuffer();
			attributes.add(new Attribute(name, uri, prefix, value));
		}
		// Clearing inEntity keeps the next value from reusing entityBuffer.
		pendingAttrName = "";
		valueStart = position;
		inEntity = false;
	}

	/**
	 * innard is true only from closeEmptyElement and is passed on to the handler. In tree or
	 * namespace mode the name is resolved (through openTag when namespaceAware) and, when
	 * buildTree, a ResourceNode is opened under currentElement; otherwise only the raw or
	 * prefix-stripped name is reported.
	 */
	public final void emitStartTag(boolean innard)
	{
		Credentials resolvedTag;
		// The length test is a cheap check before the case-insensitive compare with the
		// six-character tag name.
		if (currentTagName.length() == 6)
		{
			if (equalsNoCase(RAW_TEXT_TAG, currentTagName))
			{
				inRawText = true;
			}
		}
		if (buildTree || namespaceAware)
		{
			if (namespaceAware)
			{
				resolvedTag = openTag(currentTagName, true);
			}
			else
			{
				String name = keepPrefix ? currentTagName : stripPrefix(currentTagName);
				resolvedTag = new Credentials(name);
			}
			String prefix = resolvedTag.domain;
			String name = resolvedTag.password;
			if (handler != null)
			{
				handler.startTag(prefix, name, currentTagName, innard);
			}
			if (buildTree)
			{
				// The node gets the current attributes and bindings plus the start and end offsets
				// of its start tag; a node without a parent replaces rootNode.
				currentElement = new ResourceNode(currentElement, resolvedTag, attributes, qualifiedNames, tagStartPos,
								position);
				if (currentElement.parent == null)
				{
					rootNode = currentElement;
				}
				else
				{
					currentElement.parent.addChild(currentElement);
				}
				if (currentNode == null && lastPath != null && lastPath.length() > 0)
				{
					lastPath = "";
				}
			}
		}
		else
		{
			String name = keepPrefix ? currentTagName : stripPrefix(currentTagName);
			if (handler != null)
			{
				handler.startTag("", name, currentTagName, innard);
			}
		}
		// The whole start tag has been reported, so input before lastTokenEnd may be discarded.
		bufferMark = lastTokenEnd;
	}

	/**
	 * Pending text is reported first. The name is currentTagName for an empty element or the
	 * interned span that state 13 read. In tree mode the node's end offsets are recorded and
	 * currentElement moves to the parent. In namespace mode the name must equal the last open tag,
	 * and the binding group of the element is closed.
	 */
	public final void emitEndTag(boolean innard)
	{
		int keepGroup = 0;
		Credentials resolvedTag;
		flushPending(0);
		String nameSymbol;
		if (innard)
		{
			nameSymbol = currentTagName;
		}
		else
		{
			nameSymbol = sliceBuilder.intern(input, valueStart, valueEnd);
		}
		if (inRawText && nameSymbol.equalsIgnoreCase(RAW_TEXT_TAG))
		{
			inRawText = false;
		}
		if (buildTree || namespaceAware)
		{
			if (namespaceAware)
			{
				resolvedTag = openTag(nameSymbol, false);
			}
			else
			{
				String name;
				if (keepPrefix)
				{
					name = nameSymbol;
				}
				else
				{
					name = stripPrefix(nameSymbol);
				}
				resolvedTag = new Credentials(name);
			}
			if (buildTree && currentElement != null)
			{
				// mark is where the closing tag starts; for an empty element it equals the node's
				// start offset, so the node has no inner text.
				currentElement.flags = position;
				currentElement.mark = innard ? currentElement.position : tagStartPos;
				boolean isWhitespace;
				int i;
				// With ignoreWhitespace, an element with no content whose inner span is all
				// whitespace keeps that whitespace as its content.
				if (ignoreWhitespace && currentElement.getContent().length() == 0)
				{
					if (currentElement.mark > currentElement.position)
					{
						isWhitespace = true;
						for (i = currentElement.position; isWhitespace && i < currentElement.mark; i++)
						{
							if ((charClassTable[input.charAt(i)] & 1) == 0)
							{
								isWhitespace = false;
							}
						}
						String cdata = substringBuilder(input, currentElement.position, currentElement.mark);
						if (isWhitespace)
						{
							currentElement.content = cdata;
						}
					}
				}
			}
			// The parent is taken before the handler call; when it is null (the root),
			// currentElement stays on the root.
			ResourceNode parent = null;
			if (currentElement != null)
			{
				parent = currentElement.parent;
			}
			String prefix = resolvedTag.domain;
			String name = resolvedTag.password;
			if (handler != null)
			{
				handler.endTag(prefix, name, nameSymbol, innard);
			}
			if (buildTree && parent != null)
			{
				currentElement = parent;
			}
		}
		else
		{
			String name;
			if (keepPrefix)
			{
				name = nameSymbol;
			}
			else
			{
				name = stripPrefix(nameSymbol);
			}
			if (handler != null)
			{
				handler.endTag("", name, nameSymbol, innard);
			}
		}
		if (namespaceAware)
		{
			// An empty stack or a different last name throws code 201, for example "</b>" while
			// "a" is open.
			if (openTags.isEmpty() || !nameSymbol.equals(openTags.lastElement()))
			{
				throw new CryptoException(201, appendTwo(new StringBuilder(), MISMATCH_MESSAGE, nameSymbol));
			}
			openTags.removeElementAt(openTags.size() - 1);
			// Each binding in the current group gets an endPrefixMapping call with its localName.
			List<QualifiedName> bindings = nsStack.currentGroup;
			if (bindings != null)
			{
				for (int n = 0; n < bindings.size(); n++)
				{
					String uri = bindings.get(n).localName;
					if (handler != null)
					{
						handler.endPrefixMapping(uri);
					}
				}
			}
			// Each namespace-aware start tag incremented pendingNulls. If others remain after this
			// decrement, the element declared no group and the method returns early; if it reaches
			// zero now, the groups stay but currentGroup is refreshed; if it was already zero, the
			// last group is removed.
			if (nsStack.pendingNulls > 0)
			{
				NamedGroups namedGroups = nsStack;
				namedGroups.pendingNulls--;
				if (nsStack.pendingNulls != 0)
				{
					valueStart = position;
					bufferMark = lastTokenEnd;
					return;
				}
				keepGroup = 1;
			}
			int size = nsStack.groups.size();
			if (keepGroup == 0 && size > 0)
			{
				size--;
				nsStack.groups.remove(size);
			}
			nsStack.currentGroup = size > 0 ? nsStack.groups.get(size - 1) : null;
		}
		valueStart = position;
		bufferMark = lastTokenEnd;
	}

	/**
	 * Drops everything up to the first colon past index 0: "a:b" gives "b", ":b" and "b" stay as
	 * they are.
	 */
	public final String stripPrefix(String tag)
	{
		int n = tag.indexOf(58);
		if (n > 0)
		{
			tag = tag.substring(n + 1);
		}
		return tag;
	}

	/**
	 * Reports textStart..textEnd by type: 0 plain text, also appended to the element; 1 raw text;
	 * 2 text before a '<'; 3 text at a newline. For an empty span, textStart moves to position
	 * unless the state is 8 and ignoreWhitespace is off.
	 */
	public final void flushPending(int textType)
	{
		String text;
		if (textStart < textEnd)
		{
			switch (textType)
			{
				case 0:
					text = takeText();
					emitText(text);
					if (buildTree && currentElement != null)
					{
						StringBuilder builder = new StringBuilder();
						currentElement.content = appendTwo(builder, currentElement.content, text);
					}
					break;
				case 1:
					text = takeText();
					if (handler != null)
					{
						handler.rawText(text);
					}
					break;
				// Unless ignoreWhitespace, trailing whitespace is split off as raw text: "ab  "
				// before '<' gives text "ab" and raw "  "; with ignoreWhitespace the whole span is
				// text.
				case 2:
					int end = textEnd;
					if (!ignoreWhitespace)
					{
						while (end > textStart && (charClassTable[input.charAt(end - 1)] & 1) != 0)
						{
							end--;
						}
					}
					if (end > textStart)
					{
						text = substringBuilder(input, textStart, end);
						emitText(text);
						if (buildTree && currentElement != null)
						{
							StringBuilder builder = new StringBuilder();
							currentElement.content = appendTwo(builder, currentElement.content, text);
						}
					}
					if (end < textEnd)
					{
						text = substringBuilder(input, end, textEnd);
						if (handler != null)
						{
							handler.rawText(text);
						}
					}
					break;
				// Emits only up to the last non-whitespace char and leaves textStart there: for
				// "ab \n", "ab" is emitted and " \n" stays pending to join later text. It returns
				// early, skipping the common update below.
				case 3:
					int e;
					for (e = textEnd; e > textStart; e--)
					{
						if ((charClassTable[input.charAt(e - 1)] & 1) == 0)
						{
							break;
						}
					}
					if (e > textStart)
					{
						text = substringBuilder(input, textStart, e);
						emitText(text);
						bufferMark = lastTokenEnd;
						if (buildTree && currentElement != null)
						{
							StringBuilder builder = new StringBuilder();
							currentElement.content = appendTwo(builder, currentElement.content, text);
						}
					}
					textStart = e;
					return;
			}
			bufferMark = lastTokenEnd;
			textStart = textEnd;
		}
		else if (state != 8 || ignoreWhitespace)
		{
			textStart = position;
		}
	}

	public void emitText(String text)
	{
		if (handler != null)
		{
			handler.text(text);
		}
	}

	/**
	 * Decodes refStart..refEnd. lt, gt, amp, apos, quot and numeric references are decoded only
	 * with buildTree or entityMode 1: "#x41" is parsed as hex and "#65" as decimal, both giving
	 * 'A'. The code is cast to char, and a parse failure is swallowed so the reference counts as
	 * unknown.
	 */
	public final String decodeEntity(char delim)
	{
		int n;
		StringBuffer value = new StringBuffer(16);
		if (buildTree || entityMode == 1)
		{
			n = refEnd - refStart;
			if (n == 2 && input.charAt(refStart) == 'l' && input.charAt(refStart + 1) == 't')
			{
				value.append('<');
			}
			else if (n == 2 && input.charAt(refStart) == 'g' && input.charAt(refStart + 1) == 't')
			{
				value.append('>');
			}
			else if (n == 3 && input.charAt(refStart) == 'a' && input.charAt(refStart + 1) == 'm' && input.charAt
					(refStart + 2) == 'p')
			{
				value.append('&');
			}
			else if (n == 4 && input.charAt(refStart) == 'a' && input.charAt(refStart + 1) == 'p' && input.charAt
					(refStart + 2) == 'o' && input.charAt(refStart + 3) == 's')
			{
				value.append('\'');
			}
			else if (n == 4 && input.charAt(refStart) == 'q' && input.charAt(refStart + 1) == 'u' && input.charAt
					(refStart + 2) == 'o' && input.charAt(refStart + 3) == 't')
			{
				value.append('\"');
			}
			else if (n > 0 && input.charAt(refStart) == '#')
			{
				try
				{
					char uc;
					if (input.charAt(refStart + 1) == 'x')
					{
						uc = (char) (int) parseHexInt(substringBuilder(input, refStart + 2, refEnd));
					}
					else
					{
						uc = (char) Integer.parseInt(substringBuilder(input, refStart + 1, refEnd));
					}
					value.append(uc);
				}
				catch (Exception e)
				{
				}
			}
		}
		// An unknown reference is kept as "&" plus its name, with ';' only when that was the
		// terminator; strict mode throws code 204 when isNullOrEmpty holds for the name.
		if (value.length() == 0)
		{
			String unknownEntity = sliceInput(refStart, refEnd);
			boolean ok = isLenient();
			if (ok || !isNullOrEmpty(unknownEntity))
			{
				value.append('&');
				value.append(unknownEntity);
				if (delim == ';')
				{
					value.append(delim);
				}
			}
			else
			{
				throw new CryptoException(204,
						decompile(949, 20, 124) + input.charAt(refStart - 1) + decompile(969, 11, 12));
			}
		}
		// The handler may replace the value through the one-element array; it also gets the raw
		// reference name.
		if (!noDecodeNames)
		{
			String rawEntity = sliceInput(refStart, refEnd);
			if (handler != null)
			{
				String[] container = new String[]{value.toString()};
				handler.filterEntity(rawEntity, container);
				value.setLength(0);
				value.append(container[0]);
			}
		}
		return value.toString();
	}

	/**
	 * Null, "" and "." select nothing. Without a tree it throws code 210; a path that does not
	 * resolve throws code 207. On success currentElement, attributes and qualifiedNames switch to
	 * the node's, so later option queries see that node.
	 */
	public void selectPath(String path)
	{
		boolean found = false;
		if (!(path == null || path.equals("") || path.equals(".")))
		{
			if ("".equals(path) || ".".equals(path))
			{
				found = false;
			}
			else if (rootNode == null)
			{
				throw new CryptoException(210, decompile(893, 56, 79));
			}
			else
			{
				ResourceNode node;
				node = findNode(path);
				if (node != null)
				{
					currentElement = node;
					attributes = node.properties;
					qualifiedNames = node.aliases;
					if (trackElements)
					{
						node.getPath();
					}
				}
				if (node != null)
				{
					found = true;
				}
			}
			if (!found)
			{
				throw new CryptoException(207, decompile(879, 14, 61));
			}
		}
	}

	/**
	 * An absolute path starts at rootNode and a relative one at currentElement (rootNode if none);
	 * the rest is split on '/' and walked by resolve. An empty remainder returns the start node.
	 * The same absolute path as the previous call returns the cached node.
	 */
	public ResourceNode findNode(String path)
	{
		ResourceNode n;
		if (path.equals(lastPath) && lastPath.startsWith("/"))
		{
			return currentNode;
		}
		// The key is stored before the leading '/' is removed, so the cache check compares the
		// path as given.
		lastPath = path;
		boolean absolute = false;
		if (path.startsWith("/"))
		{
			absolute = true;
			path = path.substring(1);
		}
		if (!absolute && currentElement != null)
		{
			n = currentElement;
		}
		else
		{
			n = rootNode;
		}
		StringTokenizer st = new StringTokenizer(path, "/");
		if (st.hasMoreTokens() && n != null)
		{
			n = n.resolve(st, absolute);
		}
		currentNode = n;
		return n;
	}

	/**
	 * Non-namespace mode is always lenient.
	 */
	public final boolean isLenient()
	{
		return !namespaceAware || allowUnbalanced;
	}

	public String takeText()
	{
		// Empty when the span is empty or reversed.
		return textEnd <= textStart ? "" : substringBuilder(input, textStart, textEnd);
	}

	/**
	 * In an entity value, appends the raw tail after the last reference to entityBuffer and
	 * returns the whole buffer; for a&amp;b the buffer holds "a&" and gets "b".
	 */
	public String takeTextOrBuffer()
	{
		if (inEntity)
		{
			if (valueStart < valueEnd)
			{
				entityBuffer.append(substringBuilder(input, valueStart, valueEnd));
			}
			return entityBuffer.toString();
		}
		if (valueEnd <= valueStart)
		{
			return "";
		}
		return substringBuilder(input, valueStart, valueEnd);
	}

	public String sliceInput(int from, int to)
	{
		return substringBuilder(input, from, to);
	}

	/**
	 * Returns every offset, stack, tree and option-independent field to its initial state and
	 * gives a new buffer and intern table; it then passes a fixed argument through
	 * processArgument.
	 */
	public final void reset()
	{
		state = 0;
		inRawText = false;
		currentTagName = "";
		pendingAttrName = "";
		position = 0;
		tagStartPos = 0;
		bufferMark = 0;
		lastTokenEnd = 0;
		discardedChars = 0;
		textStart = 0;
		textEnd = 0;
		valueStart = 0;
		valueEnd = 0;
		refStart = 0;
		refEnd = 0;
		openTags.clear();
		tagStack.clear();
		nsStack.groups.clear();
		nsStack.currentGroup = null;
		nsStack.pendingNulls = 0;
		rootNode = null;
		currentElement = null;
		attributes.clear();
		qualifiedNames.clear();
		sliceBuilder = new StringTable2();
		input = new StringBuilder();
		processArgument(decompile(425, 5, 73));
	}

	// Drops already consumed input and shifts all offsets before appending the chunk
	public void feed(String chunk)
	{
		// Clearing the cache key makes the next findNode walk the tree again.
		lastPath = "";
		// Consumed input is deleted only when reportText is off; otherwise the buffer keeps
		// growing.
		if (!reportText)
		{
			int cut;
			// In text state with pending text at or after bufferMark, everything before textStart
			// is deleted and bufferMark is moved there so the shift below matches the cut: with
			// textStart 14, 14 chars go and every offset drops by 14.
			if (!(state != 0 || textStart >= bufferMark))
			{
				cut = textStart;
				input.delete(0, cut);
				bufferMark = textStart;
				discardedChars += cut;
			}
			else if (bufferMark > 0)
			{
				// The cut is clamped to the buffer length.
				cut = bufferMark < input.length() ? bufferMark : input.length();
				input.delete(0, cut);
				discardedChars += cut;
			}
			if (bufferMark > 0)
			{
				int offset = bufferMark;
				// Offsets before the cut become 0 instead of negative.
				valueStart = valueStart < offset ? 0 : valueStart - offset;
				valueEnd = valueEnd < offset ? 0 : valueEnd - offset;
				textStart = textStart < offset ? 0 : textStart - offset;
				textEnd = textEnd < offset ? 0 : textEnd - offset;
				lastTokenEnd = lastTokenEnd < offset ? 0 : lastTokenEnd - offset;
				position = position < offset ? 0 : position - offset;
				tagStartPos = tagStartPos < offset ? 0 : tagStartPos - offset;
				refStart = refStart < offset ? 0 : refStart - offset;
				refEnd = refEnd < offset ? 0 : refEnd - offset;
				if (ignoreWhitespace && buildTree && currentElement != null && currentElement.mark == 0 && currentElement
						.position >= offset)
				{
					currentElement.position -= offset;
				}
				bufferMark = 0;
			}
		}
		// After scan, position always equals the buffer length, so this limit is the new end of
		// input.
		input.append(chunk);
		scan(position + chunk.length());
	}

	// Incremental state machine over the input up to limit; the state survives between calls
	public final void scan(int limit)
	{
		// Each pass reads the char at position, advances position, and dispatches on state.
		// Labeled blocks act as shared exits: breaking a label runs the code after that block and
		// then continues. At the buffer's end an inner loop breaks scanLoop with state unchanged,
		// so the next feed resumes in the same state.
		scanLoop:
		while (true)
		{
			int start = position;
			if (start == limit)
			{
				break;
			}
			char c = input.charAt(start);
			int next = position + 1;
			position = next;
			int current = state;
			// State after a finished tag; only the end-tag path changes it to 18.
			int afterState = 8;
			textState:
			{
				tagNameState:
				{
					int nextState;
					setNextState:
					{
						beginAttribute:
						{
							setAfterState:
							{
								openElement:
								{
									endTagName:
									{
										stepBack:
										{
											stepBackEntity:
											{
												resetState:
												{
													// Exits: textState enters the text loop and
													// tagNameState the tag-name loop; setNextState
													// stores nextState; beginAttribute starts a name at
													// c; setAfterState stores afterState; openElement
													// reports the start tag; endTagName ends an end tag;
													// stepBack and stepBackEntity rescan c; resetState
													// sets state 0; emitCharacters calls flushText.
													emitCharacters:
													switch (current)
													{
														case 0:
															break textState;
														case 1:
															break tagNameState;
														// Char right after '<'; tagStartPos is two back from
														// next, on the '<'.
														case 2:
														{
															int tagStart = tagStartPos = next - 2;
															// Not a tag: c is rescanned as text and the text
															// span starts at the '<'.
															if ((charClassTable[c] & 2) == 0 && c != '/' && c != '?'
																	&& c != '!')
															{
																textStart = tagStart;
																state = 0;
																next--;
																position = next;
																if (!isLenient() && checkLessThan
																		&& input.charAt(position - 1) == '<')
																{
																	throw new CryptoException(204, decompile(1179, 32, 72));
																}
																continue;
															}
															state = 1;
															break tagNameState;
														}
														// Inside a start tag between attributes; whitespace
														// and '/' are skipped, and a '/' right before '>'
														// marks an empty element.
														case 3:
														{
															while ((charClassTable[c] & 1) != 0 || c == '/')
															{
																int pos = position;
																textStart = pos;
																if (pos == limit)
																{
																	break scanLoop;
																}
																position = pos + 1;
																c = input.charAt(pos);
															}
															if (c == '>')
															{
																int end = position;
																lastTokenEnd = end;
																textStart = end;
																if (input.charAt(end - 2) == '/')
																{
																	closeEmptyElement();
																	break setAfterState;
																}
																break openElement;
															}
															// Strict mode rejects anything that cannot start an
															// attribute name; otherwise c begins one.
															if (!isLenient() && (charClassTable[c] & 2) == 0)
															{
																throw new CryptoException(204,
																		decompile(1211, 18, 30) + c + decompile(1229, 27, 88));
															}
															break beginAttribute;
														}
														// Attribute name, ending at whitespace, '>', '=' or
														// '/'. Whitespace goes to 5 and '=' to 6; '>' or '/'
														// records the attribute with an empty value, because
														// captureValue moved valueStart past valueEnd.
														case 4:
															while (state == 4)
															{
																int isSpace;
																if ((charClassTable[c] & 1) != 0)
																{
																	isSpace = 1;
																}
																else
																{
																	isSpace = 0;
																}
																int isClose;
																if (c == '>')
																{
																	isClose = 1;
																}
																else
																{
																	isClose = 0;
																}
																int isEquals;
																if (c == '=')
																{
																	isEquals = 1;
																}
																else
																{
																	isEquals = 0;
																}
																if (isSpace == 0 && isClose == 0 && isEquals == 0
																		&& (c == '/' ? 1 : 0) == 0)
																{
																	// Strict mode accepts only name characters inside an
																	// attribute name.
																	if (!isLenient() && (charClassTable[c] & 4) == 0)
																	{
																		throw new CryptoException(204,
																				decompile(1256, 18, 98) + c + decompile(1274, 27, 122));
																	}
																	int pos = position;
																	if (pos == limit)
																	{
																		break scanLoop;
																	}
																	position = pos + 1;
																	c = input.charAt(pos);
																}
																else
																{
																	valueEnd = position - 1;
																	captureValue();
																	if (isSpace != 0)
																	{
																		state = 5;
																		valueStart = position;
																		continue;
																	}
																	int newState;
																	if (isEquals != 0)
																	{
																		newState = 6;
																	}
																	else
																	{
																		valueEnd = position - 1;
																		recordAttribute();
																		if (isClose != 0)
																		{
																			int end = textStart = position;
																			if (input.charAt(end - 2) == '/')
																			{
																				closeEmptyElement();
																			}
																			else
																			{
																				emitStartTag(false);
																			}
																			state = 8;
																			continue;
																		}
																		newState = 5;
																	}
																	state = newState;
																}
															}
															continue;
														// After a name and whitespace: '=' leads to the
														// value, '>' ends the tag, and any other char
														// records the valueless attribute and starts a new
														// name at that char.
														case 5:
														{
															while ((charClassTable[c] & 1) != 0)
															{
																int pos = position;
																if (pos == limit)
																{
																	break scanLoop;
																}
																position = pos + 1;
																c = input.charAt(pos);
															}
															int end = position;
															int nameEnd = end - 1;
															valueStart = nameEnd;
															if (c != '=')
															{
																if (c != '>')
																{
																	valueEnd = nameEnd;
																	recordAttribute();
																	break beginAttribute;
																}
																lastTokenEnd = end;
																valueEnd = nameEnd;
																recordAttribute();
																if (input.charAt(position - 2) == '/')
																{
																	closeEmptyElement();
																	break setAfterState;
																}
																break openElement;
															}
															nextState = 6;
															break setNextState;
														}
														// After '=': whitespace is skipped, then a quote
														// selects state 11 or 12, '&' starts a reference at
														// the value's start, '>' gives an empty value (an
														// error in namespace mode), and any other char
														// begins an unquoted value.
														case 6:
														{
															while ((charClassTable[c] & 1) != 0)
															{
																int pos = position;
																if (pos == limit)
																{
																	break scanLoop;
																}
																position = pos + 1;
																c = input.charAt(pos);
															}
															int quoteState;
															if (c != '\"')
															{
																if (c == '>')
																{
																	if (namespaceAware)
																	{
																		throw new CryptoException(204, decompile(1301, 19, 86));
																	}
																	valueEnd = (lastTokenEnd = position) - 1;
																	recordAttribute();
																	if (input.charAt(position - 2) == '/')
																	{
																		closeEmptyElement();
																		break setAfterState;
																	}
																	break openElement;
																}
																if (c == '&')
																{
																	state = 15;
																	refStart = position;
																	inEntity = true;
																	entityBuffer.setLength(0);
																	continue;
																}
																if (c != '\'')
																{
																	valueStart = position - 1;
																	nextState = 7;
																	break setNextState;
																}
																quoteState = 11;
															}
															else
															{
																quoteState = 12;
															}
															state = quoteState;
															valueStart = position;
															continue;
														}
														// Unquoted value, ending at whitespace or '>'.
														case 7:
															while (state == 7)
															{
																int isClose;
																if (c == '>')
																{
																	isClose = 1;
																}
																else
																{
																	isClose = 0;
																}
																if (c == '&')
																{
																	if (!inEntity)
																	{
																		inEntity = true;
																		entityBuffer.setLength(0);
																	}
																	valueEnd = position - 1;
																	state = 15;
																	refStart = position;
																	continue;
																}
																if ((charClassTable[c] & 1) == 0 && isClose == 0)
																{
																	int pos = position;
																	if (pos == limit)
																	{
																		break scanLoop;
																	}
																	position = pos + 1;
																	c = input.charAt(pos);
																}
																else
																{
																	int end = position;
																	valueEnd = end - 1;
																	int selfClosing;
																	if (input.charAt(end - 2) == '/')
																	{
																		selfClosing = 1;
																	}
																	else
																	{
																		selfClosing = 0;
																	}
																	// In "<a b=c/>" the '/' is dropped, so the value is
																	// "c" and the element is empty.
																	if (isClose != 0 && selfClosing != 0)
																	{
																		valueEnd = position - 2;
																	}
																	lastTokenEnd = position;
																	recordAttribute();
																	if (isClose != 0)
																	{
																		textStart = position;
																		if (selfClosing != 0)
																		{
																			closeEmptyElement();
																		}
																		else
																		{
																			emitStartTag(false);
																		}
																		state = 8;
																		continue;
																	}
																	state = 3;
																}
															}
															continue;
														// After a finished tag: the whitespace run is
														// reported as raw text unless ignoreWhitespace is
														// set and text follows, in which case it stays at
														// the head of the text span; c then passes unread to
														// the text loop.
														case 8:
														{
															while ((charClassTable[c] & 1) != 0)
															{
																int pos = position;
																if (pos == limit)
																{
																	break scanLoop;
																}
																position = pos + 1;
																c = input.charAt(pos);
															}
															if (c == '<' || !ignoreWhitespace)
															{
																int end = position - 1;
																lastTokenEnd = end;
																textEnd = end;
																valueStart = end;
																flushPending(1);
															}
															state = 0;
															break textState;
														}
														// Single-quoted value; '&' starts a reference in
														// state 16 unless noEntities, and the closing quote
														// records the value.
														case 11:
															while (state == 11)
															{
																if (c != '&')
																{
																	if (c == '\'')
																	{
																		valueEnd = position - 1;
																		recordAttribute();
																		state = 3;
																		continue;
																	}
																}
																else if (!noEntities)
																{
																	if (!inEntity)
																	{
																		inEntity = true;
																		entityBuffer.setLength(0);
																	}
																	int pos = position;
																	valueEnd = pos - 1;
																	refStart = pos;
																	state = 16;
																	continue;
																}
																int pos = position;
																if (pos == limit)
																{
																	break scanLoop;
																}
																position = pos + 1;
																c = input.charAt(pos);
															}
															continue;
														// Double-quoted value; works like state 11 with
														// state 17 for references.
														case 12:
															while (state == 12)
															{
																if (c != '\"')
																{
																	if (c != '&' || noEntities)
																	{
																		int pos = position;
																		if (pos == limit)
																		{
																			break scanLoop;
																		}
																		position = pos + 1;
																		c = input.charAt(pos);
																	}
																	else
																	{
																		if (!inEntity)
																		{
																			inEntity = true;
																			entityBuffer.setLength(0);
																		}
																		int pos = position;
																		valueEnd = pos - 1;
																		refStart = pos;
																		state = 17;
																	}
																}
																else
																{
																	valueEnd = position - 1;
																	recordAttribute();
																	state = 3;
																}
															}
															continue;
														// End tag name after "</". The check on the char
														// before c fires only on the first char, so "</"
														// followed by a non-name char is rescanned as text;
														// a chunk break inside the name resumes here past
														// that check.
														case 13:
														{
															next -= 2;
															if (input.charAt(next) == '/' && (charClassTable[c] & 2) == 0)
															{
																textStart--;
																state = 0;
																break stepBack;
															}
															while ((charClassTable[c] & 4) != 0)
															{
																int pos = position;
																if (pos == limit)
																{
																	break scanLoop;
																}
																position = pos + 1;
																c = input.charAt(pos);
															}
															state = 29;
															valueEnd = position - 1;
															break endTagName;
														}
														// Reference in text: name chars and '#' are read.
														// Text before the '&' is flushed, the decoded value
														// is reported and added to the element, and a
														// terminator other than ';' is rescanned as text.
														case 14:
															while (state == 14)
															{
																if ((charClassTable[c] & 4) == 0 && c != '#')
																{
																	// refStart..refEnd spans the reference without '&'
																	// and the terminator, e.g. "&amp;" gives a span of
																	// length 3.
																	refEnd = (lastTokenEnd = position) - 1;
																	flushPending(0);
																	String entityText = decodeEntity(c);
																	textEnd = position;
																	if (entityText.length() > 0)
																	{
																		if (handler != null)
																		{
																			handler.text(entityText);
																		}
																		if (buildTree && currentElement != null)
																		{
																			StringBuilder builder = new StringBuilder();
																			currentElement.content = appendTwo(builder,
																					currentElement.content, entityText);
																		}
																		bufferMark = lastTokenEnd;
																		textStart = textEnd;
																	}
																	state = 0;
																	if (c != ';')
																	{
																		textStart--;
																		break stepBack;
																	}
																}
																else
																{
																	int pos = position;
																	if (pos == limit)
																	{
																		break scanLoop;
																	}
																	position = pos + 1;
																	c = input.charAt(pos);
																}
															}
															continue;
														// Reference in an unquoted value: the raw part
														// before it and the decoded value go to
														// entityBuffer, then state 7 resumes; after ';' the
														// raw part restarts past it, otherwise c is
														// rescanned.
														case 15:
															while (state == 15)
															{
																if ((charClassTable[c] & 4) == 0 && c != '#')
																{
																	refEnd = (lastTokenEnd = position) - 1;
																	String entityText = decodeEntity(c);
																	int end = valueEnd;
																	int begin = valueStart;
																	if (end > begin)
																	{
																		entityBuffer.append(sliceInput(begin, end));
																	}
																	entityBuffer.append(entityText);
																	state = 7;
																	if (c != ';')
																	{
																		break stepBackEntity;
																	}
																	valueStart = position;
																}
																else
																{
																	int pos = position;
																	if (pos == limit)
																	{
																		break scanLoop;
																	}
																	position = pos + 1;
																	c = input.charAt(pos);
																}
															}
															continue;
														// Reference in a single-quoted value; both value
														// offsets move to the reference end so the raw part
														// is not appended twice.
														case 16:
															while (state == 16)
															{
																if ((charClassTable[c] & 4) == 0 && c != '#')
																{
																	refEnd = (lastTokenEnd = position) - 1;
																	String entityText = decodeEntity(c);
																	entityBuffer.append(sliceInput(valueStart, valueEnd));
																	entityBuffer.append(entityText);
																	valueStart = valueEnd = refEnd;
																	state = 11;
																	if (c != ';')
																	{
																		break stepBackEntity;
																	}
																	valueStart = position;
																}
																else
																{
																	int pos = position;
																	if (pos == limit)
																	{
																		break scanLoop;
																	}
																	position = pos + 1;
																	c = input.charAt(pos);
																}
															}
															continue;
														// Same as state 16 for double-quoted values.
														case 17:
															while (state == 17)
															{
																if ((charClassTable[c] & 4) == 0 && c != '#')
																{
																	refEnd = (lastTokenEnd = position) - 1;
																	String entityText = decodeEntity(c);
																	entityBuffer.append(sliceInput(valueStart, valueEnd));
																	entityBuffer.append(entityText);
																	valueStart = valueEnd = refEnd;
																	state = 12;
																	if (c != ';')
																	{
																		break stepBackEntity;
																	}
																	valueStart = position;
																}
																else
																{
																	int pos = position;
																	if (pos == limit)
																	{
																		break scanLoop;
																	}
																	position = pos + 1;
																	c = input.charAt(pos);
																}
															}
															continue;
														// Waits for '>' after an end tag name followed by
														// other chars, as in "</a x>"; namespace mode throws
														// code 204 on any char here.
														case 18:
															if (namespaceAware)
															{
																throw new CryptoException(204, decompile(1320, 19, 61));
															}
															if (c == '>')
															{
																break resetState;
															}
															continue;
														// After "<!-": a second '-' opens a comment body,
														// anything else makes it a declaration.
														case 19:
															if (c == '-')
															{
																valueStart = next;
																nextState = 20;
																break setNextState;
															}
															state = 23;
															continue;
														// Comment body up to a '-', which moves to state 30.
														case 20:
															while (state == 20)
															{
																if (c == '-')
																{
																	nextState = 30;
																	break setNextState;
																}
																int pos = position;
																if (pos == limit)
																{
																	break scanLoop;
																}
																position = pos + 1;
																c = input.charAt(pos);
															}
															continue;
														// Processing instruction up to "?>"; the body runs
														// from after "<?" to before "?>".
														case 21:
															while (state == 21)
															{
																if (c == '>' && input.charAt(position - 2) == '?')
																{
																	valueEnd = (lastTokenEnd = position) - 2;
																	flushPending(0);
																	int begin = valueStart;
																	int end = valueEnd;
																	String body;
																	if (begin < end)
																	{
																		body = sliceInput(begin, end);
																	}
																	else
																	{
																		body = "";
																	}
																	// Name and value pairs after the first space are put
																	// in attributes only for the handler call and
																	// cleared after it, unless skipAttributes.
																	int space = body.indexOf(" ");
																	if (space > -1)
																	{
																		space++;
																		String params = body.substring(space);
																		RegexScanner matcher = ATTR_PATTERN.matcher(params);
																		if (matcher.matched)
																		{
																			do
																			{
																				String attrName = matcher.group(1);
																				String attrValue = matcher.group(3);
																				attrName.equalsIgnoreCase(decompile(980, 8, 81));
																				if (!skipAttributes)
																				{
																					attributes.add(new Attribute(attrName,
																							"", "", attrValue));
																				}
																			} while (matcher.find());
																		}
																	}
																	if (handler != null)
																	{
																		handler.processingInstruction(body);
																	}
																	if (!skipAttributes)
																	{
																		attributes.clear();
																	}
																	bufferMark = lastTokenEnd;
																	valueStart = position;
																	break setAfterState;
																}
																int pos = position;
																if (pos == limit)
																{
																	break scanLoop;
																}
																position = pos + 1;
																c = input.charAt(pos);
															}
															continue;
														// After "<!": '-' may start a comment, '>' closes an
														// empty declaration without a report, '[' starts a
														// section header, and anything else is a
														// declaration.
														case 22:
															if (c != '-')
															{
																if (c != '>')
																{
																	if (c != '[')
																	{
																		state = 23;
																		continue;
																	}
																	valueStart = next;
																	nextState = 25;
																	break setNextState;
																}
																textStart = next;
																break setAfterState;
															}
															state = 19;
															continue;
														// Declaration body up to a '>' outside quotes and
														// brackets; it is reported from after "<!" to before
														// '>'.
														case 23:
															while (state == 23)
															{
																int quoteState;
																if (c != '\"')
																{
																	if (c != '\'')
																	{
																		if (c == '>')
																		{
																			valueEnd = (lastTokenEnd = position) - 1;
																			flushPending(0);
																			String doctype = takeValue();
																			if (handler != null)
																			{
																				handler.doctype(doctype);
																			}
																			bufferMark = lastTokenEnd;
																			state = 8;
																			continue;
																		}
																		if (c != '[')
																		{
																			int pos = position;
																			if (pos == limit)
																			{
																				break scanLoop;
																			}
																			position = pos + 1;
																			c = input.charAt(pos);
																			continue;
																		}
																		quoteState = 28;
																	}
																	else
																	{
																		quoteState = 26;
																	}
																}
																else
																{
																	quoteState = 27;
																}
																state = quoteState;
															}
															continue;
														// Section body up to "]]>", which excludes the
														// closing brackets from the text.
														case 24:
															while (state == 24)
															{
																if (c == '>' && input.charAt(position - 2) == ']'
																		&& input.charAt(position - 3) == ']')
																{
																	textEnd = (lastTokenEnd = position) - 3;
																	break emitCharacters;
																}
																int pos = position;
																if (pos == limit)
																{
																	break scanLoop;
																}
																position = pos + 1;
																c = input.charAt(pos);
															}
															continue;
														// Section header up to the second '[', or "]>" which
														// ends the section with no body.
														case 25:
															while (state == 25)
															{
																if (c == '[')
																{
																	state = 24;
																	valueEnd = (textStart = position) - 1;
																	break;
																}
																if (c == '>' && input.charAt(position - 2) == ']')
																{
																	valueEnd = (lastTokenEnd = position) - 2;
																	break emitCharacters;
																}
																int pos = position;
																if (pos == limit)
																{
																	break scanLoop;
																}
																position = pos + 1;
																c = input.charAt(pos);
															}
															continue;
														// Skips a single-quoted part of a declaration.
														case 26:
															while (state == 26)
															{
																if (c == '\'')
																{
																	state = 23;
																	continue;
																}
																int pos = position;
																if (pos == limit)
																{
																	break scanLoop;
																}
																position = pos + 1;
																c = input.charAt(pos);
															}
															continue;
														// Skips a double-quoted part of a declaration.
														case 27:
															while (state == 27)
															{
																if (c == '\"')
																{
																	state = 23;
																	continue;
																}
																int pos = position;
																if (pos == limit)
																{
																	break scanLoop;
																}
																position = pos + 1;
																c = input.charAt(pos);
															}
															continue;
														// Skips a bracketed part of a declaration up to the
														// first ']'.
														case 28:
															while (state == 28)
															{
																if (c == ']')
																{
																	state = 23;
																	continue;
																}
																int pos = position;
																if (pos == limit)
																{
																	break scanLoop;
																}
																position = pos + 1;
																c = input.charAt(pos);
															}
															continue;
														// After the end tag name, possibly following
														// whitespace.
														case 29:
															break endTagName;
														// After "-" in a comment: a second '-' moves to
														// state 31, otherwise the body goes on.
														case 30:
															if (c == '-')
															{
																nextState = 31;
																break setNextState;
															}
															nextState = 20;
															break setNextState;
														// After "--": '>' ends the comment, strict mode
														// throws code 204 on anything else. With
														// lenientComments a '-' keeps reading and whitespace
														// right after "--" emits the comment and stays here.
														case 31:
															if (lenientComments)
															{
																if (c == '-')
																{
																	state = 19;
																	continue;
																}
																if (Character.isWhitespace(c))
																{
																	if (input.charAt(position - 3) == '-'
																			&& input.charAt(position - 2) == '-')
																	{
																		valueEnd = (lastTokenEnd = position) - 3;
																		emitComment();
																	}
																	continue;
																}
															}
															if (c != '>')
															{
																throw new CryptoException(204, decompile(1126, 53, 108));
															}
															valueEnd = (lastTokenEnd = position) - 3;
															emitComment();
															textStart = position;
															break setAfterState;
														default:
															continue;
													}
													flushText();
												}
												state = 0;
												continue;
											}
											// The char ending a value reference is rescanned in
											// the value state.
											position--;
											continue;
										}
										// The char is rescanned from state 0 as text.
										position--;
										continue;
									}
									// end tag name read: wait for the closing '>'
									if ((charClassTable[c] & 1) == 0)
									{
										// The end tag is reported on its first non-whitespace
										// char; if that is not '>', state 18 skips to the '>'.
										lastTokenEnd = position;
										emitEndTag(false);
										if (c != '>')
										{
											afterState = 18;
										}
										break setAfterState;
									}
									continue;
								}
								emitStartTag(false);
							}
							state = afterState;
							continue;
						}
						valueStart = position - 1;
						nextState = 4;
					}
					state = nextState;
					continue;
				}
				// reading the tag name after '<'
				while (state == 1)
				{
					// Name characters are consumed; any other char ends the name and decides the
					// token type.
					if ((charClassTable[c] & 4) != 0)
					{
						int pos = position;
						if (pos == limit)
						{
							break scanLoop;
						}
						position = pos + 1;
						c = input.charAt(pos);
					}
					else
					{
						int pos = position;
						lastTokenEnd = pos;
						// '!' leads to a comment or declaration, '?' to an instruction, and a '/'
						// right after '<' to an end tag.
						if (c != '!')
						{
							if (c != '/')
							{
								if (c == '?')
								{
									valueStart = pos;
									flushPending(0);
									state = 21;
									continue;
								}
							}
							else
							{
								// For "<a/>" the char two back from position is 'a', not '<', so
								// the '/' ends the name "a" and state 3 later sees "/>".
								pos -= 2;
								if (input.charAt(pos) == '<')
								{
									state = 13;
									valueStart = position;
									continue;
								}
							}
							// Inside the raw-text element a start tag is rescanned as text
							// starting at its '<'.
							if (inRawText)
							{
								textStart--;
								state = 0;
								position--;
								continue;
							}
							int nameEnd = valueEnd = position - 1;
							String tagName = currentTagName = sliceBuilder.intern(input, valueStart, nameEnd);
							valueStart = position;
							pendingAttrName = "";
							// Each namespace-aware start tag pushes its name and increments
							// pendingNulls, which emitEndTag undoes.
							if (namespaceAware)
							{
								NamedGroups groups = nsStack;
								groups.currentGroup = null;
								groups.pendingNulls++;
								openTags.addElement(tagName);
							}
							if (c == '>')
							{
								int end = textStart = position;
								if (input.charAt(end - 2) == '/')
								{
									closeEmptyElement();
								}
								else
								{
									emitStartTag(false);
								}
								state = 8;
								continue;
							}
							state = 3;
							continue;
						}
						// Pending text is flushed before a comment or declaration; valueStart is
						// placed after the '!'.
						valueStart = pos;
						flushPending(0);
						state = 22;
					}
				}
				continue;
			}
			// plain text between tags
			while (true)
			{
				if (state != 0)
				{
					continue scanLoop;
				}
				// A newline with trackNewlines reports text so far through type 3, keeping
				// trailing whitespace pending.
				if (c != '\n')
				{
					if (c != '&')
					{
						// textEnd stops before the '<' and valueStart is set after it, where the
						// tag name starts.
						if (c == '<')
						{
							int pos = position;
							textEnd = lastTokenEnd = pos - 1;
							valueStart = pos;
							flushPending(2);
							state = 2;
							if (!skipAttributes)
							{
								attributes = new Vector<>();
							}
							continue;
						}
					}
					else if (!noEntities)
					{
						// textEnd stops before the '&' and refStart is set after it.
						int pos = position;
						textEnd = pos - 1;
						refStart = pos;
						state = 14;
						continue;
					}
				}
				else if (trackNewlines)
				{
					textEnd = lastTokenEnd = position;
					flushPending(3);
				}
				int pos = position;
				// At the end of input this loop and scanLoop both stop with state 0.
				if (pos == limit)
				{
					break;
				}
				position = pos + 1;
				c = input.charAt(pos);
			}
			break;
		}
		// Pending text is reported at the end of every scan, so text that spans chunks reaches the
		// handler in pieces.
		if (flushOnEnd)
		{
			flush();
		}
	}

	/**
	 * Each option is matched by a fixed name. A bare argument returns the current value as text;
	 * otherwise the value is set and "" is returned. Names not matched here go to the superclass.
	 */
	@Override
	public String handleArgument(ArgumentStream parser)
	{
		if (parser.matchesName(decompile(89, 26, 61)))
		{
			if (parser.bare)
			{
				return newBuilder("").append((features & 1) != 0).toString();
			}
			// Sets or clears feature bit 1.
			if (parser.getBoolean())
			{
				features |= 1;
			}
			else
			{
				features &= -2;
			}
			return "";
		}
		if (parser.matchesName(decompile(115, 24, 51)))
		{
			if (parser.bare)
			{
				return newBuilder("").append((features & 2) != 0).toString();
			}
			// Sets or clears feature bit 2.
			if (parser.getBoolean())
			{
				features |= 2;
			}
			else
			{
				features &= -3;
			}
			return "";
		}
		if (parser.matchesName(decompile(139, 12, 11)))
		{
			if (parser.bare)
			{
				return newBuilder("").append(reportText).toString();
			}
			reportText = parser.getBoolean();
			return "";
		}
		if (parser.matchesName(decompile(151, 22, 29)))
		{
			if (parser.bare)
			{
				return newBuilder("").append(noDecodeNames).toString();
			}
			noDecodeNames = parser.getBoolean();
			return "";
		}
		if (parser.matchesName(decompile(173, 12, 35)))
		{
			if (parser.bare)
			{
				return newBuilder("").append(lenientComments).toString();
			}
			lenientComments = parser.getBoolean();
			return "";
		}
		if (parser.matchesName(decompile(185, 17, 61)))
		{
			if (parser.bare)
			{
				return newBuilder("").append(trackElements).toString();
			}
			trackElements = parser.getBoolean();
			return "";
		}
		// The value "prefix:uri" is split at the first ':'; without one nothing happens. While
		// tags are open, entries of tagStack whose username is the prefix and whose domain is
		// empty get the URI, and nsStack is left unchanged; otherwise the binding goes to nsStack.
		if (parser.matchesName(decompile(202, 15, 57)))
		{
			if (parser.bare)
			{
				return "";
			}
			String mapping = parser.value;
			int i = mapping.indexOf(":");
			if (i > -1)
			{
				String nameSpace = mapping.substring(0, i);
				String domain = mapping.substring(i + 1);
				QualifiedName prefixName = new QualifiedName(domain, nameSpace);
				if (recordBindings)
				{
					qualifiedNames.add(prefixName);
				}
				int size = tagStack.size();
				if (size > 0)
				{
					for (int n = 0; n < size; n++)
					{
						Credentials tag = tagStack.get(n);
						if (tag.username.equals(nameSpace) && tag.domain.equals(""))
						{
							tag.domain = domain;
						}
					}
					return "";
				}
				nsStack.add(prefixName);
			}
			return "";
		}
		if (parser.matchesName(decompile(217, 18, 4)))
		{
			if (parser.bare)
			{
				return newBuilder("").append(ignoreWhitespace).toString();
			}
			ignoreWhitespace = parser.getBoolean();
			return "";
		}
		if (parser.matchesName(decompile(235, 16, 2)))
		{
			if (parser.bare)
			{
				return newBuilder("").append(reservedOption).toString();
			}
			reservedOption = parser.getBoolean();
			return "";
		}
		// Reports whether the path resolves; findNode updates lastPath and currentNode as it does
		// so.
		if (parser.matchesName(decompile(251, 8, 106)) && !parser.bare)
		{
			String args = parser.value;
			return newBuilder("")
					.append(args != null && !args.equals("") && !args.equals(".")
							&& rootNode != null
							&& findNode(args) != null)
					.toString();
		}
		if (parser.matchesName(decompile(259, 21, 32)))
		{
			if (parser.bare)
			{
				return newBuilder("").append(flushOnEnd).toString();
			}
			flushOnEnd = parser.getBoolean();
			return "";
		}
		if (parser.matchesName(decompile(280, 17, 75)))
		{
			if (parser.bare)
			{
				return newBuilder("").append(validateEntities).toString();
			}
			boolean value = parser.getBoolean();
			// Enabling marks '0' to '9' as name starts; disabling later leaves the table as it is.
			if (value)
			{
				// copy the shared table before marking digits as name start characters
				if (charClassTable == DEFAULT_CHAR_CLASS)
				{
					charClassTable = new byte[DEFAULT_CHAR_CLASS.length];
					System.arraycopy(DEFAULT_CHAR_CLASS, 0, charClassTable, 0, DEFAULT_CHAR_CLASS.length);
				}
				int chc = 48;
				while (chc < 58)
				{
					charClassTable[chc] |= 2;
					chc = (char) (chc + 1);
				}
			}
			validateEntities = value;
			return "";
		}
		// Raw inner text of the current element, only while reportText keeps the whole input.
		if (parser.matchesName(decompile(297, 9, 21)) && parser.bare)
		{
			String val = "";
			if (currentElement != null && reportText)
			{
				val = substringBuilder(input, currentElement.position, currentElement.mark);
			}
			return val;
		}
		// Raw text of the last completed token.
		if (parser.matchesName(decompile(306, 7, 8)) && parser.bare)
		{
			return input.substring(bufferMark, lastTokenEnd);
		}
		if (parser.matchesName(decompile(313, 23, 3)))
		{
			if (parser.bare)
			{
				return newBuilder("").append(entityMode).toString();
			}
			entityMode = parser.getInt();
			return "";
		}
		// Absolute offset of the last '<': while input is being trimmed the deleted count is
		// added, so 500 deleted chars and tagStartPos 12 give 512.
		if (parser.matchesName(decompile(336, 20, 115)) && parser.bare)
		{
			if (!reportText)
			{
				return newBuilder("").append(discardedChars + tagStartPos).toString();
			}
			return newBuilder("").append(tagStartPos).toString();
		}
		if (parser.matchesName(decompile(356, 20, 66)))
		{
			if (parser.bare)
			{
				return newBuilder("").append(checkLessThan).toString();
			}
			checkLessThan = parser.getBoolean();
			return "";
		}
		if (parser.matchesName(decompile(376, 23, 75)))
		{
			if (parser.bare)
			{
				// Returns one of two fixed strings rather than the boolean's text.
				return allowUnbalanced ? decompile(399, 4, 67) : decompile(403, 5, 45);
			}
			allowUnbalanced = parser.getBoolean();
			return "";
		}
		if (parser.matchesName(decompile(408, 17, 100)))
		{
			if (parser.bare)
			{
				return newBuilder("").append(noEntities).toString();
			}
			noEntities = parser.getBoolean();
			return "";
		}
		return super.handleArgument(parser);
	}
}
