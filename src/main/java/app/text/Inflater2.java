package app.text;

/** DEFLATE Compressed Data Format Specification v1.3, as described in RFC 1951.
     */
    public class Inflater2 {
        public static int[] LENGTH_BASE = new int[29];
        public static int[] LENGTH_EXTRA = new int[29];
        public static int[] DIST_BASE = new int[32];
        public static int[] DIST_EXTRA = new int[32];
        // The tables are filled on every construction.
        {
            LENGTH_BASE[ 0] = 3;    LENGTH_EXTRA[ 0] = 0;
            LENGTH_BASE[ 1] = 4;    LENGTH_EXTRA[ 1] = 0; 
            LENGTH_BASE[ 2] = 5;    LENGTH_EXTRA[ 2] = 0; 
            LENGTH_BASE[ 3] = 6;    LENGTH_EXTRA[ 3] = 0; 
            LENGTH_BASE[ 4] = 7;    LENGTH_EXTRA[ 4] = 0; 
            LENGTH_BASE[ 5] = 8;    LENGTH_EXTRA[ 5] = 0; 
            LENGTH_BASE[ 6] = 9;    LENGTH_EXTRA[ 6] = 0; 
            LENGTH_BASE[ 7] = 10;   LENGTH_EXTRA[ 7] = 0; 
            LENGTH_BASE[ 8] = 11;   LENGTH_EXTRA[ 8] = 1; 
            LENGTH_BASE[ 9] = 13;   LENGTH_EXTRA[ 9] = 1; 
            LENGTH_BASE[10] = 15;   LENGTH_EXTRA[10] = 1; 
            LENGTH_BASE[11] = 17;   LENGTH_EXTRA[11] = 1; 
            LENGTH_BASE[12] = 19;   LENGTH_EXTRA[12] = 2; 
            LENGTH_BASE[13] = 23;   LENGTH_EXTRA[13] = 2; 
            LENGTH_BASE[14] = 27;   LENGTH_EXTRA[14] = 2; 
            LENGTH_BASE[15] = 31;   LENGTH_EXTRA[15] = 2; 
            LENGTH_BASE[16] = 35;   LENGTH_EXTRA[16] = 3; 
            LENGTH_BASE[17] = 43;   LENGTH_EXTRA[17] = 3;
            LENGTH_BASE[18] = 51;   LENGTH_EXTRA[18] = 3;
            LENGTH_BASE[19] = 59;   LENGTH_EXTRA[19] = 3;
            LENGTH_BASE[20] = 67;   LENGTH_EXTRA[20] = 4;
            LENGTH_BASE[21] = 83;   LENGTH_EXTRA[21] = 4;
            LENGTH_BASE[22] = 99;   LENGTH_EXTRA[22] = 4;
            LENGTH_BASE[23] = 115;  LENGTH_EXTRA[23] = 4;
            LENGTH_BASE[24] = 131;  LENGTH_EXTRA[24] = 5;
            LENGTH_BASE[25] = 163;  LENGTH_EXTRA[25] = 5;
            LENGTH_BASE[26] = 195;  LENGTH_EXTRA[26] = 5; 
            LENGTH_BASE[27] = 227;  LENGTH_EXTRA[27] = 5; 
            LENGTH_BASE[28] = 258;  LENGTH_EXTRA[28] = 0;
            
            DIST_BASE[ 0] = 1;      DIST_EXTRA[ 0] = 0;
            DIST_BASE[ 1] = 2;      DIST_EXTRA[ 1] = 0;
            DIST_BASE[ 2] = 3;      DIST_EXTRA[ 2] = 0;
            DIST_BASE[ 3] = 4;      DIST_EXTRA[ 3] = 0;
            DIST_BASE[ 4] = 5;      DIST_EXTRA[ 4] = 1;
            DIST_BASE[ 5] = 7;      DIST_EXTRA[ 5] = 1;
            DIST_BASE[ 6] = 9;      DIST_EXTRA[ 6] = 2;
            DIST_BASE[ 7] = 13;     DIST_EXTRA[ 7] = 2;
            DIST_BASE[ 8] = 17;     DIST_EXTRA[ 8] = 3;
            DIST_BASE[ 9] = 25;     DIST_EXTRA[ 9] = 3;
            DIST_BASE[10] = 33;     DIST_EXTRA[10] = 4;
            DIST_BASE[11] = 49;     DIST_EXTRA[11] = 4;
            DIST_BASE[12] = 65;     DIST_EXTRA[12] = 5;
            DIST_BASE[13] = 97;     DIST_EXTRA[13] = 5;
            DIST_BASE[14] = 129;    DIST_EXTRA[14] = 6;
            DIST_BASE[15] = 193;    DIST_EXTRA[15] = 6;
            DIST_BASE[16] = 257;    DIST_EXTRA[16] = 7;
            DIST_BASE[17] = 385;    DIST_EXTRA[17] = 7;
            DIST_BASE[18] = 513;    DIST_EXTRA[18] = 8;
            DIST_BASE[19] = 769;    DIST_EXTRA[19] = 8;
            DIST_BASE[20] = 1025;   DIST_EXTRA[20] = 9;
            DIST_BASE[21] = 1537;   DIST_EXTRA[21] = 9;
            DIST_BASE[22] = 2049;   DIST_EXTRA[22] = 10;
            DIST_BASE[23] = 3073;   DIST_EXTRA[23] = 10;
            DIST_BASE[24] = 4097;   DIST_EXTRA[24] = 11;
            DIST_BASE[25] = 6145;   DIST_EXTRA[25] = 11;
            DIST_BASE[26] = 8193;   DIST_EXTRA[26] = 12;
            DIST_BASE[27] = 12289;  DIST_EXTRA[27] = 12;
            DIST_BASE[28] = 16385;  DIST_EXTRA[28] = 13;
            DIST_BASE[29] = 24577;  DIST_EXTRA[29] = 13;             
        }        
        public int mode;
        public HuffmanDecoder2 distanceTree;
        public CodeInput codeInput;
        public HuffmanDecoder2 literalTree;
        public int distance = 0;        // Number of extra bits belonging to the current length or distance code.
        public int copyLength = 0;      // Used for holding raw and manipulated length of matching sequence.
        public int copyDistance = 0;    // Used for holding raw and manipulated distance of matching sequence.
        public int storedLength = 0;
        public boolean lastBlock = false;      // true if this is the last deflater block.
        public int outputCount;         // Total input bytes supplied.
        public int totalOut;            // Total bytes actually reported out.
        public BitInputBuffer inputBuffer;
        public RingBuffer outputWindow;
        public int state;

        public Inflater2() {
            this.outputCount = 0;
            this.totalOut = 0;
            this.inputBuffer = new BitInputBuffer();
            this.outputWindow = new RingBuffer(32768);
            this.state = 0;
        }    public void setInput(byte[] bytes, int offset, int length) {
            BitInputBuffer input = inputBuffer;
            int added = length;
            // Save the unprocessed input before we switch to the new buffer.
            if (input.readPos < input.limit) {
                byte[] resized = new byte[(length + input.limit) - input.readPos];
                System.arraycopy(input.data,  input.readPos,  resized, 0, input.limit - input.readPos);
                System.arraycopy(bytes, offset, resized, input.limit - input.readPos, length);
                bytes = resized;
                offset = 0;
                length = (length + input.limit) - input.readPos;
            }
            int end = offset + length;
            if ((offset < 0) || (end > bytes.length) || (offset > end))
                throw new CryptoException(199, StringDecoder.decode("", 0, 21, 124));
            // If the length is odd, move its first byte into the bit buffer.
            if ((length & 0x01) != 0) {
                input.bitBuffer = input.bitBuffer | ((0x000000FF & bytes[offset]) << input.bitCount);
                input.bitCount += 8;
                offset++;
            }
            input.data = bytes;
            input.readPos = offset;
            input.limit = end;
            outputCount += added;
        }
        @SuppressWarnings("fallthrough")
        public final boolean inflateFast() {
            int symbol;
            int available = outputWindow.capacity - outputWindow.count;     // 32768
            while (available >= 258) {
                int value;
                switch (mode) {
                    case 10:                        
                        // Read the next literal value from the bitbuffer.
                        symbol = literalTree.decodeSymbol(inputBuffer);     // next literal length symbol
                        if ((symbol & 0xFFFFFF00) == 0) { 
                            RingBuffer ring = outputWindow;
                            ring.count++;
                            int head = ring.head;
                            ring.buffer[head] = (byte)symbol;
                            ring.head = ring.mask & head + 1;
                            if (--available < 258)
                                return true;
                            continue;       // while
                        }
                        // If we got an end-of-block marker, then reset to continue reading next block.
                        if (symbol == -1)
                            return false;
                        if (symbol == 256) {
                            state = 0;
                            return true;
                        }
                        // If we made it here, we found a back reference instruction.
                        copyLength = LENGTH_BASE[symbol - 257];
                        distance = LENGTH_EXTRA[symbol - 257];
                        mode = 11;
                        // fall through to
                    case 11:
                        value = distance;
                        if (value > 0) {
                            int lengthBits = inputBuffer.peekBits(value);
                            if (lengthBits < 0)
                                return false;
                            copyLength += lengthBits;
                            inputBuffer.skipBits(distance);
                        }
                        mode = 12;
                        // fall through to
                    case 12:
                        symbol = distanceTree.decodeSymbol(inputBuffer);
                        if (symbol == -1)
                            return false;
                        copyDistance = DIST_BASE[symbol];
                        distance = DIST_EXTRA[symbol];
                        mode = 13;
                        // fall through to
                    case 13:
                        // Not enough room left for the referenced bytes; resume later.
                        if (copyLength > available)
                            return true;
                        value = distance;
                        if (value > 0) {
                            int distBits = inputBuffer.peekBits(value);
                            if (distBits < 0)
                                return false;
                            copyDistance += distBits;
                            inputBuffer.skipBits(distance);
                        }
                        // We have decoded a back-reference, and wish to write the referenced information to the output buffer.
                        RingBuffer ring = outputWindow;
                        int count = copyLength;
                        ring.count += count;
                        int head = ring.head;
                        int source = head - copyDistance & ring.mask;
                        int limit = ring.capacity - count;
                        if (source <= limit && head < limit) {
                            if (count <= copyDistance) {
                                System.arraycopy(ring.buffer, source, ring.buffer, head, count);
                                ring.head += count;
                            } else {
                                for (int i = 0; i < count; i++)
                                    ring.buffer[ring.head++] = ring.buffer[source + i];
                            }
                        } else {
                            // The copy wraps around the end of the buffer.
                            for (int i = 0; i < count; i++) {
                                ring.buffer[ring.head] = ring.buffer[source];
                                ring.head = ring.head + 1 & ring.mask;
                                source = source + 1 & ring.mask;
                            }
                        }
                        available -= copyLength;
                        mode = 10;
                        break;
                }
           }
            return true;
        }

        public void needDictionary() {
            throw new CryptoException(150, InflaterMessages.get(117, 27, 104));
        }
        /**
         * Returns the number of bytes in the input currently waiting for decoding.
         * @return Current number of bytes awaiting decoding.
         */
        public int getRemaining() {
              return inputBuffer.remainingBytes();
        }
        /**
         * Returns true if and only if the decompression of all deflate blocks has been completed, AND all
         * data in the output buffer has been directed to the caller.
         * @return true when the decompression is complete.
         */
        public boolean finished() {
            return (state == 7) && (outputWindow.count == 0);
        }
        /**
         * Delivers decoded bytes from the output buffer, decoding more input as needed.
         * @param bytes Output destination for delivered bytes.
         * @param offset Offset into bytes to start delivery.
         * @param length Maximum number of bytes to deliver.
         * @return Actual number of bytes transferred.
         * @throws CryptoException On error.
         */
        public int inflate(byte[] bytes, int offset, int length) {
            if (length <= 0)
                throw new CryptoException(199, InflaterMessages.get(83, 34, 94));
            int delivered = 0;
            while (true)  {
                // Find the maximum copying length given length.
                int delta = outputWindow.count;
                int offset2 = outputWindow.head;
                if (length <= delta){
                    offset2 = (offset2 - delta + length) & outputWindow.mask;
                    delta = length;
                }
                int start = offset;
                int chunk = delta;
                // If the source wraps around the buffer, copy the tail part first.
                int delta2 = delta - offset2;   // positive if wrapped around.
                if (delta2 > 0) {
                    System.arraycopy(outputWindow.buffer, outputWindow.capacity - delta2, bytes, start, delta2);
                    chunk = offset2;
                    start += delta2;
                }
                System.arraycopy(outputWindow.buffer, offset2 - chunk, bytes, start, chunk);
                delivered += delta;
                outputWindow.count -= delta;
                if (outputWindow.count < 0)
                    throw new CryptoException(199, StringDecoder.decode("", 0, 17, 71));
                // Readjust now.
                offset += delta;
                totalOut += delta;
                length -= delta;
                if (length == 0) {
                    while (outputWindow.count <= 0) {
                        if (!inflateStep()) break;
                    }
                    return delivered;
                }
                if (!inflateStep() && outputWindow.count <= 0)
                    break;
            }
            // Out of input data before the destination was filled.
            return delivered;
        }
        /**
         * Continues the decoding process by one step: reads a block header, copies stored data,
         * reads dynamic code lengths or decodes compressed data, depending on the current state.
         *
         * @return false when no more progress can be made with the current input or the stream has ended.
         */
        public boolean inflateStep() 
        {
            try 
            {
                switch (state) 
                {
                    case 0:
                        if (lastBlock) 
                        {
                            state = 7;
                            return false;
                        }
                        int header = inputBuffer.readBits(3);
                        if (header == -1)
                            return false;
                        lastBlock = (header & 0x01) == 1;
                        switch (header >> 1) 
                        {
                            case 0:
                                inputBuffer.alignToByte();
                                state = 1;
                                break;
                            case 1:
                                try {
                                        byte[] literals = new byte[288];
                                        int index = 0;
                                        while (index < 144) {
                                            literals[index++] = 8;
                                        }
                                        while (index < 256) {
                                            literals[index++] = 9;
                                        }
                                        while (index < 280) {
                                            literals[index++] = 7;
                                        }
                                        while (index < 288) {
                                            literals[index++] = 8;
                                        }
                                        literalTree = new HuffmanDecoder2(literals);
                                } catch (CryptoException e) {
                                    if (e.code == 101)
                                        literalTree = null;
                                    else
                                        throw e;
                                }
                                try {
                                        byte[] distance = new byte[32];
                                        int index = 0;
                                        while (index < 32) 
                                        {
                                            distance[index++] = 5;
                                        }
                                        distanceTree = new HuffmanDecoder2(distance);
                                } 
                                catch (CryptoException e) 
                                {
                                    if (e.code != 101)
                                        throw e;
                                    else
                                        distanceTree = null;
                                }
                                mode = 10;
                                state = 8;
                                break;
                            case 2:
                                state = 6;
                                codeInput = new CodeInput();
                                break;
                            default:
                                throw new CryptoException(101, InflaterMessages.get(0, 19, 54));
                        }
                        return true;
                    case 1:
                        // Check the validity of the uncompressed block length.
                        storedLength = inputBuffer.readBits(16);
                        if (storedLength == -1)
                            return false;
                        state = 2;
                    case 2:
                        int check = inputBuffer.readBits(16);
                        if (check == -1)
                            return false;
                        if (check != (0xFFFF & (~storedLength)))
                            throw new CryptoException(101, InflaterMessages.get(19, 11, 127));
                        state = 3;
                    case 3:
                        // Copy the requested number of bytes as efficiently as possible into the output buffer.
                        int count = outputWindow.readInto(inputBuffer, storedLength);
                        storedLength -= count;
                        if (storedLength != 0)
                            return inputBuffer.readPos != inputBuffer.limit;
                        state = 0;
                        return true;
                    case 6:
                        if (!codeInput.read(inputBuffer))
                            return false;
                        literalTree = new HuffmanDecoder2(codeInput.literalLengths);
                        distanceTree = new HuffmanDecoder2(codeInput.distanceLengths);
                        state = 8;
                        mode = 10;
                    case 8:
                        return inflateFast();
                    case 7:
                        return false;
                    default:
                        throw new CryptoException(199, InflaterMessages.get(30, 22, 3));
                }
            }
            catch (Exception exception) 
            {
                throw new CryptoException(101, InflaterMessages.get(52, 31, 92));
            }
        }
}
