/*
 * Reads bit fields from data between readPos and limit, least significant bits first. peekBits
 * refills bitBuffer, usually two bytes at a time, and returns -1 when too little input is left.
 * readBits and consumeBits peek and then call skipBits. readBytes first hands back buffered bits a
 * whole byte at a time, then copies straight from data.
 */
package app.text;

public class BitInputBuffer {
   public byte[] data;
   public int readPos = 0;
   public int limit = 0;
   public int bitBuffer = 0;
   public int bitCount = 0;

   public int readBits(int numBits) {
      int result = this.peekBits(numBits);
      if (result != -1) {
         this.skipBits(numBits);
      }

      return result;
   }

   public void alignToByte() {
      // Drops the bits of a partial byte: bitCount 13 shifts out 5 bits and leaves 8.
      this.bitBuffer >>= this.bitCount & 7;
      this.bitCount &= '\ufff8';
   }

   public int peekBits(int numBits) {
      if (this.bitCount < numBits) {
         if (this.readPos == this.limit) {
            return -1;
         }

         // With one byte left, it is loaded only if it gives enough bits; otherwise nothing is
         // consumed and -1 is returned.
         if (this.readPos == this.limit - 1) {
            int total = this.bitCount + 8;
            if (total < numBits) {
               return -1;
            } else {
               this.bitBuffer |= (this.data[this.readPos++] & 255) << this.bitCount;
               this.bitCount = total;
               return (1 << numBits) - 1 & this.bitBuffer;
            }
         } else {
            // New bytes sit above the bits already held; e.g. bitCount 3 becomes 19.
            this.bitBuffer |= ((this.data[this.readPos++] & 255) | (this.data[this.readPos++] & 255) << 8) << this.bitCount;
            this.bitCount += 16;
         }
      }

      return (1 << numBits) - 1 & this.bitBuffer;
   }

   public int consumeBits(int numBits) {
      int result = this.peekBits(numBits);
      if (result != -1) {
         this.skipBits(numBits);
      }

      return result;
   }

   public int remainingBytes() {
      return this.limit - this.readPos + (this.bitCount >> 3);
   }

   public int readBytes(byte[] dest, int offset, int length) {
      int bytesRead;
      for(bytesRead = 0; this.bitCount > 0 && length > 0; ++bytesRead) {
         dest[offset++] = (byte)this.bitBuffer;
         this.bitBuffer >>= 8;
         this.bitCount -= 8;
         --length;
      }

      if (length == 0) {
         return bytesRead;
      } else {
         if (length > this.limit - this.readPos) {
            length = this.limit - this.readPos;
         }

         System.arraycopy(this.data, this.readPos, dest, offset, length);
         this.readPos += length;
         // If an odd number of bytes remain unread, one moves into bitBuffer as 8 bits: limit 10
         // and readPos 7 load byte 7 and leave readPos at 8, and that byte is not counted in the
         // return value.
         if ((this.readPos - this.limit & 1) != 0) {
            this.bitBuffer = this.data[this.readPos++] & 255;
            this.bitCount = 8;
         }

         bytesRead += length;
         return bytesRead;
      }
   }

   public void skipBits(int numBits) {
      this.bitBuffer >>= numBits;
      this.bitCount -= numBits;
   }

   public boolean isAtEnd() {
      return this.readPos == this.limit;
   }
}
