/*
 * Inflates gzip- or zlib-framed input, and can also gzip-compress data into an in-memory stream.
 * initMode must run before decodeInput: it allocates the buffers, picks Decompressor or Inflater2
 * according to primary, and decides which headers to expect. decodeInput keeps partial headers
 * buffered across calls and returns false until a header is complete. After that, each call leaves
 * only its own output in outputBuffer.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class ZlibStreamCodec {
   /**
    * Decides which inflater initMode creates: Decompressor when true, Inflater2 when false.
    */
   public boolean primary = true;
   public Inflater2 zlibInflater = null;
   public Decompressor gzipInflater = null;
   /**
    * Collects gzip header bytes until the header is complete; null once the header is stripped or
    * when none is expected.
    */
   public ByteBuffer gzipHeaderBuffer = null;
   public ByteBuffer outputBuffer = null;
   public byte[] transferBuffer = null;
   public String mode = null;
   public InputStream resultStream = null;
   public boolean streaming = false;
   public ByteBuffer zlibHeaderBuffer = null;

   public void setPrimary(boolean on) {
      this.primary = on;
   }

   public boolean getPrimary() {
      return this.primary;
   }

   public void reset() {
      // transferBuffer and an emptied outputBuffer stay allocated for the next initMode, and
      // primary and streaming keep their values.
      this.zlibInflater = null;
      this.gzipInflater = null;
      this.gzipHeaderBuffer = null;
      if (this.outputBuffer != null) {
         this.outputBuffer.reset();
      }

      this.mode = null;
      this.resultStream = null;
      this.zlibHeaderBuffer = null;
   }

   public InputStream gzipCompress(byte[] headBytes, InputStream tailStream) throws IOException {
      this.resultStream = null;
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      // Compresses fully in memory: headBytes first, then tailStream in 4096-byte chunks until
      // read returns zero or less.
      GZIPOutputStream gzipOut = new GZIPOutputStream(byteOut);
      if (headBytes != null && headBytes.length > 0) {
         gzipOut.write(headBytes, 0, headBytes.length);
      }

      if (tailStream != null) {
         byte[] chunk = new byte[4096];

         int bytesRead;
         while((bytesRead = tailStream.read(chunk, 0, chunk.length)) > 0) {
            gzipOut.write(chunk, 0, bytesRead);
         }
      }

      // finish writes the gzip trailer before the bytes are taken.
      gzipOut.finish();
      gzipOut.close();
      this.resultStream = new ByteArrayInputStream(byteOut.toByteArray());
      return this.resultStream;
   }

   public void initMode(String modeName) {
      // Any other mode name leaves all state unchanged.
      if (modeName.equals(StringTable.joinIntValues(10499, 4, 24)) || modeName.equals(StringTable.joinIntValues(10503, 7, 51))) {
         // Each header buffer exists only when modeName equals its own table entry.
         this.gzipHeaderBuffer = modeName.equals(StringTable.joinIntValues(10510, 4, 113)) ? new ByteBuffer() : null;
         this.zlibHeaderBuffer = modeName.equals(StringTable.joinIntValues(10514, 7, 126)) ? new ByteBuffer() : null;
         if (this.transferBuffer == null) {
            this.transferBuffer = new byte[65536];
         }

         if (this.outputBuffer == null) {
            this.outputBuffer = new ByteBuffer(65536);
         } else {
            this.outputBuffer.reset();
         }

         if (this.primary) {
            this.gzipInflater = new Decompressor();
         } else {
            this.zlibInflater = new Inflater2();
         }

         this.mode = modeName;
      }

   }

   public void setStreaming(boolean val) {
      this.streaming = val;
   }

   public boolean getStreaming() {
      return this.streaming;
   }

   public boolean decodeInput(byte[] data, int offset, int length) {
      byte[] bodyData;
      int bodyOffset;
      int bodyLength;
      byte[] result;
      int headerOffset;
      int extraStart;
      int headerLength;
      int fieldOffset;
      int xlenHigh;
      if (this.gzipHeaderBuffer != null) {
         // Collect input until the whole gzip header is present, then strip it
         this.gzipHeaderBuffer.write(data, offset, length);
         result = this.gzipHeaderBuffer.toByteArray();
         // While too few bytes have arrived, they stay buffered and the next call appends to them.
         if (3 > result.length) {
            return false;
         }

         // The first three bytes must be the gzip ID bytes and the deflate method.
         if (result[0] != 31 || result[1] != -117 || result[2] != 8) {
            throw new CryptoException(102, StringTable.joinIntValues(10521, 27, 111));
         }

         extraStart = 10;
         if (10 > result.length) {
            return false;
         }

         headerOffset = result[3] & 255;
         // The flag byte is at offset 3; a set reserved top bit is rejected.
         if ((headerOffset & 224) != 0) {
            throw new CryptoException(102, StringTable.joinIntValues(10548, 27, 57));
         }

         // FEXTRA: a little-endian length at offsets 10 and 11 gives the bytes to skip; e.g. 5 and
         // 1 give 5 + 256 = 261.
         if ((headerOffset & 4) != 0) {
            headerLength = 12;
            if (12 > result.length) {
               return false;
            }

            xlenHigh = result[10] & 255;
            fieldOffset = result[11] & 255;

            fieldOffset = xlenHigh + (fieldOffset << 8);
            extraStart = headerLength;
            if (extraStart + fieldOffset > result.length) {
               return false;
            }

            for(headerLength = 0; headerLength < fieldOffset; ++headerLength) {
               ++extraStart;
            }
         }

         // FNAME and then FCOMMENT are zero-terminated and skipped; without the terminator, the
         // method waits for more input.
         if ((headerOffset & 8) != 0) {
            while(extraStart < result.length) {
               headerLength = result[extraStart++];
               if (headerLength == 0) {
                  break;
               }
            }

            if (extraStart >= result.length) {
               return false;
            }
         }

         if ((headerOffset & 16) != 0) {
            while(extraStart < result.length) {
               headerLength = result[extraStart++];
               if (headerLength == 0) {
                  break;
               }
            }

            if (extraStart >= result.length) {
               return false;
            }
         }

         // FHCRC: skips the two-byte header checksum.
         if ((headerOffset & 2) != 0) {
            if (extraStart + 2 > result.length) {
               return false;
            }

            ++extraStart;
            ++extraStart;
         }

         // The rest is the deflate body. Clearing both buffers means later calls skip header
         // handling, and no zlib header is looked for after a gzip one.
         bodyData = ByteUtil.subArray(result, extraStart, result.length - extraStart);
         bodyOffset = 0;
         bodyLength = bodyData.length;
         this.gzipHeaderBuffer = null;
         this.zlibHeaderBuffer = null;
      } else {
         bodyData = data;
         bodyOffset = offset;
         bodyLength = length;
      }

      if (this.zlibHeaderBuffer != null) {
         this.zlibHeaderBuffer.write(bodyData, bodyOffset, bodyLength);
         if (this.zlibHeaderBuffer.length < 2) {
            return false;
         }

         extraStart = this.zlibHeaderBuffer.byteAt(0) & 255;
         headerOffset = this.zlibHeaderBuffer.byteAt(1) & 255;
         // 0x78 followed by a common flag byte is treated as a zlib header and dropped; otherwise
         // the buffered bytes go to the inflater unchanged.
         if (extraStart == 120 && (headerOffset == 1 || headerOffset == 94 || headerOffset == 156 || headerOffset == 218)) {
            bodyData = this.zlibHeaderBuffer.copyRange(2, this.zlibHeaderBuffer.length);
         } else {
            bodyData = this.zlibHeaderBuffer.toByteArray();
         }

         bodyOffset = 0;
         bodyLength = bodyData.length;
         this.zlibHeaderBuffer = null;
      }

      // Earlier output is discarded, so callers must read outputBuffer before the next call.
      this.outputBuffer.reset();
      if (this.primary) {
         this.gzipInflater.inflater.setInput(bodyData, bodyOffset, bodyLength);

         // Inflates in transferBuffer-sized pieces while the stream is unfinished, the last result
         // is nonzero and input remains.
         do {
            extraStart = this.gzipInflater.inflate(this.transferBuffer, 0, this.transferBuffer.length);
            this.outputBuffer.write(this.transferBuffer, 0, extraStart);
         } while(!this.gzipInflater.inflater.finished() && this.gzipInflater.result != 0 && this.gzipInflater.inflater.getRemaining() > 0);
      } else {
         this.zlibInflater.setInput(bodyData, bodyOffset, bodyLength);

         while(true) {
            extraStart = this.zlibInflater.inflate(this.transferBuffer, 0, this.transferBuffer.length);
            // The stop test is taken before the write, so the last piece is still copied.
            boolean done = this.zlibInflater.outputWindow.count <= 0;
            this.outputBuffer.write(this.transferBuffer, 0, extraStart);
            if (done) {
               break;
            }
         }
      }

      // false only ever means a header is still incomplete.
      return true;
   }
}
