/*
 * Builds length-limited canonical Huffman codes from per-symbol frequencies and writes symbols out
 * as bit codes. A caller fills frequencies and calls buildLengths. That method builds a tree
 * through MinHeap, writes the code lengths into lengths, caps them at maxLength and assigns codes.
 * writeCode is then called for each symbol once output is set. The three per-symbol arrays are
 * indexed by symbol number and share the size given to the constructor.
 */
package app.text;

public class HuffmanDecoder {
	public short[] frequencies;
	public short[] codes;
	public byte[] lengths;
	public static byte[] REVERSE_NIBBLE;
	public InputSource output;
	public byte maxLength;

	static {
		// Maps each 4-bit value to its bit-reversed form, e.g. 1 (0001) to 8 (1000) and 4 (0100)
		// to 2 (0010); entries 4 to 15 are built from entries 0 to 3 by adding the reversal of the
		// top two bits.
		REVERSE_NIBBLE = new byte[16];

		REVERSE_NIBBLE[0] = 0;
		REVERSE_NIBBLE[1] = 8;
		REVERSE_NIBBLE[2] = 4;
		REVERSE_NIBBLE[3] = 12;

		for (int i = 0; i < 4; i++) {
			REVERSE_NIBBLE[i + 4] = (byte) (REVERSE_NIBBLE[i] + 2 & 0xF);
			REVERSE_NIBBLE[i + 8] = (byte) (REVERSE_NIBBLE[i] + 1 & 0xF);
			REVERSE_NIBBLE[i + 12] = (byte) (REVERSE_NIBBLE[i] + 3 & 0xF);
		}
	}

	public HuffmanDecoder(int symbolCount, int maxCodeLength) {
		output = null;
		maxLength = (byte) maxCodeLength;
		frequencies = new short[symbolCount];
		codes = new short[symbolCount];
		lengths = new byte[symbolCount];

		for (int i = 0; i < symbolCount; i++) {
			frequencies[i] = 0;
			codes[i] = 0;
			lengths[i] = 0;
		}
	}

	/**
	 * Reverses all 16 bits by reversing each nibble and swapping the nibble order, so 1 becomes
	 * 0x8000; n must fit in 16 bits because its top nibble indexes the table unmasked.
	 */
	public static short reverseBits(int n) {
		int r = REVERSE_NIBBLE[n & 0xF] << 12;
		r |= REVERSE_NIBBLE[n >> 4 & 0xF] << 8;
		r |= REVERSE_NIBBLE[n >> 8 & 0xF] << 4;
		r |= REVERSE_NIBBLE[n >> 12] & 0xF;

		return (short) r;
	}

	/**
	 * Repeatedly pops the two lightest nodes, joins them, and sifts the joined node up the heap
	 * array until one node remains, which is returned as the root.
	 */
	public final HuffmanNode buildTree(short[] dist) {
		MinHeap heap = new MinHeap(dist, dist.length);

		while (true) {
			int p = 0;

			if (heap.size <= 1)
				break;

			HuffmanNode ln = heap.pop();
			HuffmanNode rn = heap.pop();
			HuffmanNode root = new HuffmanNode(ln, rn);

			if (heap.size == heap.items.length)
				throw new CryptoException(199, MessageTable.formatInts17(54, 14, 24));

			// Sift the merged node up into its heap position
			int i;
			for (i = ++heap.size - 1; i > 0; i = p) {
				p = (i - 1) / 2;
				HuffmanNode n = heap.items[p];
				// Equal weights stop the climb, so a merged node stays below an existing node of
				// the same weight.
				if (n.weight > root.weight)
					heap.items[i] = n;
				else
					break;

			}

			heap.items[i] = root;
		}

		return heap.pop();
	}

	/**
	 * Returns one past the last symbol with a non-zero length, e.g. lengths {2,0,3,0} give 3; if
	 * every length is zero it still returns 1.
	 */
	public int usedCount() {
		int usedCount = lengths.length - 1;

		while (lengths[usedCount] == 0 && usedCount > 0)
			usedCount--;

		usedCount++;
		return usedCount;
	}

	public void buildLengths() {
		try {
			HuffmanNode root = buildTree(frequencies);

			root.fillLengths(lengths, 0);

			short[] bb = limitLengths(lengths);
			assignCodes(lengths, bb);
		} catch (CryptoException ex) {
			// Only code 132 is handled here: the first symbol with a non-zero frequency, or symbol
			// 0 if there is none, gets length 1, and codes is not touched on this path.
			if (ex.code != 132)
				throw ex;

			// Fall back to a single one-bit code for the first used symbol
			int index = 0;

			while (index < frequencies.length && frequencies[index] == 0)
				index++;

			if (index == frequencies.length)
				lengths[0] = 1;
			else
				lengths[index] = 1;

			return;
		}
	}

