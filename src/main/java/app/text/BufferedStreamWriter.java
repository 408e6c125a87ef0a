/*
 * Collects single bytes in a 1000-byte buffer and hands them to an OutputStream in blocks. Bulk
 * writes and flush drain the buffer first, so byte order is kept. With a null stream, data is
 * discarded while the buffer still fills and empties.
 */
package app.text;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class BufferedStreamWriter
{
    public OutputStream out;
    public byte[] buffer = new byte[1000];
    public boolean pending = false;

    public int count = 0;

    public BufferedStreamWriter(OutputStream out)
    {
        // two vectors are allocated here but never kept
        new Vector();
        new Vector();
        this.out = out;
    }

    public void writeByte(int x) throws IOException
    {
        // The buffer is emptied only when a new byte arrives and it is already full, so after
        // exactly 1000 calls all bytes are still held until the next call or a flush.
        if (count == buffer.length)
        {
            if (out != null)
            {
                out.write(buffer, 0, buffer.length);
            }

            count = 0;
        }
        buffer[count++] = (byte) x;
    }

    /**
     * The count parameter shadows the field, so the buffered length is read through this.count.
     */
    public void write(byte[] x, int start, int count) throws IOException
    {
        if (this.count != 0) // drain the buffered bytes first
        {
            if (out != null)
            {
                out.write(buffer, 0, this.count);
            }
            this.count = 0;
        }

        if (count != 0)
        {
            if (out != null)
            {
                out.write(x, start, count);
            }
        }
    }

    public void flush() throws IOException
    {
        write(null, 0, 0); // writes out the buffered bytes
        if (out != null)
        {
            out.flush();
        }
    }
}
