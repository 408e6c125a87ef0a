/*
 * Describes a block by a numeric type and a bitmask of flags, and turns them into entries. The
 * type's display name is always added. For text and numeric types, a certificate chain is built
 * from cachedMessage and the buffer text into the shared scratch list, which the later flag
 * branches read. Flag bit 1 adds a bracketed list of cleaned, quoted chain items as notes. Bits 2
 * and 4 encode keyword and serial data from the first chain item, and bit 8 ends the call with an
 * error.
 */
package app.text;

import java.util.Vector;

/**
 * Typed block with flags
 */
public class HeaderSet extends AbstractBlock {
    /**
     * Selects both the display name and whether the flag-driven entries apply; only values 0 to 13
     * have names.
     */
    public int type; /** processing mode */
    /**
     * Bitmask read by buildEntries: 1 adds notes, 2 keywords, 4 the serial number, and 8 is
     * rejected with error 206.
     */
    public int flags;
    /**
     * Its text is passed to the chain builder in buildEntries; reset clears it.
     */
    public ByteAccumulator buffer = new ByteAccumulator();

    public static final String TYPE_NAME_0 = MessageTable.formatInts3(0, 5, 76);
    public static final String TYPE_NAME_1 = MessageTable.formatInts3(5, 5, 117);
    public static final String TYPE_NAME_2 = MessageTable.formatInts3(10, 5, 74);
    public static final String TYPE_NAME_3 = MessageTable.formatInts3(15, 5, 46);
    public static final String TYPE_NAME_4 = MessageTable.formatInts3(20, 5, 110);
    public static final String TYPE_NAME_5 = MessageTable.formatInts3(25, 5, 124);
    public static final String TYPE_NAME_6 = MessageTable.formatInts3(30, 5, 57);
    public static final String TYPE_NAME_7 = MessageTable.formatInts3(35, 5, 28);
    public static final String TYPE_NAME_8 = MessageTable.formatInts3(40, 5, 48);
    public static final String TYPE_NAME_9 = MessageTable.formatInts3(45, 5, 3);
    public static final String TYPE_NAME_10 = MessageTable.formatInts3(50, 5, 92);
    public static final String TYPE_NAME_11 = MessageTable.formatInts3(55, 5, 45);
    public static final String TYPE_NAME_12 = MessageTable.formatInts3(60, 4, 62);
    public static final String TYPE_NAME_13 = MessageTable.formatInts3(64, 6, 56);

    /**
     * 构造函数
     */
    public HeaderSet() {
        // Because the constructor goes through reset, a new instance starts with the same zero
        // type, zero flags and empty buffer as a reused one.
        reset();
    }

    /**
     * 克隆
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * return the processing mode
     */
    public String getTypeName(){
        // Types outside 0 to 13 fall through the switch and yield an empty name.
        String typeName = "";
        switch(type){
            case 0:
                typeName = TYPE_NAME_0;
                break;
            case 1:
                typeName = TYPE_NAME_1;
                break;
            case 2:
                typeName = TYPE_NAME_2;
                break;
            case 3:
                typeName = TYPE_NAME_3;
                break;
            case 4:
                typeName = TYPE_NAME_4;
                break;
            case 5:
                typeName = TYPE_NAME_5;
                break;
            case 6:
                typeName = TYPE_NAME_6;
                break;
            case 7:
                typeName = TYPE_NAME_7;
                break;
            case 8:
                typeName = TYPE_NAME_8;
                break;
            case 9:
                typeName = TYPE_NAME_9;
                break;
            case 10:
                typeName = TYPE_NAME_10;
                break;
            case 11:
                typeName = TYPE_NAME_11;
                break;
            case 12:
                typeName = TYPE_NAME_12;
                break;
            case 13:
                typeName = TYPE_NAME_13;
                break;
        }
        return typeName;
    }

    /**
     * check the processing mode is a text data or not
     */
    public boolean isTextType(){
        // The text and numeric sets do not overlap, and types 0, 1, 2 and 12 are in neither, so
        // those types get only the type entry.
        return type == 6 || type == 7 || type == 8 || type == 13;
    }

