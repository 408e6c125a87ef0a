/*
 * Buffers DEFLATE literals and matches while counting symbol frequencies, then writes them as one
 * dynamic-Huffman block. Callers add symbols until addLiteral or addMatch returns true, then call
 * writeBlock, then reset before buffering more.
 */
package app.text;

public class SymbolCoder {
	/**
	 * Maps length minus 3 to a DEFLATE length code; each halving past 8 moves up one group of four
	 * codes. Example: 10 (length 13) halves once to 5, so 261 plus 5 gives 266, while 255 gets
	 * code 285.
	 */
	public final int lengthCode(int value) {
		if (value == 255) {
			return 285;
		}
		int code = 257;
		while (value >= 8) {
			code += 4;
			value >>= 1;
		}
		return code + value;
	}
	
	public BlockEncoder literalTree;
	public BlockEncoder distanceTree;
	public HuffmanDecoder bitLengthTree;
	
	public byte[] bufferBytes;
	public short[] bufferDistances;
	
	/**
	 * Order in which the 19 code-length-code lengths are sent in the block header.
	 */
	public byte[] codeLengthOrder = new byte[19];
	
	public int bufferPos;

	public SymbolCoder() {
		codeLengthOrder[0]=16;
		codeLengthOrder[1]=17;
		codeLengthOrder[2]=18;
		codeLengthOrder[3]=0;
		codeLengthOrder[4]=8;
		codeLengthOrder[5]=7;
		codeLengthOrder[6]=9;
		codeLengthOrder[7]=6;
		codeLengthOrder[8]=10;
		codeLengthOrder[9]=5;
		codeLengthOrder[10]=11;
		codeLengthOrder[11]=4;
		codeLengthOrder[12]=12;
		codeLengthOrder[13]=3;
		codeLengthOrder[14]=13;
		codeLengthOrder[15]=2;
		codeLengthOrder[16]=14;
		codeLengthOrder[17]=1;
		codeLengthOrder[18]=15;
		literalTree = new BlockEncoder(286, 15);
		distanceTree = new BlockEncoder(30, 15);
		bitLengthTree = new HuffmanDecoder(19, 7);
		bufferBytes = new byte[16384];
		bufferDistances = new short[16384];
		bufferPos = 0;
	}

	public boolean addLiteral(int value) {
		bufferBytes[bufferPos] = (byte) value;
		bufferDistances[bufferPos] = 0;
		bufferPos += 1;
		literalTree.frequencies[value]++;
		// True means the 16384-entry buffer is full; it must be written and reset before another
		// add, or the arrays overrun.
		return (bufferPos == 16384);
	}

	/**
	 * Despite the name, this returns the DEFLATE distance code for dist. Example: dist 5 gives
	 * value 4, which passes only the last test, so 2 plus 2 is code 4.
	 */
	public final int floorLog2(int value) {
		value -= 1;
		int b = 0;
		if (value > 511) {
			b = 16;
			value >>= 8;
		}
		if (value > 31) {
			b += 8;
			value >>= 4;
		}
		if (value > 7) {
			b += 4;
			value >>= 2;
		}
		if (value > 3) {
			b += 2;
			value >>= 1;
		}
		return b + value;
	}

	public void reset() {
		literalTree = new BlockEncoder(286, 15);
		distanceTree = new BlockEncoder(30, 15);
		bitLengthTree = new HuffmanDecoder(19, 7);
		for (int i = 0; i < 16384; i += 1) {
			bufferBytes[i] = 0;
			bufferDistances[i] = 0;
		}
		bufferPos = 0;
	}

	public void writeBlock(InputSource out, boolean flag) {
		// Counts the end-of-block symbol so it gets a code before the lengths are built.
		literalTree.frequencies[256]++;
		literalTree.buildLengths();
		distanceTree.buildLengths();
		literalTree.finish();
		distanceTree.finish();
		literalTree.buildTree(bitLengthTree);
		distanceTree.buildTree(bitLengthTree);
		// Built last, because it codes the lengths of both trees passed to it above.
		bitLengthTree.buildLengths();
		// at least 4 code length codes are always written
		int end = 4;
		for (int i = 18; i > end; i -= 1) {
			if (bitLengthTree.lengths[codeLengthOrder[i]] != ((byte) 0)) {
				end = i + 1;
			}
		}
		// Header: final-block bit, block type 2 for dynamic codes, then the symbol counts and
		// code-length count, each stored minus its minimum.
		out.writeBits(flag ? 1:0, 1);
		out.writeBits(2, 2);
		out.writeBits(literalTree.usedCount() - 257, 5);
		out.writeBits(distanceTree.usedCount() - 1, 5);
		out.writeBits(end - 4, 4);
		for (int i = 0; i < end; i += 1) {
			out.writeBits(
					bitLengthTree.lengths[codeLengthOrder[i]], 3);
		}
		literalTree.writeTree(out, bitLengthTree);
		distanceTree.writeTree(out, bitLengthTree);
		literalTree.output = out;
		distanceTree.output = out;
		for (int i = 0; i < bufferPos; i += 1) {
			short dist = bufferDistances[i];
			if (dist == 0) {
				literalTree.writeCode(bufferBytes[i] & 255);
			} else {
				int literal = bufferBytes[i] & 255;
				int distance = dist & 65535;
				int b = lengthCode(literal);
				int distCode = floorLog2(distance);
				literalTree.writeCode(b);
				if (b >= 261 && b <= 284) {
					// Codes 265 to 268 take one extra bit and 269 to 272 take two, rising by one
					// per four codes; 261 to 264 take none.
					int extraBits = ((b - 261) / 4);
					out.writeBits(literal & ((1 << extraBits) - 1), extraBits);
				}
				distanceTree.writeCode(distCode);
				if (distCode >= 4) {
					// Example: dist 5 has code 4, so one extra bit holds (5-1)&1 = 0.
					int distExtra = (distCode - 2) / 2;
					out.writeBits((distance - 1) & ((1 << distExtra) - 1), 
							distExtra);
				}
			}
		}
		literalTree.writeCode(256);
	}

	public boolean addMatch(int length, int dist) {
		// Distance 0 marks a literal, so dist must be at least 1; 32768 wraps in the short cast
		// but is read back through & 65535.
		bufferBytes[bufferPos] = (byte) (length - 3);
		bufferDistances[bufferPos] = (short) dist;
		bufferPos += 1;
		literalTree.frequencies[lengthCode(length - 3)]++;
		distanceTree.frequencies[floorLog2(dist)]++;
		return bufferPos == 16384;
	}
	
	
}
