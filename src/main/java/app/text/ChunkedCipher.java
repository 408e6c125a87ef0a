/*
 * Parses and writes a structure wrapped in tag 0x30, made of an integer header, a footer, a body,
 * two optional parts tagged 0xa0 and 0xa1, and a trailer. Parsing can resume: each part reports
 * whether it is complete, and readContent returns the current index as soon as one is not, so it
 * can be called again with more bytes. The two boolean latches record that the peek for each
 * optional part has already been made.
 */
package app.text;

public class ChunkedCipher extends AbstractElement {

    public IntegerElement headerChunk;
    public FooterCoder footerChunk;
    public ChunkCoder bodyChunk;
    public ListEncoder firstFlag;
    public SecondFlagCoder secondFlag;
    public TrailerCoder trailerChunk;
    public boolean firstFlagRead;
    public boolean secondFlagRead;

    public ChunkedCipher() {

        headerChunk = new IntegerElement();
        footerChunk = new FooterCoder();
        bodyChunk = new ChunkCoder();
        firstFlag = new ListEncoder();
        secondFlag = new SecondFlagCoder();
        trailerChunk = new TrailerCoder();

        firstFlagRead = false;
        secondFlagRead = false;
        super.tagNumber = 0x30;
        firstFlag.tagNumber = 0xa0;
        secondFlag.definiteLength = false;
    }

    public ChunkedCipher(Options options) {

        headerChunk = new IntegerElement();
        footerChunk = new FooterCoder();
        bodyChunk = new ChunkCoder(options);
        firstFlag = new ListEncoder();
        secondFlag = new SecondFlagCoder();
        trailerChunk = new TrailerCoder();

        firstFlagRead = false;
        secondFlagRead = false;
        super.tagNumber = 0x30;
        firstFlag.tagNumber = 0xa0;
        secondFlag.definiteLength = false;
    }

    @Override
    public int readContent(byte abyte0[], int index) {

        index = headerChunk.parse(abyte0, index);

        if (!headerChunk.complete) {
            return index;
        }

        index = footerChunk.parse(abyte0, index);

        if (!footerChunk.complete) {
            return index;
        }

        index = bodyChunk.parse(abyte0, index);
        if (!bodyChunk.complete) {
            return index;
        }

        if (!firstFlagRead) {
            // Peeking needs at least one byte. If the input ends here, the latch stays unset and
            // the next call peeks again.
            if (index >= abyte0.length) {
                return index;
            }

            // Only a leading 0xa0 byte marks the part as present. Any other byte is left in place
            // for the parts that follow.
            if ((abyte0[index] & 0xff) == 0xa0) {
                firstFlag.definiteLength = true;
            } else {
                firstFlag.definiteLength = false;
            }
            firstFlagRead = true;
        }
        if (firstFlag.definiteLength == true) {
            index = firstFlag.parse(abyte0, index);
            if (!firstFlag.complete) {
                return index;
            }
        }

        if (!secondFlagRead) {
            if (index >= abyte0.length) {
                return index;
            }

            if ((abyte0[index] & 0xff) == 0xa1) {
                secondFlag.definiteLength = true;
            } else {
                secondFlag.definiteLength = false;
            }
            secondFlagRead = true;
        }
        if (secondFlag.definiteLength == true) {
            index = secondFlag.parse(abyte0, index);
            if (!secondFlag.complete) {
                return index;
            }
        }

        index = trailerChunk.parse(abyte0, index);
        if (!trailerChunk.complete) {
            return index;
        } else {
            return skipEndOfContents(abyte0, index);
        }
    }

    @Override
    public void writeContent(DataWriter dwIn) {

        DataWriter dw = new DataWriter();

        // The header is always written as integer 1, and headerChunk.value is set to match
        // whatever was parsed.
        headerChunk.value = 1;
        dw.putIntegerTagged(1, headerChunk.tagNumber);

        footerChunk.writeContent(dw);

        bodyChunk.writeContent(dw);

        if (firstFlag.definiteLength) {
            firstFlag.tagNumber = 0xa0;
            firstFlag.writeContent(dw);
        }

        if (secondFlag.definiteLength) {
            secondFlag.tagNumber = 0xa1;
            // This part is written from its raw content under tag 0xa1, not through its own
            // writeContent.
            dw.putTagged(secondFlag.content, 0xa1);
        }

        trailerChunk.writeContent(dw);

        // The children are written to a scratch writer first, so the whole sequence can be wrapped
        // in tagNumber before it is appended.
        dw.wrapTag = tagNumber;
        dwIn.appendEncoded(dw.toEncodedBlock());
    }
}
