/*
 * Parses an element whose first byte picks the decoder: 0xA0 starts a TbsSequence, 0x30 starts a
 * DeflateBlockWriter, and any other byte throws. parse may be called repeatedly as input grows.
 * The choice is made once, the chosen decoder's headerSize, length and complete are copied after
 * each call, and the consumed bytes are kept in buffer. Once complete, toByteArray returns those
 * raw bytes and writeContent delegates to the chosen decoder.
 */
package app.text;

public class FileInfo extends AbstractElement {
    public DeflateBlockWriter sequenceDecoder = null;
    public TbsSequence contextDecoder = null;
    public ByteBuffer buffer;
    public boolean headerRead = false;

    public FileInfo() {
        buffer = new ByteBuffer(0);
        sequenceDecoder = null;
        contextDecoder = null;
        headerRead = false;
    }

    @Override
    public byte[] toByteArray() {
        // Falls back to the superclass encoding until parsing completes, or when nothing was
        // buffered.
        if(complete && buffer.length > 0) {return buffer.toByteArray();}
        return super.toByteArray();
    }
    
    @Override
    public int parse(final byte[] data, int offset) {
        if(complete) {return offset;}
                        
        if(sequenceDecoder != null && sequenceDecoder.complete) {
            sequenceDecoder = null;
        }

        if(contextDecoder != null && contextDecoder.complete) {
            contextDecoder = null;
        }

        if(!headerRead) {
            // With no input left the header stays unread, so a later call with more data can still
            // choose the decoder.
            if(offset >= data.length) {
                buffer.write(data, offset, 0);
                return offset;
            }

            // 0xA0: context-specific [0], 0x30: SEQUENCE
            if((data[offset] & 0xFF) == 160) {
                contextDecoder = new TbsSequence();
            }
            else if((data[offset] & 0xFF) == 48) {sequenceDecoder = new DeflateBlockWriter();}
            else {
                throw new CryptoException(222, MessageTable.formatInts4(487, 64, 114));
            }
            
            headerRead = true;
        }

        int result = offset;
        
        if(contextDecoder != null) {
            result = contextDecoder.parse(data, offset);

            headerSize = contextDecoder.headerSize;
            length = contextDecoder.length;
            complete = contextDecoder.complete;
        }
        else if(sequenceDecoder != null) {
            result = sequenceDecoder.parse(data, offset);

            headerSize = sequenceDecoder.headerSize;
            length = sequenceDecoder.length;
            complete = sequenceDecoder.complete;
        }
        
        // Records exactly the bytes the decoder consumed in this call; for example, result 20 from
        // offset 4 appends 16 bytes.
        buffer.write(data, offset, result - offset);
        return result;
    }

    @Override
    public void writeContent(final DataWriter outputStream) {
        // Throws if parse never chose a decoder.
        if(sequenceDecoder == null && contextDecoder == null) {throw new CryptoException(226, MessageTable.formatInts4(416, 71, 40));}

        if(sequenceDecoder != null) {
            sequenceDecoder.writeContent(outputStream);
        }
        else if(contextDecoder != null) {
            contextDecoder.writeContent(outputStream);
        }
    }
}