	public void writeCode(int sym) {
		output.writeBits(codes[sym], lengths[sym]);
	}

	/**
	 * Assigns canonical codes left-aligned in 16 bits: next_code holds the first code of each
	 * length, and symbols take codes in symbol order. For example, one code of length 1 and two of
	 * length 2 give 0x0000, 0x8000 and 0xC000 before reversal.
	 */
	public final void assignCodes(byte[] dist, short[] bb) {
		int code = 0;
		bb[0] = 0;

		int[] next_code = new int[maxLength + 1];

		for (int bits = 1; bits <= maxLength; bits++) {
			next_code[bits] = code;
			code += bb[bits] << 16 - bits;
		}

		// The sum reaches exactly 65536 only when the lengths fill the whole code space; any other
		// sum fails with code 199.
		if (code != 65536)
			throw new CryptoException(199, MessageTable.formatInts17(108, 19, 16));

		for (int n = 0; n < dist.length; n++) {
			int bits = dist[n];
			if (bits != 0) {
				codes[n] = reverseBits(next_code[bits]);
				next_code[bits] += 1 << 16 - bits;
			}
		}
	}

	/**
	 * Counts symbols per length in nb, which it returns. Lengths above maxLength are clipped to
	 * maxLength and tallied by their original length in num_codes, which has room for originals up
	 * to maxLength+99.
	 */
	public final short[] limitLengths(byte[] hcodes) {
		byte[] num_codes = new byte[maxLength + 100];

		for (int i = 0; i < maxLength + 100; i++)
			num_codes[i] = 0;

		short[] nb = new short[maxLength + 1];

		for (int i = 0; i <= maxLength; i++) {
			nb[i] = 0;
		}

		boolean littleBits = false;
		for (int i = 0; i < hcodes.length; i++) {
			if (hcodes[i] > maxLength) {
				num_codes[hcodes[i]]++;
				hcodes[i] = maxLength;
				littleBits = true;
			}

			nb[hcodes[i]]++;
		}

		if (littleBits) {
			// Example: with maxLength 2 and original lengths 1, 2, 3 and 3, clipping leaves
			// nb[1]=1, nb[2]=3 and num_codes[3]=2, so total becomes 2. The loop below moves the
			// length-1 code to length 2, subtracts 2, and leaves four codes of length 2.
			int over = 0;
			int total = 0;

			// Sum the excess of the clipped codes from the longest length down
			for (int i = maxLength + 100 - 1; i >= maxLength + 1; i--) {
				if (over % 2 != 0) {
					throw new CryptoException(199, MessageTable.formatInts17(92, 16, 89));
				}

				over /= 2;
				total += num_codes[i] + over;
				over += num_codes[i];
			}

			// Move codes to longer lengths until the excess is paid off
			int bits = maxLength;
			while (true) {
				bits--;
				if (nb[bits] == 0)
					continue;

				while (true) {
					nb[bits]--;
					nb[bits + 1]++;
					total -= 1 << maxLength - bits;

					if (total <= 0 || bits + 1 >= maxLength)
						break;

					bits++;
				}

				if (total <= 0)
					break;

				bits++;
			}

			// A negative total means too much was moved, so half of it is shifted back from length
			// maxLength to maxLength-1.
			if (total < 0) {
				nb[maxLength] += total / 2;
				nb[maxLength - 1] -= total / 2;
			}

			// Lengths are reassigned by frequency rank: the heap yields the lightest symbols
			// first, and these take the longest lengths, filling the counts from nb[maxLength]
			// down to nb[1].
			try {
				MinHeap heap = new MinHeap(frequencies, frequencies.length);

				for (int bb = maxLength; bb >= 1; bb--) {
					for (int offset = 0; offset < nb[bb]; offset++) {
						HuffmanNode n = heap.pop();
						hcodes[n.symbol] = (byte) bb;
					}
				}
			} catch (CryptoException ex) {
				// Code 132 from the heap is reported as 199 here, so buildLengths does not treat
				// it as the single-symbol case.
				if (ex.code == 132)
					throw new CryptoException(199, MessageTable.formatInts17(68, 24, 81));
				throw ex;
			}
		}

		return nb;
	}
}
