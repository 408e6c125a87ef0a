/*
 * Reads one text record from a caller stream, a file or an in-memory buffer. It splits the record
 * into a header script, data bytes and expected bytes, checks the expected bytes, and writes the
 * data bytes to the chosen output. process opens the streams, then calls parseRecords, which fills
 * workRecord and sets protocolVersion when it parses a header. It then calls validateRecord, which
 * picks a check by header type using fragments or serverCert, and finally closeStreams.
 * parseScript clears logEntries and the header, and may set serverCert from a certificate entry,
 * which the text and numeric checks in validateRecord require. Settings are read and written by
 * name through handleArgument, and events go to an optional StatusListener.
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
import java.util.Vector;

public class TlsSession extends Constants {
   /**
    * Holds the parsed record: the session header, the inbound data that process writes out, and
    * the outbound bytes the check compares against.
    */
   public DuplexState workRecord;
   /**
    * Source bytes when neither inputStream nor inputPath is set.
    */
   public ByteAccumulator inputBuffer;
   /**
    * Receives the in-memory output when process created a ByteArrayOutputStream; closeStreams
    * appends to it, so output from repeated runs accumulates.
    */
   public ByteAccumulator outputBuffer;
   /**
    * File read by process when no input stream is set; an empty path falls back to inputBuffer.
    */
   public ByteAccumulator inputPath;
   /**
    * File written when no output stream is set; if it exists and allowOverwrite is false, process
    * throws 207 before opening anything.
    */
   public ByteAccumulator outputPath;
   /**
    * Comma-separated type names that validateRecord accepts when the header type differs from
    * expectedType.
    */
   public ByteAccumulator allowedHosts;
   /**
    * Compressed with compressLevel to form the cipher key for header types 0 to 2, so it must be
    * non-empty for those types.
    */
   public ByteAccumulator fragments;
   /**
    * Set by parseScript from the first certificate line; the text and numeric checks throw 205
    * while it is null.
    */
   public DnNode serverCert;
   /**
    * Every script entry in order, cleared at the start of each parseScript.
    */
   public Vector logEntries;
   /**
    * True when closeStreams must close inputStream: set for any stream process opened itself,
    * otherwise copied from closeInput.
    */
   public boolean ownsInput;
   public boolean ownsOutput;
   public InputStream inputStream;
   public OutputStream outputStream;
   public StatusListener listener;
   /**
    * Header type accepted without consulting allowedHosts when checkAllowedHosts is on.
    */
   public int expectedType;
   /**
    * Turns on the type check in validateRecord, and is the only setting that lets type 12 pass
    * without a check.
    */
   public boolean checkAllowedHosts;
   public boolean allowOverwrite;
   /**
    * Set to 0 for a two- or three-part record, and to 2 or 1 for a structured document, depending
    * on which top-level name it has.
    */
   public int protocolVersion;
   /**
    * Level used when compressing fragments into the key for types 0 to 2.
    */
   public int compressLevel;
   /**
    * Flags passed to chain verification; bit 0x10 is dropped from a local copy when the header
    * carries extra certificates.
    */
   public int verifyFlags;
   /**
    * Whether a caller-supplied input stream is closed after process; streams opened by process are
    * closed regardless.
    */
   public boolean closeInput;
   public boolean closeOutput;
   /**
    * When false, certificate lines are still collected, but the chain and validity checks are
    * skipped.
    */
   public boolean verifyChain;

   /**
    * Only an owner that is a StatusListener receives events; any other owner is ignored, and parent
    * is passed to the base class.
    */
   public TlsSession(Object owner, Object parent) {
      super(parent);
      this.workRecord = new DuplexState();
      this.inputBuffer = new ByteAccumulator();
      this.outputBuffer = new ByteAccumulator();
      this.inputPath = new ByteAccumulator();
      this.outputPath = new ByteAccumulator();
      this.allowedHosts = new ByteAccumulator();
      this.fragments = new ByteAccumulator();
      this.serverCert = null;
      this.logEntries = new Vector();
      this.ownsInput = false;
      this.ownsOutput = false;
      this.inputStream = null;
      this.outputStream = null;
      this.listener = null;
      if (owner instanceof StatusListener) {
         this.listener = (StatusListener) owner;
      }

      // These clears repeat the fresh state of the objects created above, leaving workRecord and
      // every buffer empty before first use.
      this.inputBuffer.clear();
      this.outputBuffer.clear();
      this.inputPath.clear();
      this.outputPath.clear();
      DuplexState state = this.workRecord;
      state.session.reset();
      state.inbound.clear();
      state.outbound.clear();
      this.fragments.clear();
      this.logEntries.clear();
      this.expectedType = 0;
      this.allowOverwrite = false;
      this.ownsInput = false;
      this.ownsOutput = false;
      this.serverCert = null;
      this.protocolVersion = 0;
      this.compressLevel = 0;
      // Default 16 is exactly the bit parseScript removes when extra certificates are present.
      this.verifyFlags = 16;
      this.closeInput = true;
      this.closeOutput = true;
      this.checkAllowedHosts = false;
      this.verifyChain = true;
      this.allowedHosts.clear();
   }

   /**
    * Builds the bytes every check works on: the header's serialised form, a dot, then the inbound
    * data encoded by Decoder, so a change here changes what all checks compute.
    */
   public static void writeRecord(DuplexState state, ByteAccumulator target) {
      state.session.writeTo(target);
      target.appendText(".");
      Decoder.encodeBytesFlat(state.inbound.toBytes(), 0, state.inbound.size(), target);
   }

   /**
    * Runs one full pass: refuses to replace an existing output file, opens input and output, reads
    * everything, parses and validates, and only then writes the inbound data, so a failed check
    * throws before anything is written.
    */
   public void process() {
      // The overwrite guard applies only when output goes to outputPath; a caller-supplied stream
      // bypasses it.
      if (this.outputStream == null && this.outputPath.size() > 0 && !this.allowOverwrite && Decoder.fileExists(this.outputPath.asString())) {
         throw new CryptoException(207, ErrorStrings.buildTokenD(220, 49, 19));
      } else {
         // Ownership is recomputed on each run: a stream opened here is always owned, and a
         // caller's stream is owned only if the matching close flag is set.
         this.ownsOutput = false;
         this.ownsInput = false;
         if (this.inputStream == null) {
            this.ownsInput = true;
            if (this.inputPath.size() > 0) {
               try {
                  this.inputStream = new FileInputStream(this.inputPath.asString());
               } catch (FileNotFoundException e) {
                  // A missing input file becomes error 305, with the cause text appended to the
                  // message.
                  throw new CryptoException(305, StringBuilderFactory.appendError(e, new StringBuilder().append(ErrorStrings.buildTokenD(269, 31, 101))));
               }
            } else {
               // With no path, input comes from inputBuffer; an empty buffer yields an empty
               // string, which parseRecords rejects with 201.
               this.inputStream = new ByteArrayInputStream(this.inputBuffer.toBytes());
            }
         } else {
            this.ownsInput = this.closeInput;
         }

         if (this.outputStream == null) {
            this.ownsOutput = true;
            if (this.outputPath.size() > 0) {
               try {
                  this.outputStream = new FileOutputStream(this.outputPath.asString());
               } catch (FileNotFoundException e) {
                  // An output file that cannot be created becomes error 306, with the cause text
                  // appended.
                  throw new CryptoException(306, StringBuilderFactory.appendError(e, new StringBuilder().append(ErrorStrings.buildTokenD(300, 31, 113))));
               }
            } else {
               // In-memory sink whose bytes closeStreams copies into outputBuffer.
               this.outputStream = new ByteArrayOutputStream();
            }
         } else {
            this.ownsOutput = this.closeOutput;
         }

         try {
            ByteAccumulator raw = new ByteAccumulator();
            // The whole input is read into memory and handled as one string.
            Decoder.copyStream(this.inputStream, raw);
            this.parseRecords(raw.asString(), this.workRecord);
            this.validateRecord(this.workRecord);

            try {
               // Only the inbound data is written, and only after validateRecord returned without
               // throwing.
               this.outputStream.write(this.workRecord.inbound.toBytes(), 0, this.workRecord.inbound.size());
            } catch (IOException e) {
               // A write failure is reported as 208, wrapping the IOException.
               throw new CryptoException(e, 208, ErrorStrings.buildTokenD(1104, 19, 73));
            }
         } finally {
            // Runs on both success and failure once reading has started, releasing the owned
            // streams.
            this.closeStreams();
         }

      }
   }

   /**
    * Closes only the streams this session owns and sets those fields to null, so the next process
    * opens fresh ones; a caller's stream that is not owned stays in its field and is reused by the
    * next process.
    */
   public final void closeStreams() {
      try {
         if (this.ownsInput && this.inputStream != null) {
            this.inputStream.close();
            this.inputStream = null;
         }

         if (this.ownsOutput && this.outputStream != null) {
            // keep the in-memory result before the stream is released
            if (this.outputStream instanceof ByteArrayOutputStream) {
               this.outputBuffer.append(((ByteArrayOutputStream)this.outputStream).toByteArray());
            }

            this.outputStream.close();
            this.outputStream = null;
         }
      } catch (IOException e) {
         // Any close failure is reported as 304.
         throw new CryptoException(304, ErrorStrings.buildTokenD(331, 19, 58));
      }

   }

   /**
    * Each setting is matched by name: a bare argument returns the current value as text, and a
    * valued argument is parsed, stored, and answered with an empty string. Names not matched here
    * go to the base class.
    */
   @Override
   public String handleArgument(ArgumentStream arg) {
      if (arg.matchesName(ErrorStrings.buildTokenD(0, 17, 30))) {
         if (arg.bare) {
            return StringBuilderFactory.newBuilder("").append(this.protocolVersion).toString();
         }
         this.protocolVersion = arg.getInt();
         return "";
      } else if (arg.matchesName(ErrorStrings.buildTokenD(17, 16, 14))) {
         if (arg.bare) {
            return StringBuilderFactory.newBuilder("").append(this.checkAllowedHosts).toString();
         }
         this.checkAllowedHosts = arg.getBoolean();
         return "";
      } else if (arg.matchesName(ErrorStrings.buildTokenD(33, 24, 26))) {
         if (arg.bare) {
            return this.allowedHosts.asString();
         }
         this.allowedHosts.setText(arg.value);
         return "";
      } else if (arg.matchesName(ErrorStrings.buildTokenD(57, 17, 54))) {
         if (arg.bare) {
            return StringBuilderFactory.newBuilder("").append(this.verifyChain).toString();
         }
         this.verifyChain = arg.getBoolean();
         return "";
      } else if (arg.matchesName(ErrorStrings.buildTokenD(74, 9, 95)) && arg.bare) {
         // read-only setting
         return StringBuilderFactory.newBuilder("").append(this.workRecord.session.toString()).toString();
      } else if (arg.matchesName(ErrorStrings.buildTokenD(83, 28, 81))) {
         if (arg.bare) {
            return StringBuilderFactory.newBuilder("").append(this.closeInput).toString();
         }
         this.closeInput = arg.getBoolean();
         return "";
      } else if (arg.matchesName(ErrorStrings.buildTokenD(111, 29, 6))) {
         if (arg.bare) {
            return StringBuilderFactory.newBuilder("").append(this.closeOutput).toString();
         }
         this.closeOutput = arg.getBoolean();
         return "";
      } else if (arg.matchesName(ErrorStrings.buildTokenD(140, 11, 39))) {
         if (arg.bare) {
            return StringBuilderFactory.newBuilder("").append(this.compressLevel).toString();
         }
         this.compressLevel = arg.getInt();
         return "";
      } else if (arg.matchesName(ErrorStrings.buildTokenD(151, 16, 8))) {
         if (arg.bare) {
            return StringBuilderFactory.newBuilder("").append(this.verifyFlags).toString();
         }
         this.verifyFlags = arg.getInt();
         return "";
      } else if (!arg.bare && arg.matchesName(ErrorStrings.buildTokenD(167, 18, 116))) {
         String headerValue = arg.value;
         this.workRecord.session.addMessage(headerValue);
         return "";
      } else if (arg.matchesName(ErrorStrings.buildTokenD(185, 11, 91))) {
         if (arg.bare) {
            // Reads and writes the header's buffer text directly, with no parsing.
            return this.workRecord.session.buffer.asString();
         }
         this.workRecord.session.buffer.setText(arg.value);
         return "";
      } else if (arg.matchesName(ErrorStrings.buildTokenD(196, 24, 47))) {
         if (arg.bare) {
            return StringBuilderFactory.newBuilder("").append(this.workRecord.session.getFlags()).toString();
         }
         // Writes the flags field directly, while the read side goes through getFlags rather than
         // the field.
         this.workRecord.session.flags = arg.getInt();
         return "";
      } else {
         return super.handleArgument(arg);
      }
   }

   /**
    * Events reach a listener only when the owner given to the constructor implemented
    * StatusListener.
    */
   @Override
   public void onEvent(int code, String message) {
      if (this.listener != null) {
         this.listener.reportCode(code, message);
      }

   }

   /**
    * Splits the text with tokenizeString. Two or three parts form a compact record: part 0 is the
    * header script, part 1 the inbound data, and the optional part 2 the outbound bytes. Any other
    * count is read as a structured document whose named members supply the same three pieces.
    */
   public final void parseRecords(String text, DuplexState state) {
      // Empty input is rejected with 201 before any parsing.
      if (text.length() <= 0) {
         throw new CryptoException(201, ErrorStrings.buildTokenD(779, 29, 37));
      } else {
         ObjectList parts = new ObjectList();
         Decoder.tokenizeString(text, parts);
         // anything other than two or three parts is read as a structured document
         if (parts.size() != 2 && parts.size() != 3) {
            // The session itself is passed as both owner and parent of the writer.
            JsonWriter json = new JsonWriter(this, this);
            json.state.path.setRoot(ErrorStrings.buildTokenD(808, 25, 43));
            json.setOmitRoot(true);
            // The whole text, not a split part, is the document source.
            json.pendingName = text;

            try {
               json.readFromInput();
            } catch (CryptoException e) {
               // Parse failures are rethrown as 201 with a fixed message, so the detail of the
               // original exception is not kept.
               throw new CryptoException(201, ErrorStrings.buildTokenD(833, 29, 46));
            }

            boolean hasPrimary = json.hasName(ErrorStrings.buildTokenD(862, 15, 2));
            boolean hasSecondary = json.hasName(ErrorStrings.buildTokenD(877, 16, 100));
            if (!hasPrimary && !hasSecondary) {
               throw new CryptoException(206, ErrorStrings.buildTokenD(996, 34, 112));
            }

            // 2 when the primary name is present, which wins if both are, and 1 when only the
            // secondary name is present.
            this.protocolVersion = hasPrimary ? 2 : 1;
            json.setName(ErrorStrings.buildTokenD(893, 13, 98));
            // Each setName followed by getOutputString fills one buffer: inbound first, then
            // outbound from the member matching the layout found.
            state.inbound.clear();
            Decoder.writeStringBytes(json.getOutputString(), state.inbound);
            json.setName(hasPrimary ? ErrorStrings.buildTokenD(906, 15, 124) : ErrorStrings.buildTokenD(921, 30, 30));
            state.outbound.clear();
            Decoder.writeStringBytes(json.getOutputString(), state.outbound);
            String headerName = hasPrimary ? ErrorStrings.buildTokenD(951, 15, 58) : ErrorStrings.buildTokenD(966, 30, 94);
            // The header member is optional; without it state.session keeps whatever it held
            // before.
            if (json.hasName(headerName)) {
               this.parseScript(json.getOutputString(), state.session);
            }
         } else {
            // Compact layout: for three parts, the header comes from part 0, inbound from part 1's
            // bytes and outbound from part 2's bytes.
            this.protocolVersion = 0;
            this.parseScript(parts.getItem(0), state.session);
            state.inbound.clear();
            Decoder.writeStringBytes(parts.getItem(1), state.inbound);
            // With only two parts, outbound is not cleared and keeps its earlier content.
            if (parts.size() == 3) {
               state.outbound.clear();
               Decoder.writeStringBytes(parts.getItem(2), state.outbound);
            }

         }
      }
   }

   /**
    * Walks the indexed entries of the decoded script, fills header from the names it knows, and
    * stores every other entry in header.entries. The log and the header are cleared first, so
    * each call starts from scratch.
    */
   public final void parseScript(String source, HeaderSet header) {
      ByteAccumulator decoded = new ByteAccumulator();
      this.logEntries.clear();
      header.reset();
      header.rawOutput.setText(source);
      // The source is converted to bytes, and the lenient writer then reads that buffer back as
      // text.
      Decoder.writeStringBytes(source, decoded);
      ByteAccumulator path = new ByteAccumulator();
      JsonWriter json = new JsonWriter(null, new Object());
      json.pendingName = decoded.asString();
      json.setOmitRoot(true);
      json.setIndentLevel(3);
      json.setLenient(true);
      json.readFromInput();
      // Entries are looked up by a 1-based index path, and the walk stops at the first index with
      // no entry, so a gap ends it.
      int index = 1;
      path.setText(ErrorStrings.buildTokenD(1030, 9, 37));

      for (boolean more = json.hasName(path.asString()); more; ++index) {
         ByteAccumulator name = new ByteAccumulator();
         name.setText(json.getText());
         String value = json.getOutputString();
         int depth = json.getDepth();
         // Every entry is logged and reported to the listener, including the ones also handled
         // below.
         AbstractBlock.addEntry(this.logEntries, name.asString(), value, depth);
         String entryName = name.asString();
         if (this.listener != null) {
            this.listener.reportDetail(entryName, value, depth);
         }

         // The type entry is compared with HeaderSet's fourteen type names in order, and the first
         // match sets type 0 to 13.
         if (name.equals(ErrorStrings.buildTokenD(1039, 3, 62))) {
            String typeName = HeaderSet.TYPE_NAME_0;
            ByteAccumulator typeText = StringBuilderFactory.newStringWriter(value);
            // -1 marks no match, which leads to error 206 with the value appended.
            header.type = -1;
            if (typeText.equals(typeName)) {
               header.type = 0;
            } else {
               typeName = HeaderSet.TYPE_NAME_1;
               if (typeText.equals(typeName)) {
                  header.type = 1;
               } else {
                  typeName = HeaderSet.TYPE_NAME_2;
                  if (typeText.equals(typeName)) {
                     header.type = 2;
                  } else {
                     typeName = HeaderSet.TYPE_NAME_3;
                     if (typeText.equals(typeName)) {
                        header.type = 3;
                     } else {
                        typeName = HeaderSet.TYPE_NAME_4;
                        if (typeText.equals(typeName)) {
                           header.type = 4;
                        } else {
                           typeName = HeaderSet.TYPE_NAME_5;
                           if (typeText.equals(typeName)) {
                              header.type = 5;
                           } else {
                              typeName = HeaderSet.TYPE_NAME_6;
                              if (typeText.equals(typeName)) {
                                 header.type = 6;
                              } else {
                                 typeName = HeaderSet.TYPE_NAME_7;
                                 if (typeText.equals(typeName)) {
                                    header.type = 7;
                                 } else {
                                    typeName = HeaderSet.TYPE_NAME_8;
                                    if (typeText.equals(typeName)) {
                                       header.type = 8;
                                    } else {
                                       typeName = HeaderSet.TYPE_NAME_9;
                                       if (typeText.equals(typeName)) {
                                          header.type = 9;
                                       } else {
                                          typeName = HeaderSet.TYPE_NAME_10;
                                          if (typeText.equals(typeName)) {
                                             header.type = 10;
                                          } else {
                                             typeName = HeaderSet.TYPE_NAME_11;
                                             if (typeText.equals(typeName)) {
                                                header.type = 11;
                                             } else {
                                                typeName = HeaderSet.TYPE_NAME_12;
                                                if (typeText.equals(typeName)) {
                                                   header.type = 12;
                                                } else {
                                                   typeName = HeaderSet.TYPE_NAME_13;
                                                   if (typeText.equals(typeName)) {
                                                      header.type = 13;
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }

            if (header.type == -1) {
               ByteAccumulator message = new ByteAccumulator();
               message.appendText(ErrorStrings.buildTokenD(1042, 22, 36));
               message.appendText(value);
               throw new CryptoException(206, message.asString());
            }
         } else if (name.equals(ErrorStrings.buildTokenD(1064, 3, 16))) {
            header.subject.setText(value);
         } else if (name.equals(ErrorStrings.buildTokenD(1067, 4, 77))) {
            header.organization.setText(value);
         } else if (name.equals(ErrorStrings.buildTokenD(1071, 3, 30))) {
            header.contact.setText(value);
         } else if (name.equals(ErrorStrings.buildTokenD(1074, 3, 69))) {
            header.comment.setText(value);
         } else if (name.equals(ErrorStrings.buildTokenD(1077, 3, 53))) {
            header.issuer.setText(value);
         } else if (name.equals(ErrorStrings.buildTokenD(1080, 3, 29))) {
            header.validity.setText(value);
         } else if (name.equals(ErrorStrings.buildTokenD(1083, 3, 3))) {
            // Certificate entry: each array item is wrapped in the two marker lines, collected in
            // header.scratch, and then optionally verified.
            boolean verify = this.verifyChain;
            int flags = this.verifyFlags;
            ByteAccumulator savedPath = new ByteAccumulator();
            ByteAccumulator itemPath = new ByteAccumulator();
            ByteAccumulator entryText = new ByteAccumulator();
            String headLine = StringDecoder.decode(63, 27, 117);
            String tailLine = StringDecoder.decode(90, 25, 46);
            // The current position is saved so the walk can return to it after visiting the array.
            savedPath.setText(json.getOutput());
            json.setName(StringDecoder.decode(115, 9, 3));
            boolean moreItems = json.hasName(StringDecoder.decode(124, 13, 14));
            // scratch is cleared so only this entry's items are collected.
            header.scratch.clear();

            // wrap every array item between the two marker lines
            int itemIndex = 1;
            // The first item is found by the fixed path above, so itemIndex starts at 1; after it,
            // itemIndex becomes 2 and the path looks up index 2, and so on.
            for (; moreItems; moreItems = json.hasName(itemPath.asString())) {
               entryText.setText(headLine);
               entryText.appendText("\n");
               entryText.appendText(json.getOutputString());
               entryText.appendText("\n");
               entryText.appendText(tailLine);
               header.scratch.add(entryText.asString());
               // The item path is rebuilt from its prefix on each pass rather than appended to.
               itemPath.setText(StringDecoder.decode(137, 4, 118));
               itemIndex++;
               itemPath.appendText(String.valueOf(itemIndex));
               itemPath.appendText("]");
            }

            // Runs only when verifyChain is on and at least one item was found.
            if (verify && header.scratch.size() > 0) {
               String firstLine = header.scratch.getItem(0);
               // The first item is parsed on its own, and its subject name later labels the joined
               // form.
               DnNode firstCert = new DnNode(7, firstLine, "", "*");
               ObjectList lines = header.scratch;
               Vector certs = header.messages;
               // bit 0x10 is cleared when extra certificates are supplied
               if (certs.size() > 0) {
                  // -17 has every bit set except 0x10, so the default 16 becomes 0 while any other
                  // bits are kept.
                  flags &= -17;
               }

               DnNode target;
               // Several items are joined with CRLF into one node of kind 9, while a single item
               // is checked as the first node itself.
               if (lines.size() > 1) {
                  String joined = "";

                  for (int i = 0; i < lines.size(); ++i) {
                     joined = StringBuilderFactory.newBuilder(joined).append(lines.getItem(i)).append("\r\n").toString();
                  }

                  target = new DnNode(9, joined, "", firstCert.getSubjectName());
               } else {
                  target = firstCert;
               }

               Vector chain = null;
               if (certs.size() > 0) {
                  chain = new Vector();

                  // Each entry in header.messages contributes its store's leaf certificate, or
                  // null when it has no store, so the chain has one slot per entry.
                  for (int i = 0; i < certs.size(); ++i) {
                     KeyStoreHandle store = ((DnNode)certs.get(i)).store;
                     chain.add(store == null ? null : store.getLeafCertificate());
                  }
               }

               CertChainVerifier verifier = new CertChainVerifier();
               verifier.chainCerts = chain;
               // A non-zero result is turned into text by keyUsageToString and reported as 401; an
               // empty reason ends the message with a period instead.
               int result = verifier.verifyChain(target, "", flags);
               if (result != 0) {
                  String reason = CertificateUtil.keyUsageToString(result);
                  throw new CryptoException(401, new StringBuilder().append(StringDecoder.decode(193, 38, 64)).append(ByteUtil.isNullOrEmpty(reason) ? "." : StringBuilderFactory.concat(": ", reason)).toString());
               }

               // Only the first item's validity is compared: positive and negative results fail
               // with different messages, so only 0 passes.
               int validity = firstCert.compareValidity();
               if (validity > 0) {
                  throw new CryptoException(401, StringDecoder.decode(231, 28, 122));
               }

               if (validity < 0) {
                  throw new CryptoException(401, StringDecoder.decode(259, 33, 101));
               }
            }

            // Restores the saved position before the outer loop looks up the next index.
            json.setName(savedPath.asString());
            header.addNotes(value);
            // This assumes the loop left at least one line. An empty first line leaves serverCert
            // unchanged.
            String leadLine = header.scratch.getItem(0);
            if (leadLine.length() > 0) {
               this.serverCert = new DnNode(7, leadLine, "", "*");
            }
         } else if (name.equals(ErrorStrings.buildTokenD(1086, 3, 5))) {
            header.keywords.setText(value);
         } else if (name.equals(ErrorStrings.buildTokenD(1089, 8, 91))) {
            header.serialNumber.setText(value);
         } else if (name.equals(ErrorStrings.buildTokenD(1097, 3, 119))) {
            header.rawBytes.setText(value);
         } else {
            // Names not recognised above are kept in header.entries along with their depth.
            String otherName = name.asString();
            AbstractBlock.addEntry(header.entries, otherName, value, depth);
         }

         // Builds the path for index + 1; the for header increments index after this lookup, so
         // the next pass handles the index just found.
         path.setText(ErrorStrings.buildTokenD(1100, 4, 110));
         path.appendText(String.valueOf(index + 1));
         path.appendText("]");
         more = json.hasName(path.asString());
      }

      // After the walk, the listener receives the header's contact text and type name once.
      String tail = header.getContact();
      String headerTypeName = header.getTypeName();
      if (this.listener != null) {
         this.listener.reportMessage(tail, headerTypeName);
      }

   }

   /**
    * Picks a check by header type and throws unless it passes. Types 0 to 2 use a cipher keyed
    * from fragments. Types for which isTextType holds use a codec over serverCert, and numeric
    * types use a compression pipeline with serverCert. Any other type is refused except type 12
    * when checkAllowedHosts is on. Returning normally means the record was accepted.
    */
   public final void validateRecord(DuplexState state) {
      boolean verified = false;
      // The type must equal expectedType, or its name must appear in allowedHosts; for example,
      // allowedHosts "A,B" accepts a header whose type name is exactly A or B.
      if (this.checkAllowedHosts) {
         boolean allowed = state.session.type == this.expectedType;
         if (!allowed && this.allowedHosts.size() > 0) {
            Vector hosts = new Vector();
            String[] items = ByteUtil.split(this.allowedHosts.asString(), ",");

            for (int i = 0; i < items.length; ++i) {
               hosts.addElement(items[i]);
            }

            // Vector.indexOf uses equals, and the split parts are not trimmed, so names must match
            // exactly, spaces included.
            allowed = hosts.indexOf(state.session.getTypeName()) >= 0;
         }

         if (!allowed) {
            throw new CryptoException(202, ErrorStrings.buildTokenD(458, 46, 51));
         }
      }

      HeaderSet session = state.session;
      int type = session.type;
      if (type == 0 || type == 1 || type == 2) {
         // types 0-2 are checked against the stored key bytes
         if (this.fragments.size() <= 0) {
            throw new CryptoException(203, ErrorStrings.buildTokenD(504, 22, 72));
         }

         ByteAccumulator keyBlock = new ByteAccumulator();
         // The fragments compressed at compressLevel become the cipher key.
         Decoder.compressStream(this.fragments, this.compressLevel, keyBlock);
         byte[] keyBytes = keyBlock.toBytes();
         // A header missing a required name leaves verified false, so the final check rejects it.
         if (state.session.hasRequiredNames()) {
            ByteAccumulator signedData = new ByteAccumulator();
            writeRecord(state, signedData);
            int mode = state.session.type;
            CipherSetup cipher = new CipherSetup(null, new Object());
            // Type 0 selects cipher mode 13, type 1 mode 14, and type 2 mode 15.
            if (mode == 0) {
               cipher.setCipherMode(13);
            } else {
               cipher.setCipherMode(mode == 1 ? 14 : 15);
            }

            cipher.usePadding = false;
            cipher.input.append(keyBytes);
            byte[] computed = cipher.process(signedData.toBytes(), true);
            // The outbound bytes must equal the computed bytes exactly, length included.
            verified = java.util.Arrays.equals(state.outbound.toBytes(), computed);
         }
      } else if (session.isTextType()) {
         if (this.serverCert == null) {
            throw new CryptoException(205, ErrorStrings.buildTokenD(526, 46, 45));
         }

         ByteQueue queue = null;

         try {
            queue = Decoder.wrapInput(this.serverCert);
         } catch (CryptoException e) {
            // Any failure in wrapping the certificate becomes 205 with a fixed message.
            throw new CryptoException(205, ErrorStrings.buildTokenD(1202, 31, 77));
         }

         if (state.session.hasRequiredNames()) {
            ByteAccumulator signedData = new ByteAccumulator();
            writeRecord(state, signedData);
            StreamCodec2 codec = new StreamCodec2(null, new Object());
            int mode = state.session.type;
            codec.filtered = false;
            // Types 6, 7, 8 and 13 set coder arguments 0, 1, 2 and 10 with methods 2, 3, 4 and 2;
            // any other text type is rejected with 206.
            if (mode == 6) {
               codec.setCoderArg(0);
               codec.methodId = 2;
            } else if (mode == 7) {
               codec.setCoderArg(1);
               codec.methodId = 3;
            } else if (mode == 8) {
               codec.setCoderArg(2);
               codec.methodId = 4;
            } else {
               if (mode != 13) {
                  throw new CryptoException(206, ErrorStrings.buildTokenD(1267, 41, 57));
               }

               codec.setCoderArg(10);
               codec.methodId = 2;
            }

            codec.outputQueue = queue;
            byte[] dataBytes = signedData.toBytes();
            codec.encodedBuf.clear();
            codec.inData.append(dataBytes);
            byte[] expected = state.outbound.toBytes();
            // The expected outbound bytes are given to the codec as input, and the result of
            // execute decides the check.
            codec.inputBuf.append(expected);
            verified = codec.execute();
         }
      } else if (state.session.isNumericType()) {
         if (this.serverCert == null) {
            throw new CryptoException(205, ErrorStrings.buildTokenD(572, 46, 61));
         }

         if (state.session.hasRequiredNames()) {
            ByteAccumulator signedData = new ByteAccumulator();
            writeRecord(state, signedData);
            CompressionPipeline pipeline = new CompressionPipeline(null, new Object());
            pipeline.secondSource = this.serverCert;
            int mode = state.session.type;
            pipeline.transformed = false;
            // Types 3, 4 and 5 run without a final block, and types 9, 10 and 11 with one, each
            // trio using encodings 2, 3 and 4; any other numeric type fails with 206.
            if (mode == 3) {
               pipeline.finalBlock = false;
               pipeline.encoding = 2;
            } else if (mode == 4) {
               pipeline.finalBlock = false;
               pipeline.encoding = 3;
            } else if (mode == 5) {
               pipeline.finalBlock = false;
               pipeline.encoding = 4;
            } else if (mode == 9) {
               pipeline.finalBlock = true;
               pipeline.encoding = 2;
            } else if (mode == 10) {
               pipeline.finalBlock = true;
               pipeline.encoding = 3;
            } else {
               if (mode != 11) {
                  throw new CryptoException(206, ErrorStrings.buildTokenD(1161, 41, 25));
               }

               pipeline.finalBlock = true;
               pipeline.encoding = 4;
            }

            pipeline.setInputBytes(signedData.toBytes());
            byte[] expected = state.outbound.toBytes();
            // The expected outbound bytes are placed in the pipeline's output buffer before
            // execute compares against them.
            pipeline.outputBuffer.append(expected);
            verified = pipeline.execute();
         }
      } else {
         // only type 12 is accepted without a check, and only when it was explicitly allowed
         if (state.session.type == 12 && this.checkAllowedHosts) {
            verified = true;
         }

         // Any other type, or type 12 while checkAllowedHosts is off, is refused here with 206
         // rather than the final 202.
         if (!verified) {
            throw new CryptoException(206, ErrorStrings.buildTokenD(618, 26, 52));
         }

         verified = true;
      }

      // Reached by any branch where verification did not succeed, or a required name is missing.
      if (!verified) {
         // Code 202 is also used for the allowed-type rejection at the top of this method.
         throw new CryptoException(202, ErrorStrings.buildTokenD(644, 27, 5));
      }
   }
}
