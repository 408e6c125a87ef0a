package app.text;

public class TagDecoder extends AbstractElement {
    /**
     * Reads the tag.
     */
    public IntegerElement tagReader = new IntegerElement();
    
    /**
     * Reads the length.
     */
    public ChunkCoder lengthReader = new ChunkCoder();
    
    /**
     * Reads the optional content.
     */
    public OptionalChoiceSeq contentReader = new OptionalChoiceSeq();

    /**
     * Determines whether the check for the optional content was done.
     */
    public boolean started = false;
    /**
     * Constructs a new decoder with tag number 48.
     */
    public TagDecoder() {
        this.tagNumber = 48;
        contentReader.definiteLength = false;
    }

    /**
     * Actually reads the content of this object.
     * @param input     the input.
     * @param offset    the offset.
     * @return the offset.
     */
    @Override
    public int readContent(byte[] input, int offset) {
        int loc = offset;
        
        // Load the tag
	loc = tagReader.parse(input, loc);
        if (!tagReader.complete) {
            return loc;
        }
        
        // Load the length.
	loc = lengthReader.parse(input, loc);
        if (!lengthReader.complete) {
            return loc;
        }
        
        // On the first pass, check whether the optional content follows.
        if (!started) {
            if (loc >= input.length) {
                return loc;
            }
            // Present if the next byte is tag 48.
            if ((input[loc] & 0xFF) == 48) {
                this.contentReader.definiteLength = true;
            }
            started = true;
        }
            
        // Reads the optional choices
        if (this.contentReader.definiteLength) {
            loc = contentReader.parse(input, loc);
        }
        
        // Read to an end of contents.
        loc = skipEndOfContents(input, loc);
        
	return loc;
    }
    
     /**
     * Actually writes the content of this object.
     * @param output     the output.
     */
    @Override
    public void writeContent(DataWriter output) {
        // Create a child writer
        DataWriter child = new DataWriter();
        // Write the tag
        child.putIntegerTagged(tagReader.value,
                 tagReader.tagNumber);
        lengthReader.writeContent(child);
        if (this.contentReader.definiteLength) {
            contentReader.writeContent(child);
        }
        child.wrapTag = this.tagNumber;
        output.appendEncoded(child.toEncodedBlock());
        return;
    }
}
