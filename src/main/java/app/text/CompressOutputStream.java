/*
 * Compresses bytes written to it through a DeflaterOutput encoder, which writes through a
 * BufferedStreamWriter wrapped around the given stream. The first write, or a close with nothing
 * written, calls the empty beginStream hook. close drains the encoder, calls the endStream hook
 * and may close the wrapped stream. flush pushes out all buffered compressed data without ending
 * the stream, and any write after close throws.
 */
package app.text;

import java.io.IOException;
import java.io.OutputStream;

public class CompressOutputStream extends OutputStream
{
    /**
     * Set by the first write once beginStream has run; close checks it but does not set it.
     */
    public boolean started = false;
    public BufferedStreamWriter outStream = null;
    public DeflaterOutput encoder = null;
    /**
     * Once true, write and flush throw IOException and a further close returns at once.
     */
    public boolean closed = false;

    public CompressOutputStream()
    {
    }

    public CompressOutputStream(OutputStream out)
    {
        this.closed = true;
        this.outStream = new BufferedStreamWriter(out);
        this.encoder = new DeflaterOutput(this.outStream);
        this.started = false;
        this.closed = false;
    }

    @Override
    public void close()
        throws IOException
    {
        if (this.closed)
            return;
        if (!this.started)
            beginStream();
        DeflaterOutput encoder = this.encoder;
        // Block count 1 starts the final drain; the loop below ends only once deflateChunk has
        // moved it to 2 and no data is left in the source.
        encoder.state.blockCount = 1;
        // keep deflating until the final data has been fully drained
        while (true)
        {
            BaseStream state = encoder.state;
            if (state.blockCount == 2 && state.source.isEmpty())
                break;
            encoder.deflateChunk();
        }
        encoder.output.flush();
        endStream();
        this.outStream.flush();
        BufferedStreamWriter outStream = this.outStream;
        outStream.write(null, 0, 0);
        OutputStream target = outStream.out;
        // The wrapped stream is closed only when the writer's pending flag is set.
        if (target != null && outStream.pending)
            target.close();
        this.closed = true;
    }

    @Override
    public void flush()
        throws IOException
    {
        if (this.closed)
            throw new IOException(StringDecoder.decode(59, 33, 45));
        DeflaterOutput encoder = this.encoder;
        // Block count 3 asks for a flush. A deflateChunk that produces nothing while the block is
        // still unfinished means no progress, so it throws rather than loop forever.
        encoder.state.blockCount = 3;
        while (!encoder.state.isBlockDone())
        {
            if (encoder.deflateChunk() <= 0 && !encoder.state.isBlockDone())
                throw new CryptoException(199, StringDecoder.decodeMessage(24, 28, 16));
        }
        BaseStream state = encoder.state;
        byte[] buffer = encoder.buffer;
        int length = buffer.length;
        InputSource bitWriter = state.source;
        // complete a partial byte with an empty stored block
        if (bitWriter.pendingBits > 0)
        {
            bitWriter.writeBits(0, 3);
            state.source.alignToByte();
            // The two 16-bit fields are a zero length and its ones' complement, 0 and 65535.
            state.source.writeBits(0, 16);
            state.source.writeBits(65535, 16);
        }
        int count = state.source.read(buffer, 0, length);
        if (count > 0)
            encoder.output.write(encoder.buffer, 0, count);
        encoder.output.flush();
        this.outStream.flush();
    }

    @Override
    public void write(int value)
        throws IOException
    {
        byte[] oneByte = new byte[1];
        oneByte[0] = (byte)value;
        write(oneByte, 0, 1);
    }

    @Override
    public void write(byte[] data)
        throws IOException
    {
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int length)
        throws IOException
    {
        if (!this.closed)
        {
            if ((offset < 0) || (offset + length > data.length))
                throw new ArrayIndexOutOfBoundsException(StringDecoder.decode(33, 26, 33));
            if (!this.started)
            {
                beginStream();
                this.started = true;
            }
            this.encoder.write(data, offset, length);
        }
        else
        {
            throw new IOException(StringDecoder.decode(0, 33, 14));
        }
    }

    public void beginStream()
        throws IOException
    {
    }

    public void endStream()
        throws IOException
    {
    }

    public void writeInt(int value)
        throws IOException
    {
        // The low half goes first: for 0x00010002 the first call gets the full value and the
        // second gets 0x0001.
        this.encoder.writeShort(value);
        this.encoder.writeShort(value >> 16);
    }
}
