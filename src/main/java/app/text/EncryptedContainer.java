package app.text;

import java.util.Vector;

public class EncryptedContainer {
   public Vector parameters = new Vector();
   public Vector names = new Vector();
   public Vector types = new Vector();
   public Vector contents = new Vector();
   public Vector keys = new Vector();
   public Vector valueTypes = new Vector();
   public ParsedFile keyHolder = null;
   public Document sink = null;
   public String password = "";
   public String algorithm = "";

   public final byte[] decryptWithFallback(byte[] data, String algorithmId, AbstractElement algorithmParams) {
      byte[] result = null;
      RuntimeException firstError = null;
      try {
         result = this.decryptData(data, algorithmId, algorithmParams);
      } catch (RuntimeException e) {
         firstError = e;
      }
      // an empty password is tried both as "" and as a single NUL character
      if ((this.password.equals("") || this.password.equals("\u0000")) && (result == null || !DataWriter.isValid(result))) {
         String savedPassword = this.password;

         try {
            this.password = savedPassword.equals("") ? "\u0000" : "";
            byte[] retry = this.decryptData(data, algorithmId, algorithmParams);
            if (DataWriter.isValid(retry)) {
               result = retry;
            }
         } catch (Exception ignored) {
         } finally {
            this.password = savedPassword;
         }
      }

      if (result == null && firstError != null) {
         throw firstError;
      }

      return result;
   }

   public String findValue(String key) {
      String value = "";

      for(int i = 0; i < this.keys.size(); ++i) {
         if (((String)this.keys.get(i)).equals(key)) {
            value = (String)this.contents.get(i);
            break;
         }
      }

      return value;
   }

   public final String findStringAttribute(Vector attributes, String attributeId) {
      String result = "";

      for(int i = 0; i < attributes.size(); ++i) {
         Attribute2 entry = (Attribute2)attributes.get(i);
         if (entry.type.oidText.equals(attributeId)) {
            AbstractElement element = (AbstractElement)entry.values.stack.get(0);
            byte[] content = element.content;
            if (attributeId.equals(Labels3.textConstant32) && element.tagNumber == 4) {
               result = "" + ByteUtil.readIntBigEndian(content, 0, content.length);
               break;
            }

            if (attributeId.equals(Labels3.textConstant31) && element.tagNumber == 30) {
               result = ByteUtil.decodeWithCharset(content, IntTextFormatter.formatTriple2(17746, 8, 47));

               // drop trailing NUL characters
               while(result.length() > 0 && result.charAt(result.length() - 1) == 0) {
                  result = result.substring(0, result.length() - 1);
               }
               break;
            }
         }
      }

      return result;
   }

