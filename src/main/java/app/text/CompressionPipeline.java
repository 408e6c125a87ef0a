/*
 * Runs a codec over input bytes in one of two ways: writeArchive passes the input through
 * codec.encryptFinal into the output, and execute checks the input against an expected value held
 * in outputBuffer. Before each run, prepareHeader or prepareSection loads codec parameters, either
 * from a stored BufferState or, when that is empty, from key data read from the matching DnNode
 * source. openStreams then picks the input and output from caller streams, file paths or in-memory
 * bytes. Input is read in 256 KiB chunks, and closeStreams in a finally block closes only the
 * streams flagged for closing. Settings are read and written by name through handleArgument, and
 * progress and events go to an optional Notifier.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompressionPipeline extends Constants {
   /**
    * writeArchive takes the header section through prepareHeader, execute takes the secondary
    * section through prepareSection(false), and only prepareSection(true) uses the primary
    * section.
    */
   public BufferState headerSection;
   public BufferState primarySection;
   public BufferState secondarySection;
   /**
    * These are fallback key sources, used only when their section is empty: firstSource for the
    * header, secondSource for the secondary section and thirdSource for the primary section.
    */
   public DnNode thirdSource;
   public DnNode firstSource;
   public DnNode secondSource;
   public CipherWrapper codec;
   public Notifier progressListener;
   public InputStream inputStream;
   public OutputStream outputStream;
   /**
    * Starts at 1024 when the codec is built, then is replaced by the codec's block size each time
    * parameters are loaded.
    */
   public int bufferSize;
   public boolean writeHeader;
   public ByteAccumulator headerBytes;
   /**
    * Holds the expected value that execute compares against, as text when transformed is set and
    * as raw bytes otherwise.
    */
   public ByteAccumulator outputBuffer;
   public ByteAccumulator comment;
   public ByteAccumulator arguments;
   /**
    * Holds the digest that execute computes from the input; when no input is configured, a
    * non-empty digest from an earlier run is checked again.
    */
   public ByteAccumulator processedBuffer;
   public ByteAccumulator inputFilePath;
   public ByteAccumulator outputFilePath;
   public ByteAccumulator inputBytes;
   public ByteAccumulator outputBytes;
   /**
    * Set from available() in openStreams, or -1 when that call fails; reportProgress computes a
    * percentage only while it is positive.
    */
   public long totalSize;
   public long bytesDone;
   /**
    * These flags tell closeStreams which of the current streams it may close; openStreams sets
    * them.
    */
   public boolean closeOutput;
   public boolean closeInput;
   /**
    * When set, openStreams allows an existing output file to be overwritten.
    */
   public boolean ignoreEmpty;
   public boolean finalBlock;
   public int compressionLevel;
   public boolean finish;
   /**
    * Passed to Decoder.typeName to pick the type name that both execute and writeArchive use.
    */
   public int encoding;
   /**
    * When set, input and expected values are treated as text and decoded to bytes before use.
    */
   public boolean transformed;
   public boolean keepInput;
   public boolean keepOutput;

   /**
    * Only a listener that is a Notifier is kept; any other object leaves progress and event
    * reporting off. The codec is built with the initial buffer size of 1024, the other state is
    * reset, and the default argument text is appended last, so later addArgument calls add after
    * it.
    */
   public CompressionPipeline(Object listener, Object parent) {
      super(parent);
      this.headerSection = new BufferState();
      this.primarySection = new BufferState();
      this.secondarySection = new BufferState();
      this.headerBytes = new ByteAccumulator();
      this.outputBuffer = new ByteAccumulator();
      this.comment = new ByteAccumulator();
      this.arguments = new ByteAccumulator();
      this.processedBuffer = new ByteAccumulator();
      this.inputFilePath = new ByteAccumulator();
      this.outputFilePath = new ByteAccumulator();
      this.inputBytes = new ByteAccumulator();
      this.outputBytes = new ByteAccumulator();
      this.closeOutput = false;
      this.closeInput = false;
      this.firstSource = null;
      this.secondSource = null;
      this.thirdSource = null;
      this.progressListener = null;
      boolean isNotifier = listener instanceof Notifier;
      if (isNotifier) {
         this.progressListener = (Notifier)listener;
      }

      this.inputStream = null;
      this.outputStream = null;
      this.bufferSize = 1024;
      this.codec = new CipherWrapper(IntUtil.getEngineByName(ErrorStrings.joinTripleA(0, 3, 0)), this.bufferSize);
      this.compressionLevel = -1;
      this.finish = true;
      this.keepInput = true;
      this.keepOutput = true;
      this.codec.clearKeys();
      this.headerBytes.clear();
      this.headerSection.resetAll();
      this.primarySection.resetAll();
      this.secondarySection.resetAll();
      this.processedBuffer.clear();
      this.outputBuffer.clear();
      this.inputBytes.clear();
      this.outputBytes.clear();
      this.inputFilePath.clear();
      this.outputFilePath.clear();
      // Both close flags are false at this point, so this call closes nothing.
      this.closeStreams();
      this.encoding = 2;
      this.writeHeader = false;
      this.ignoreEmpty = false;
      this.transformed = false;
      this.finalBlock = false;
      this.totalSize = 0L;
      this.bytesDone = 0L;
      this.arguments.appendText(ErrorStrings.joinTripleA(3, 6, 77));
   }

   /**
    * Throws code 102 when the header section is empty and no firstSource is attached. A non-empty
    * section takes priority over the source, and afterwards bufferSize follows the codec's block
    * size.
    */
   public final void prepareHeader() {
      boolean hasSource;
      if (this.firstSource != null) {
         hasSource = true;
      } else {
         hasSource = false;
      }

      if (this.headerSection.isEmpty() && !hasSource) {
         throw new CryptoException(102, ErrorStrings.joinTripleA(403, 17, 119));
      } else {
         CipherParams params = new CipherParams();
         // an empty section is filled from the attached source instead
         if (hasSource && this.headerSection.isEmpty()) {
            params = this.openSource(this.firstSource, false);
         } else {
            this.headerSection.copyTo(params);
         }

         try {
            this.codec.setParams(params);
         } catch (CryptoException2 e) {
            throw new CryptoException(e);
         }

         this.bufferSize = this.codec.getBlockSize();
      }
   }

   /**
    * usePrimary selects the primary section with thirdSource as its fallback; otherwise the
    * secondary section is used with secondSource as its fallback. Example: with usePrimary false,
    * secondarySection empty and secondSource set, the params come from openSource(secondSource,
    * true). An empty section with no source throws code 102, with a different message for each
    * side.
    */
   public final void prepareSection(boolean usePrimary) {
      boolean hasSecondSource;
      if (this.secondSource != null) {
         hasSecondSource = true;
      } else {
         hasSecondSource = false;
      }

      boolean hasThirdSource;
      if (this.thirdSource != null) {
         hasThirdSource = true;
      } else {
         hasThirdSource = false;
      }

      if (usePrimary && this.primarySection.isEmpty() && !hasThirdSource) {
         throw new CryptoException(102, ErrorStrings.joinTripleA(420, 26, 22));
      } else if (!usePrimary && this.secondarySection.isEmpty() && !hasSecondSource) {
         throw new CryptoException(102, ErrorStrings.joinTripleA(446, 23, 7));
      } else {
         CipherParams params = new CipherParams();
         if (usePrimary) {
            if (hasThirdSource && this.primarySection.isEmpty()) {
               params = this.openSource(this.thirdSource, true);
            } else {
               this.primarySection.copyTo(params);
            }
         } else if (hasSecondSource && this.secondarySection.isEmpty()) {
            params = this.openSource(this.secondSource, true);
         } else {
            this.secondarySection.copyTo(params);
         }

         try {
            this.codec.setParams(params);
         } catch (CryptoException2 e) {
            throw new CryptoException(e);
         }

         this.bufferSize = this.codec.getBlockSize();
      }
   }

   /**
    * Resets the byte counters, then picks the input and the output in this order: caller stream,
    * file path, in-memory bytes. Callers run it just before a try block whose finally calls
    * closeStreams.
    */
   public final void openStreams() {
      this.bytesDone = 0L;
      this.totalSize = 0L;
      // Refuses with code 111 to overwrite an existing output file, unless a caller stream is set
      // or ignoreEmpty is on.
      if (this.outputStream == null && this.outputFilePath.size() > 0 && !this.ignoreEmpty && Decoder.fileExists(this.outputFilePath.asString())) {
         throw new CryptoException(111, ErrorStrings.joinTripleA(660, 49, 40));
      }

      this.closeOutput = false;
      this.closeInput = false;
      // streams opened here are closed again by closeStreams()
      if (this.inputStream == null) {
         this.closeInput = true;
         if (this.inputFilePath.size() > 0) {
            try {
               this.inputStream = new FileInputStream(this.inputFilePath.asString());
            } catch (FileNotFoundException e) {
               throw new CryptoException(305, StringBuilderFactory.appendError(e, new StringBuilder().append(ErrorStrings.joinTripleA(709, 31, 116))));
            }
         } else {
            this.inputStream = new ByteArrayInputStream(this.inputBytes.toBytes());
         }
      } else {
         // For a caller-supplied stream, keepInput decides whether closeStreams closes it.
         this.closeInput = this.keepInput;
      }

      try {
         // available() gives an estimate for files and the exact count for in-memory bytes; any
         // exception leaves the size unknown at -1.
         this.totalSize = this.inputStream.available();
      } catch (Exception e) {
         this.totalSize = -1L;
      }

      if (this.outputStream == null) {
         this.closeOutput = true;
         if (this.outputFilePath.size() > 0) {
            try {
               this.outputStream = new FileOutputStream(this.outputFilePath.asString());
            } catch (FileNotFoundException e) {
               throw new CryptoException(306, StringBuilderFactory.appendError(e, new StringBuilder().append(ErrorStrings.joinTripleA(740, 31, 121))));
            }
         } else {
            // closeStreams later hands this stream's contents to outputBytes.
            this.outputStream = new ByteArrayOutputStream();
         }
      } else {
         // For a caller-supplied output stream, keepOutput decides whether closeStreams closes it.
         this.closeOutput = this.keepOutput;
      }
   }

   /**
    * Appends rather than replaces, so arguments build up after the default text.
    */
   public void addArgument(String argument) {
      this.arguments.appendText(argument);
   }

   /**
    * Returns whether the input matches the expected value in outputBuffer. With forceProvider set,
    * the input is streamed into a signature check on the codec's delegate. Otherwise a digest of
    * the input is computed into processedBuffer and passed to codec.verifyTag together with the
    * expected tag. Both branches load parameters with prepareSection(false).
    */
   public boolean execute() {
      if (forceProvider) {
         ModernDelegate delegate = (ModernDelegate)this.codec.delegate;
         String typeName = Decoder.typeName(this.encoding);
         byte[] buffer = new byte[262144];
         // Parameters are loaded before the input checks, so a missing key is reported ahead of
         // missing input.
         this.prepareSection(false);
         if (this.outputBuffer.size() <= 0) {
            throw new CryptoException(124, ErrorStrings.joinTripleA(511, 28, 22));
         } else if (this.inputFilePath.size() <= 0 && this.inputBytes.size() <= 0 && this.inputStream == null) {
            throw new CryptoException(113, ErrorStrings.joinTripleA(570, 29, 55));
         } else {
            this.openStreams();

            boolean verified;
            try {
               // The compression level reaches the signature only when finalBlock is set;
               // otherwise -1 is passed.
               if (this.finalBlock) {
                  delegate.initSignature(typeName, false, true, this.compressionLevel);
               } else {
                  delegate.initSignature(typeName, false, false, -1);
               }

               int read;
               // Feeds chunks of up to 256 KiB until read returns -1 at the end of the stream;
               // this branch reports no progress.
               do {
                  read = this.inputStream.read(buffer);
                  if (read > 0) {
                     delegate.updateSignature(buffer, 0, read);
                  }
               } while(read > 0);

               // With transformed set, the expected value is text and is converted by
               // ByteUtil.encodeWrapped before the check.
               if (this.transformed) {
                  verified = delegate.verifySignature(ByteUtil.encodeWrapped(this.outputBuffer.asString()));
                  return verified;
               }

               verified = delegate.verifySignature(this.outputBuffer.toBytes());
               return verified;
            } catch (CryptoException2 e) {
               throw new CryptoException(e);
            } catch (IOException e) {
               throw new CryptoException(104, ErrorStrings.joinTripleA(539, 31, 111) + CryptoException.messageOf(e));
            } finally {
               this.closeStreams();
            }
         }
      } else {
         // With no input configured, a digest left in processedBuffer by an earlier run is reused;
         // if that is empty too, code 113 is thrown.
         if (this.inputFilePath.size() <= 0 && this.inputBytes.size() <= 0 && this.inputStream == null) {
            if (this.processedBuffer.size() <= 0) {
               throw new CryptoException(113, ErrorStrings.joinTripleA(469, 42, 18));
            }
         } else {
            ByteAccumulator target = this.processedBuffer;
            String chunkTypeName = Decoder.typeName(this.encoding);
            byte[] chunk = new byte[262144];
            this.openStreams();

            try {
               Digest digest = IntUtil.lookupKeyParams(chunkTypeName);

               int count;
               do {
                  count = this.inputStream.read(chunk);
                  if (count > 0) {
                     Decoder.processChunk(digest, chunk, count, false, target);
                  }

                  // Called with every read result, including the final -1, which reportProgress
                  // ignores.
                  this.reportProgress((long)count);
               } while(count > 0);

               // A final empty call with the last flag set completes the digest into target.
               Decoder.processChunk(digest, EMPTY_BYTES, 0, true, target);
            } catch (IOException e) {
               throw new CryptoException(104, ErrorStrings.joinTripleA(790, 31, 85) + CryptoException.messageOf(e));
            } catch (CryptoException2 e) {
               // Codec errors here become code 106, while the other paths rewrap the exception as
               // it is.
               throw new CryptoException(106, CryptoException.messageOf(e));
            } finally {
               this.closeStreams();
            }

            // In text mode the encoded digest is written back into processedBuffer, which is later
            // decoded with sendDecodedBytes like the tag.
            if (this.transformed) {
               ByteAccumulator encoded = new ByteAccumulator();
               Decoder.writeEncodedBytes(this.processedBuffer.toBytes(), this.processedBuffer.size(), encoded);
               this.processedBuffer.appendPartial(encoded.toBytes(), encoded.size());
            }
         }

         String tagTypeName = Decoder.typeName(this.encoding);
         ByteAccumulator data = new ByteAccumulator();
         ByteAccumulator tag = new ByteAccumulator();
         // Here parameters are loaded after the digest, so in this branch input errors come first.
         this.prepareSection(false);
         if (this.outputBuffer.size() <= 0) {
            throw new CryptoException(124, ErrorStrings.joinTripleA(821, 32, 120));
         } else {
            // In text mode both the tag and the digest are decoded from strings; otherwise their
            // bytes are copied unchanged.
            if (this.transformed) {
               Decoder.sendDecodedBytes(this.outputBuffer.asString(), tag);
               Decoder.sendDecodedBytes(this.processedBuffer.asString(), data);
            } else {
               data.appendPartial(this.processedBuffer.toBytes(), this.processedBuffer.size());
               tag.appendPartial(this.outputBuffer.toBytes(), this.outputBuffer.size());
            }

            boolean matches;
            try {
               // finalBlock, compressionLevel and finish are passed to the codec unchanged.
               matches = this.codec.verifyTag(data.toBytes(), tagTypeName, tag.toBytes(), this.finalBlock, this.compressionLevel, this.finish);
            } catch (CryptoException2 e) {
               throw new CryptoException(e);
            }

            return matches;
         }
      }
   }

   /**
    * Closes only the streams whose flag is set and sets them to null, so the next openStreams
    * opens new ones; an unflagged caller stream stays open and stays set. In-memory output is
    * passed to outputBytes.append before closing, and an IOException becomes code 304.
    */
   public final void closeStreams() {
      try {
         if (this.closeInput && this.inputStream != null) {
            this.inputStream.close();
            this.inputStream = null;
         }

         if (this.closeOutput && this.outputStream != null) {
            if (this.outputStream instanceof ByteArrayOutputStream) {
               this.outputBytes.append(((ByteArrayOutputStream)this.outputStream).toByteArray());
            }

            this.outputStream.close();
            this.outputStream = null;
         }
      } catch (IOException e) {
         throw new CryptoException(304, ErrorStrings.joinTripleA(771, 19, 25));
      }
   }

   /**
    * Throws when forceProvider is set. Otherwise it reads all input into memory, runs it through
    * codec.encryptFinal with the optional header, the type name and the argument text, and writes
    * the result to the output stream in a single call.
    */
   public void writeArchive() {
      if (forceProvider) {
         throw new CryptoException(ErrorStrings.joinTripleA(267, 37, 86));
      } else {
         ByteAccumulator input = new ByteAccumulator();
         ByteAccumulator result = new ByteAccumulator();
         String typeName = Decoder.typeName(this.encoding);
         ByteAccumulator header = new ByteAccumulator();
         // A header is built only when writeHeader is on and a comment exists; otherwise an empty
         // array is passed.
         if (this.writeHeader && this.comment.size() > 0) {
            Decoder.sendDecodedBytes(this.comment.asString(), header);
         }

         // Parameters are loaded before openStreams, so a missing key fails before any output file
         // is created.
         this.prepareHeader();
         this.openStreams();

         try {
            this.readInto(input);
            // In text mode the input is decoded, put back into input through appendPartial, and
            // result is cleared for reuse.
            if (this.transformed) {
               Decoder.sendDecodedBytes(input.asString(), result);
               input.appendPartial(result.toBytes(), result.size());
               result.clear();
            }

            result.write(this.codec.encryptFinal(input.toBytes(), this.writeHeader, header.toBytes(), typeName, this.arguments.asString()));
            this.outputStream.write(result.toBytes());
         } catch (IOException e) {
            throw new CryptoException(104, ErrorStrings.joinTripleA(304, 31, 109) + CryptoException.messageOf(e));
         } catch (CryptoException2 e) {
            throw new CryptoException(e);
         } finally {
            this.closeStreams();
         }

      }
   }

   @Override
   public String handleArgument(ArgumentStream property) {
      if (property.matchesName(ErrorStrings.joinTripleA(9, 7, 10))) {
         if (property.bare) {
            return "" + this.writeHeader;
         }

         this.writeHeader = property.getBoolean();
      } else if (property.matchesName(ErrorStrings.joinTripleA(16, 6, 20))) {
         if (property.bare) {
            return "" + this.finalBlock;
         }

         this.finalBlock = property.getBoolean();
      } else if (property.matchesName(ErrorStrings.joinTripleA(22, 10, 44))) {
         if (property.bare) {
            return "" + this.compressionLevel;
         }

         this.compressionLevel = property.getInt();
      } else if (property.matchesName(ErrorStrings.joinTripleA(32, 7, 89))) {
         if (property.bare) {
            return "" + this.bufferSize;
         }

         this.bufferSize = property.getInt();
      } else if (property.matchesName(ErrorStrings.joinTripleA(39, 17, 12)) && property.bare) {
         return ErrorStrings.joinTripleA(56, 15, 92);
      } else if (property.matchesName(ErrorStrings.joinTripleA(71, 18, 39)) && property.bare) {
         return ErrorStrings.joinTripleA(89, 42, 29);
      } else if (property.matchesName(ErrorStrings.joinTripleA(131, 31, 81))) {
         if (property.bare) {
            return "" + this.keepInput;
         }

         this.keepInput = property.getBoolean();
      } else if (property.matchesName(ErrorStrings.joinTripleA(162, 32, 27))) {
         if (property.bare) {
            return "" + this.keepOutput;
         }

         this.keepOutput = property.getBoolean();
      } else if (property.matchesName(ErrorStrings.joinTripleA(194, 9, 78))) {
         if (property.bare) {
            return "" + this.headerSection.offset;
         }

         // One value sets all three section offsets, while a bare request reports only the header
         // offset.
         this.headerSection.offset = property.getInt();
         this.secondarySection.offset = property.getInt();
         this.primarySection.offset = property.getInt();
      } else if (property.matchesName(ErrorStrings.joinTripleA(203, 19, 110))) {
         // A bare request is answered by the parent, and a value equal to the current mode is
         // ignored.
         if (property.bare) {
            return super.handleArgument(property);
         }

         // switching the mode needs a fresh codec
         if (forceProvider != property.getBoolean()) {
            super.handleArgument(property);
            this.codec = new CipherWrapper(IntUtil.getEngineByName(ErrorStrings.joinTripleA(222, 3, 45)), this.bufferSize);
         }
      } else if (property.matchesName(ErrorStrings.joinTripleA(225, 17, 86))) {
         if (property.bare) {
            return "" + this.arguments.asString();
         }

         // Arguments and comment build up: each set appends to the existing text instead of
         // replacing it.
         this.addArgument(property.value);
      } else if (property.matchesName(ErrorStrings.joinTripleA(242, 10, 78))) {
         if (property.bare) {
            return "" + this.comment.asString();
         }

         String value = property.value;
         this.comment.appendText(value);
      } else {
         if (!property.matchesName(ErrorStrings.joinTripleA(252, 15, 10))) {
            return super.handleArgument(property);
         }

         if (property.bare) {
            return "" + this.finish;
         }

         this.finish = property.getBoolean();
      }

      return "";
   }

   /**
    * Loads key data from a source, aligns it with IntUtil.alignRsaKey and returns it as codec
    * parameters. forSection is true for the primary and secondary sections and false for the
    * header, and any failure becomes code 121.
    */
   public final CipherParams openSource(DnNode source, boolean forSection) {
      try {
         CipherParams keyInfo = (CipherParams)CertificateUtil.getRsaKeyData(source, forSection);
         IntUtil.alignRsaKey(keyInfo);
         return keyInfo;
      } catch (Exception e) {
         throw new CryptoException(121, ErrorStrings.joinTripleA(599, 61, 70));
      }
   }

   @Override
   public void onEvent(int code, String message) {
      if (this.progressListener != null) {
         this.progressListener.onEvent(code, message);
      }

   }

   /**
    * Adds count to bytesDone and sends the running total with a percentage, or -1 when the size is
    * unknown. Example: with totalSize 500, reads of 200 and then 300 give 40 and then 100. If
    * available() reported too little and 600 bytes arrive, 120 is capped at 100. A count of zero
    * or less changes nothing.
    */
   public void reportProgress(long count) {
      if (count > 0L) {
         long total = this.bytesDone + count;
         this.bytesDone = total;
         int percent = -1;
         // percentage is only known when the input size could be determined
         if (this.totalSize > 0L) {
            // The product is taken in long before dividing, so large totals do not overflow int
            // and precision is kept.
            percent = (int)(total * 100L / this.totalSize);
            if (percent > 100) {
               percent = 100;
            }
         }

         if (this.progressListener != null) {
            this.progressListener.onProgress(total, percent);
         }

      }
   }

   /**
    * Copies the rest of inputStream into target in reads of up to 256 KiB. openStreams must have
    * run first, and IOExceptions propagate for the caller to wrap.
    */
   public final void readInto(ByteAccumulator target) throws IOException {
      byte[] buffer = new byte[262144];

      int read;
      do {
         read = this.inputStream.read(buffer);
         if (read > 0) {
            target.writePartial(buffer, read);
         }
      } while(read > 0);

   }

   /**
    * Clears earlier digest output so that the next execute recomputes it. The bytes replace
    * the existing inputBytes (ByteAccumulator.append assigns).
    */
   public void setInputBytes(byte[] bytes) {
      this.processedBuffer.clear();
      this.inputBytes.append(bytes);
   }
}