    /**
     * check the processing mode is a numeric data or not
     */
    public boolean isNumericType(){
        return type == 3 || type == 4 || type == 5
                || type == 9 || type == 10 || type == 11;
    }

    /**
     * return the flag
     */
    public int getFlags(){
        return flags;
    }

    /**
     * reset
     */
    public void reset(){
        clearAll();
        type = 0;
        flags = 0;
        buffer.clear();
    }

    /**
     * build entries into the given vector
     */
    @Override
    public void buildEntries(Vector vector) {

        // The type entry is added before any check, so it is already in the vector when a later
        // step throws.
        addEntry(vector, MessageTable.formatInts3(70, 3, 121), getTypeName(), 2);

        /* public key set */
        if(flags != 0 && (isTextType() || isNumericType())){
            // Bits 1, 2 and 4 all depend on the chain, so the cached message is checked first: a
            // special entry marked secure or an empty display title stops with error 205.
            if(((flags & 1) != 0) ||
                    ((flags & 2) != 0) ||
                    ((flags & 4) != 0)){

                final DnNode element = cachedMessage;
                RecordHolder consumerEntry = element.specialEntry;

                if((consumerEntry != null && consumerEntry.secureFlag ?
                        true : false)){
                    throw new CryptoException(205,
                            MessageTable.formatInts3(73, 91, 40));
                }

                if(ByteUtil.isNullOrEmpty(element.getDisplayTitle())){
                    throw new CryptoException(205,
                            MessageTable.formatInts3(73, 91, 40));
                }
            }

            scratch.clear();

            Vector publicKeys = new Vector();
            // Entries placed in publicKeys are read back as DnNode and stored re-encoded as
            // strings in scratch, so the later branches can clean or reparse them.
            CertificateUtil.buildChain(cachedMessage, buffer.asString(), publicKeys);
            for(int i = 0; i < publicKeys.size(); i++){
                DnNode node = (DnNode)publicKeys.get(i);
                String content = ByteUtil.bytesToString(node.getEncoded());
                scratch.items.addElement(content);
            }
        }

        // The flags below read the chain only where the block above rebuilt it.
        final ObjectList chain = scratch;

        if(((flags & 1) != 0) && (isNumericType() || isTextType())){
            ByteAccumulator region = new ByteAccumulator();
            // An empty chain leaves region empty, so addNotes receives an empty string rather than
            // brackets; two items a and b give ["a","b"].
            if(chain.size() != 0) {
                ByteAccumulator stream = new ByteAccumulator();
                region.appendText("[");

                for(int i = 0; i < chain.size(); i++){
                    if(i > 0) region.appendText(",");

                    region.appendText("\"");
                    stream.setText(chain.getItem(i));
                    // Each item loses two fixed substrings and every CRLF and is then trimmed
                    // before it is quoted.
                    stream.setText(stream.asString().replace(StringDecoder.decodeLast(141, 27, 21), ""));
                    stream.setText(stream.asString().replace(StringDecoder.decodeLast(168, 25, 55), ""));
                    stream.setText(stream.asString().replace("\r\n", ""));
                    stream.setText(stream.asString().trim());
                    region.appendText(stream.asString());
                    region.appendText("\"");
                }
                region.appendText("]");
            }
            addNotes(region.asString());
        }

        if(((flags & 2) != 0) && (isNumericType() || isTextType()) && chain.size() != 0){
            // Only the first chain item is reparsed, and its keyword data is encoded into
            // keywords.
            encodeString(new DnNode(7, chain.getItem(0), "", "*").specialEntry.keywordData,
                    this.keywords);
        }

        if(((flags & 4) != 0) && (isNumericType() || isTextType()) && chain.size() != 0){
            // The serial data of the same first item is encoded into serialNumber.
            encodeString(new DnNode(7, chain.getItem(0), "", "*").specialEntry.serialData,
                    this.serialNumber);
        }

        // Bit 8 is tested last and for every type, so the entries and notes from the other bits
        // are already written when error 206 is thrown.
        if((flags & 8) != 0){
            throw new CryptoException(206, MessageTable.formatInts3(164, 56, 59));
        }
    }
}