   public final void parseEntries(byte[] encoded) {
      SetCodec bags = new SetCodec();
      bags.parse(encoded, 0);

      for(int i = 0; i < bags.stack.size(); ++i) {
         PemBlockCipher bag = (PemBlockCipher)bags.stack.get(i);
         AbstractElement value = bag.buffer.nextEncoder;
         if (value instanceof OctetStringElement) {
            OctetStringElement certificateBag = (OctetStringElement)value;
            if (certificateBag.tagReader.oidText.equals(Labels3.textConstant33)) {
               AbstractElement certificate = new FileInfo();
               certificate.parse(((LengthTagHandler)certificateBag.contentReader.nextEncoder).data, 0);
               this.names.add(this.findStringAttribute(bag.trailer.stack, Labels3.textConstant32));
               this.types.add(this.findStringAttribute(bag.trailer.stack, Labels3.textConstant31));
               this.parameters.add(certificate);
            }
         } else if (value instanceof ChainedHashEngine) {
            this.keys.add(this.findStringAttribute(bag.trailer.stack, Labels3.textConstant32));
            this.valueTypes.add(this.findStringAttribute(bag.trailer.stack, Labels3.textConstant31));
            Vector target = this.contents;
            ChainedHashEngine shroudedKey = (ChainedHashEngine)bag.buffer.nextEncoder;
            byte[] result = null;
            byte[] decrypted = null;
            if (shroudedKey != null) {
               String algorithmId = shroudedKey.firstStage.algorithm.oidText;
               AbstractElement algorithmParams = shroudedKey.firstStage.parameters;
               decrypted = this.decryptWithFallback(shroudedKey.secondStage.content, algorithmId, algorithmParams);
            }

            EncryptedEnvelope envelope = new EncryptedEnvelope();

            try {
               envelope.parse(decrypted);
            } catch (Exception e) {
               throw new CryptoException(500, IntTextFormatter.formatTriple2(18170, 32, 97));
            }

            this.algorithm = envelope.header.algorithm.oidText;
            if (this.algorithm.equals(Labels3.textConstant03)) {
               byte[] body = ByteUtil.copyBytes(envelope.body.content);
               EncryptedEnvelope rebuilt = new EncryptedEnvelope();
               rebuilt.version.value = 0;
               rebuilt.header.algorithm.oidText = this.algorithm;
               rebuilt.body.content = body;
               result = ByteUtil.copyBytes(rebuilt.encode());
            } else if (this.algorithm.equals(Labels3.textConstant06)) {
               byte[] body = ByteUtil.copyBytes(envelope.body.content);
               EncryptedEnvelope rebuilt = new EncryptedEnvelope();
               rebuilt.version.value = 0;
               rebuilt.header = envelope.header;
               rebuilt.body.content = body;
               result = ByteUtil.copyBytes(rebuilt.encode());
            } else if (this.algorithm.equals(Labels3.textConstant15)) {
               byte[] body = ByteUtil.copyBytes(envelope.body.content);
               EncryptedEnvelope rebuilt = new EncryptedEnvelope();
               rebuilt.version.value = 0;
               rebuilt.header = envelope.header;
               rebuilt.body.content = body;
               result = ByteUtil.copyBytes(rebuilt.encode());
            } else if (this.algorithm.equals(Labels3.textConstant23) || this.algorithm.equals(Labels3.textConstant24)) {
               byte[] body = ByteUtil.copyBytes(envelope.body.content);
               EncryptedEnvelope rebuilt = new EncryptedEnvelope();
               rebuilt.version.value = 1;
               rebuilt.header = envelope.header;
               rebuilt.body.content = body;
               // compute the missing public part from the private key
               if (envelope.mac == null || envelope.mac.length == 0) {
                  Payload key = new Payload();
                  key.setType(envelope.header.algorithm.oidText);
                  key.secondKey = new DataWriter(body).getContents();
                  key.computeKeys();
                  DataWriter encodedKey = new DataWriter();
                  encodedKey.putTagged(key.firstKey, 129);
                  envelope.mac = encodedKey.getEncoded();
               }

               rebuilt.mac = envelope.mac;
               result = ByteUtil.copyBytes(rebuilt.encode());
            }

            target.add(ByteUtil.decodeText(ByteUtil.wrapPemBlock(result, IntTextFormatter.formatTriple2(17735, 11, 81))));
         }
      }

   }

   public void load(byte[] data, String password) {
      if (data != null && data.length != 0) {
         if (!ByteUtil.hasHighBit(data)) {
            data = ByteUtil.compressRange(1, data, 0, data.length);
         }

         this.password = password;
         for (Vector list : new Vector[] {this.parameters, this.names, this.types, this.contents, this.keys, this.valueTypes}) list.clear();
         TagDecoder decoder = new TagDecoder();
         decoder.parse(data, 0);
         NodeSequence safeContents = new NodeSequence();
         AbstractElement content = decoder.lengthReader.contentDecoder.nextEncoder;
         if (content instanceof LengthTagHandler) {
            byte[] contentData = ((LengthTagHandler)content).data;
            safeContents.parse(contentData, 0);
         }

         for(int i = 0; i < safeContents.stack.size(); ++i) {
            ChunkCoder contentInfo = (ChunkCoder)safeContents.stack.get(i);
            content = contentInfo.contentDecoder.nextEncoder;
            if (content instanceof LengthTagHandler) {
               this.parseEntries(((LengthTagHandler)content).data);
            } else if (content instanceof CertificateBag) {
               SequenceCodec encrypted = ((CertificateBag)content).sequence;
               String algorithmId = encrypted.lengthCodec.algorithm.oidText;
               AbstractElement algorithmParams = encrypted.lengthCodec.parameters;
               byte[] decrypted = this.decryptWithFallback(encrypted.bodyCodec.data, algorithmId, algorithmParams);
               this.parseEntries(decrypted);
            }
         }

         this.keyHolder = this.parameters.size() == 0 ? null : new ParsedFile((FileInfo)this.parameters.get(0));
         if (this.keyHolder == null) {
            throw new CryptoException(IntTextFormatter.formatTriple2(17730, 5, 41));
         } else {
            for(int i = 0; i < this.names.size(); ++i) {
               if (!ByteUtil.isNullOrEmpty(this.findValue((String)this.names.get(i)))) {
                  this.sink = new Document();
                  CertificateUtil.parsePemBlock(this.sink, this.findValue((String)this.names.get(i)));
                  break;
               }
            }

         }
      }
   }

