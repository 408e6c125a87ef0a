/*
 * Reads a single file or a numbered series of files: a run of '?' in the name is replaced by a
 * zero-padded counter, and when the current file runs dry the next number is opened. openFile does
 * the substitution, existence check and opening, and available and read call it again while
 * rolling. When a later file cannot be opened the series ends with a null stream, so reads then
 * return -1.
 */
package app.text;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RollingFileInputStream extends InputStream {
    public InputStream stream;
    public String path;
    /**
     * rolling is set once a '?' run is found and cleared when a later file fails to open;
     * fileIndex is the next number to substitute.
     */
    public boolean rolling = false;
    public int fileIndex = 0;

    public RollingFileInputStream(String filename) {
        path = filename;
        openFile(path);
    }

    @Override
    public int available() throws IOException {
        // An exhausted file is swapped for the next one before counting, so 0 means the next file
        // is empty or the series has ended.
        if (rolling && stream.available() == 0)
            openFile(path);
        return stream == null ? 0 : stream.available();
    }

    @Override
    public void close() throws IOException {
        if (stream != null)
            stream.close();
    }

    @Override
    public void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read() throws IOException {
        // available may already have opened the next file; this extra openFile runs only when that
        // file is empty as well.
        if (rolling && available() == 0)
            openFile(path);
        return stream == null ? -1 : stream.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (buffer == null)
            throw new NullPointerException();

        if (byteOffset < 0 || byteOffset > buffer.length
                || byteCount < 0 || byteOffset + byteCount > buffer.length
                || byteOffset + byteCount < 0)
            throw new IndexOutOfBoundsException();

        if (byteCount == 0)
            return 0;

        // Bytes come one at a time through read(), so a single call can cross from one file into
        // the next.
        int c = read();
        if (c == -1)
            return -1;

        buffer[byteOffset] = (byte) c;

        int i = 1;
        try {
            for (; i < byteCount; i++) {
                c = read();
                if (c == -1)
                    break;
                buffer[byteOffset + i] = (byte) c;
            }
        } catch (IOException ee) {
        }
        return i;
    }

    @Override
    public void reset() throws IOException {
        stream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return stream.skip(byteCount);
    }

    public final void openFile(String fn) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException e) {
            throw new CryptoException(304, MessageDecoder.decode(1448, 20, 99) + fn + "\".");
        }
        // Rolling needs a '?' after the first character, since indexOf must be above 0, and only
        // the first run is replaced: "log??.bin" with fileIndex 3 becomes "log03.bin", while 123
        // for "??" is used unpadded.
        if (fn.indexOf("?") > 0) {
            rolling = true;
            int Start = fn.indexOf("?");
            int End = Start;
            int Len = 0;
            while (End < fn.length() && fn.charAt(End) == '?') {
                Len++;
                End++;
            }
            String Str = fileIndex + "";
            while (Len > Str.length())
                Str = "0" + Str;
            fn = fn.substring(0, Start) + Str + fn.substring(Start + Len);
            fileIndex++;
        }
        boolean exists = new File(fn).exists();
        // The missing-file error is raised only for the first file of the series, where fileIndex
        // is 1 after the increment when rolling and 0 otherwise; later missing files reach the
        // open failure below.
        if (fileIndex == (rolling ? 1 : 0) && !exists)
            throw new CryptoException(4, MessageDecoder.decode(1468, 6, 110) + fn + MessageDecoder.decode(1474, 17, 77));
        try {
            stream = new BufferedInputStream(new FileInputStream(fn));
        } catch (IOException e) {
            // A failure on a later file ends the series and steps fileIndex back to the number
            // that failed.
            if (fileIndex > 0) {
                stream = null;
                rolling = false;
                fileIndex--;
            } else
                throw new CryptoException(4, MessageDecoder.decode(1491, 18, 9) + fn + MessageDecoder.decode(1509, 14, 24));
        }
    }
}
