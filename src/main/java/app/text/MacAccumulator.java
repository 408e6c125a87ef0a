package app.text;

public class MacAccumulator
{
	/** Inner state of poly1305 */
	public int s[] = new int[4]; // s values

	/** Inner state of poly1305 */
	public int r[] = new int[4]; // r values

	/** Inner state of poly1305 */
	public int h[] = new int[5]; // accumulator values

	/** Number of bytes held in the internal buffer */
	public int bufferUsed = 0;

	/** Internal buffer */
	public byte buffer[] = new byte[16];

	/** MAC result */
	public byte[] mac = new byte[0];

	/** Creates new poly1305. */
	public MacAccumulator()
	{
		reset();
	}

	/** Resets poly1305 to its default state. */
	public void reset()
	{
		bufferUsed = 0;
		for (int i = 0; i < 16; i++)
			buffer[i] = 0;

		for (int i = 0; i < 4; i++)
			s[i] = r[i] = 0;
		for (int i = 0; i < 5; i++)
			h[i] = 0;

		mac = new byte[0];
	}

	/**
	 * Updates poly1305 with input data.
	 * @param input input data to process. Must not be null.
	 * @param off offset in the input array
	 * @param len length of the subarray to process
	 */
	public void update(byte input[], int off, int len)
	{
		if (input == null)
			throw new CryptoArgumentException(Decoder.xorDecode(" $2&", 0, 4, 64));

		if (len == 0)
			return;

		if (bufferUsed > 0)
		{
			// there is some data in the buffer
			int gap = 16 - bufferUsed;
			if (len < gap)
			{
				// still not enough -> add and wait for more
				System.arraycopy(input, off, buffer, bufferUsed, len);
				bufferUsed += len;
				return;
			}

			// there is enough data for a complete block
			// fill the buffer, process it and continue.
			System.arraycopy(input, off, buffer, bufferUsed, gap);
			processBlocks(buffer, 16, 0, 1, this);
			off += gap;
			len -= gap;
		}

		// only process a number of blocks as long
		// as complete blocks are available
		bufferUsed = len % 16;
		len -= bufferUsed;
		if (len >= 16)
		{
			// complete blocks are waiting
			processBlocks(input, len, off, 1, this);
			off += len;
		}

		// if remains smth in input buffer add to the internal buffer
		if (bufferUsed > 0)
			System.arraycopy(input, off, buffer, 0, bufferUsed);
	}