   public final byte[] decryptData(byte[] data, String algorithmId, AbstractElement algorithmParams) {
      if (algorithmId.equals(IntTextFormatter.formatTriple2(17754, 21, 35))) {
         DataWriter params = new DataWriter(algorithmParams.content);
         DataWriter kdfParams = params.subNodeAt(0).subNodeAt(1);
         byte[] salt = kdfParams.getContents();
         int iterations = kdfParams.readInteger();
         String kdfId = kdfParams.asContentNode().getOidString();
         DataWriter cipherParams = params.subNodeAt(1);
         String cipherId = cipherParams.getOidString();
         byte[] iv = cipherParams.getContents();
         String kdfName;
         byte nameKey;
         String cipherName;
         if (kdfId.equals(IntTextFormatter.formatTriple2(17775, 18, 17))) {
            kdfName = IntTextFormatter.formatTriple2(17793, 10, 2);
            if (cipherId.equals(IntTextFormatter.formatTriple2(17895, 23, 83))) {
               nameKey = 41;
               cipherName = IntTextFormatter.formatTriple2(17918, 11, nameKey);
            } else if (cipherId.equals(IntTextFormatter.formatTriple2(17929, 22, 121))) {
               nameKey = 31;
               cipherName = IntTextFormatter.formatTriple2(17951, 11, nameKey);
            } else {
               if (!cipherId.equals(IntTextFormatter.formatTriple2(17962, 18, 23))) {
                  throw new CryptoException(271, IntTextFormatter.formatTriple2(17992, 98, 92) + cipherId);
               }

               nameKey = 28;
               cipherName = IntTextFormatter.formatTriple2(17980, 12, nameKey);
            }

            return CertificateUtil.cipherData(data, this.password, cipherName, salt, false, kdfName, iterations, iv);
         }

         throw new CryptoException(271, IntTextFormatter.formatTriple2(17803, 92, 96) + kdfId);
      } else {
         int keyBits;
         if (algorithmId.equals(Labels3.textConstant34)) {
            keyBits = 128;
         } else if (algorithmId.equals(Labels3.textConstant35)) {
            keyBits = 40;
         } else if (algorithmId.equals(Labels3.textConstant36)) {
            keyBits = 192;
         } else if (algorithmId.equals(Labels3.textConstant37)) {
            keyBits = 128;
         } else if (algorithmId.equals(Labels3.textConstant38)) {
            keyBits = 128;
         } else if (algorithmId.equals(Labels3.textConstant39)) {
            keyBits = 40;
         } else {
            keyBits = 0;
         }

         byte[] encodedParams = algorithmParams.toByteArray();
         TaggedPair pbeParams = new TaggedPair();
         pbeParams.parse(encodedParams, 0);
         PasswordKeyDeriver deriver = new PasswordKeyDeriver();
         deriver.salt = pbeParams.first.content;
         deriver.algorithm = IntTextFormatter.formatTriple2(18090, 4, 98);
         deriver.password = this.password;

         try {
            byte[] key = deriver.deriveKeyOnes(pbeParams.second.value, keyBits / 8);
            byte[] iv = deriver.deriveKeyTwos(pbeParams.second.value, 8);
            if (!algorithmId.equals(Labels3.textConstant34) && !algorithmId.equals(Labels3.textConstant35)) {
               CipherFactory cipher;
               if (!algorithmId.equals(Labels3.textConstant36) && !algorithmId.equals(Labels3.textConstant37)) {
                  if (!algorithmId.equals(Labels3.textConstant38) && !algorithmId.equals(Labels3.textConstant39)) {
                     return Constants.EMPTY_BYTES;
                  } else {
                     cipher = IntUtil.parseKeyParameter(IntTextFormatter.formatTriple2(18098, 3, 8));
                     cipher.padding = 2;
                     cipher.mode = 1;
                     cipher.setKeySize(keyBits);
                     return cipher.createDecryptor(key, iv).processBytes(data, 0, data.length);
                  }
               } else {
                  cipher = IntUtil.parseKeyParameter(IntTextFormatter.formatTriple2(18094, 4, 37));
                  cipher.padding = 2;
                  cipher.mode = 1;
                  return cipher.createDecryptor(key, iv).processBytes(data, 0, data.length);
               }
            } else {
               return Decoder.decryptAes(data, key);
            }
         } catch (Exception e) {
            throw new CryptoException(e, 271, IntTextFormatter.formatTriple2(18101, 69, 93));
         }
      }
   }
}
