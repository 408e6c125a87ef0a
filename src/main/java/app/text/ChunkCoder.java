/*
 * Parses and writes an element whose content is an object identifier followed by optional nested
 * content. readContent reads the identifier through headerParser and decides whether nested
 * content follows. It then compares oidText with the AttributeTypes constants to choose a handler,
 * and contentDecoder parses the nested value with it. writeContent writes the identifier and, when
 * contentDecoder.definiteLength is set, the nested content, then wraps the result under tagNumber.
 * Both methods use the same two fields, so writeContent writes whatever a previous read or direct
 * assignment left in them.
 */
package app.text;

public class ChunkCoder extends AbstractElement {
    /**
     * Its complete flag, headerSize, length and oidText drive every decision in readContent.
     */
    public ObjectIdentifier headerParser = new ObjectIdentifier();
    /**
     * definiteLength also records whether nested content is present: readContent clears it when
     * none follows, and writeContent then writes only the identifier.
     */
    public ChainedEncoder contentDecoder = new ChainedEncoder(160);

    public ChunkCoder() {
        super();
        // tagNumber becomes the wrapping tag in writeContent.
        tagNumber = 48;
    }

    public ChunkCoder(Options options) {
        super();
        tagNumber = 48;
    }

    @Override
    public int readContent(byte[] src, int ofs) {
        // If the identifier header is not yet complete, the method returns the parser's position
        // without touching contentDecoder.
        int index = headerParser.parse(src, ofs);
        if (!headerParser.complete)
            return index;

        // ofs now holds the end of the identifier within the element. For example, headerSize 2
        // plus length 9 gives 11, and with an element length of 11 nothing follows, so
        // definiteLength is cleared.
        ofs = headerParser.headerSize + headerParser.length;
        if (indefinite) {
            // Two bytes are needed to test for the end marker; with fewer available, the position
            // is returned unchanged.
            int i = index + 1;
            if (i >= src.length)
                return index;

            // two zero bytes mark the end of the contents
            if (readUnsignedByte(src, index) == 0 && readUnsignedByte(src, i) == 0)
                contentDecoder.definiteLength = false;
        }

        else if (ofs >= length)
            contentDecoder.definiteLength = false;

        // An identifier that matches none of the constants raises a CryptoException that includes
        // the identifier text.
        if (contentDecoder.definiteLength) {
            if (headerParser.oidText.equals(AttributeTypes.textConstant26))
                index = contentDecoder.encodeWith(src, index, new SequenceTagHandler());
            else if (headerParser.oidText.equals(AttributeTypes.textConstant27))
                index = contentDecoder.encodeWith(src, index, new ChunkedCipher(null));
            else if (headerParser.oidText.equals(AttributeTypes.textConstant25))
                index = contentDecoder.encodeWith(src, index, new LengthTagHandler(null));
            else if (headerParser.oidText.equals(AttributeTypes.textConstant30))
                index = contentDecoder.encodeWith(src, index, new ChainedCodec());
            else if (headerParser.oidText.equals(AttributeTypes.textConstant28))
                index = contentDecoder.encodeWith(src, index, new CertificateBag());
            else if (headerParser.oidText.equals(AttributeTypes.textConstant46))
                index = contentDecoder.encodeWith(src, index, new RawTagHandler());
            else
                throw new CryptoException(224, MessageTable.formatInts4(298, 44, 40) + headerParser.oidText);
        }

        // The end-of-contents bytes are skipped when there is no nested content or when the nested
        // parse has completed.
        if (!contentDecoder.definiteLength || contentDecoder.complete)
            index = skipEndOfContents(src, index);

        return index;
    }

    @Override
    public void writeContent(DataWriter dos) {
        // The content is built in a separate writer so the whole block can be wrapped under one
        // tag before it is appended.
        DataWriter encoder = new DataWriter();
        encoder.putOid(headerParser.oidText);
        if (contentDecoder.definiteLength)
            contentDecoder.writeContent(encoder);

        encoder.wrapTag = tagNumber;
        dos.appendEncoded(encoder.toEncodedBlock());
    }
}