	/**
	 * Updates internal state of poly by processing blocks of data.
	 * @param input source bloc of data
	 * @param length total length of input
	 * @param offset offset to start processing from
	 * @param finalBlockByte value added to the top accumulator word for each block
	 * @param state internal state of the poly to update
	 */
	public final void processBlocks(byte input[], int length, int offset, int finalBlockByte, MacAccumulator state)
	{
		// unpack variables to working registers
		final int r_4 = state.r[1] + (state.r[1] >>> 2);
		final int r_5 = state.r[2] + (state.r[2] >>> 2);
		final int r_6 = state.r[3] + (state.r[3] >>> 2);

		int b, h0, h1, h2, h3, h4, hr;
		long p, d0, d1, d2, d3;

		while (length >= 16)
		{
			// add the next little-endian block to the accumulator
			b = (input[offset++] & 0xff);
			b |= ((input[offset++] << 8) & 0xff00);
			b |= ((input[offset++] << 16) & 0xff0000);
			b |= ((input[offset++] << 24) & 0xff000000);
			p = (state.h[0] & 0xffffffffL) + (b & 0xffffffffL);
			h0 = (int) p;
			state.h[0] = h0;

			b = input[offset++] & 0xff;
			b |= ((input[offset++] << 8) & 0xff00);
			b |= ((input[offset++] << 16) & 0xff0000);
			b |= ((input[offset++] << 24) & 0xff000000);
			p = (state.h[1] & 0xffffffffL) + (p >>> 32) + (b & 0xffffffffL);
			h1 = (int) p;
			state.h[1] = h1;

			b = input[offset++] & 0xff;
			b |= ((input[offset++] << 8) & 0xff00);
			b |= ((input[offset++] << 16) & 0xff0000);
			b |= ((input[offset++] << 24) & 0xff000000);
			p = (state.h[2] & 0xffffffffL) + (p >>> 32) + (b & 0xffffffffL);
			h2 = (int) p;
			state.h[2] = h2;

			b = input[offset++] & 0xff;
			b |= ((input[offset++] << 8) & 0xff00);
			b |= ((input[offset++] << 16) & 0xff0000);
			b |= ((input[offset++] << 24) & 0xff000000);
			p = (state.h[3] & 0xffffffffL) + (p >>> 32) + (b & 0xffffffffL);
			h3 = (int) p;
			state.h[3] = h3;

			h4 = (int) (p >>> 32) + finalBlockByte + state.h[4];
			state.h[4] = h4;

			// multiply the accumulator by r
			d3 = h4 * (long) r_6 + ((h3 & 0xffffffffL) * state.r[0] + ((h2 & 0xffffffffL) * state.r[1]
					+ ((h1 & 0xffffffffL) * state.r[2] + (h0 & 0xffffffffL) * state.r[3])));
			hr = h4 * state.r[0];
			state.h[4] = hr;

			d0 = (h3 & 0xffffffffL) * r_4 + ((h2 & 0xffffffffL) * r_5 + ((h1 & 0xffffffffL) * r_6 + (h0 & 0xffffffffL) * state.r[0]));
			state.h[0] = (int) d0;

			d1 = h4 * (long) r_4 + ((h3 & 0xffffffffL) * r_5 + ((h2 & 0xffffffffL) * r_6
					+ ((h1 & 0xffffffffL) * state.r[0] + (h0 & 0xffffffffL) * state.r[1]))) + (d0 >>> 32);
			state.h[1] = (int) d1;

			d2 = h4 * (long) r_5 + ((h3 & 0xffffffffL) * r_6 + ((h2 & 0xffffffffL) * state.r[0]
					+ ((h1 & 0xffffffffL) * state.r[1] + (h0 & 0xffffffffL) * state.r[2]))) + (d1 >>> 32);
			state.h[2] = (int) d2;

			d3 += (d2 >>> 32);
			state.h[3] = (int) d3;

			hr += (int) (d3 >>> 32);
			state.h[4] = hr;

			// partial reduction with branch-free carry propagation
			int c = (hr >>> 2) + (hr & ~3);
			state.h[4] = hr & 3;

			int t = (int) d0 + c;
			state.h[0] = t;
			int carry = (((t ^ c) | ((t - c) ^ c)) ^ t) >>> 31;

			t = (int) d1 + carry;
			state.h[1] = t;
			carry = (((carry ^ (t - carry)) | (t ^ carry)) ^ t) >>> 31;

			t = (int) d2 + carry;
			state.h[2] = t;
			carry = (((carry ^ (t - carry)) | (t ^ carry)) ^ t) >>> 31;

			t = (int) d3 + carry;
			state.h[3] = t;
			state.h[4] = (hr & 3) + ((t ^ ((carry ^ (t - carry)) | (t ^ carry))) >>> 31);

			length -= 16;
		}
	}

	/**
	 * Decodes word array of bytes into an integers.
	 * @param buf source buffer byte array
	 * @param off offset to start conversion from
	 * @param length length of the block to convert
	 * @param words output array of integers
	 */
	public final void decodeWords(byte buf[], int off, int length, int words[])
	{
		int count = 0;

		for (int i = off, n = off + length; i < n;)
		{
			words[count++] = (buf[i++] & 0xff) | ((buf[i++] & 0xff) << 8) | ((buf[i++] & 0xff) << 16) | ((buf[i++] & 0xff) << 24);
		}
	}

	/**
	 * Returns tag for the authenticated data.
	 * @return Mac result
	 */
	public byte[] getMac()
	{
		return mac;
	}
}
