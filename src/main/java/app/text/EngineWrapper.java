/*
 * Wraps one engine object behind a single API and picks a backend on every call with
 * CryptoProvider.isNativeProvider(). When that check is true, each method casts the engine to
 * ModernDelegate. Otherwise it casts to EdSigner and works with its keyState and flags. Several
 * setters do nothing, and some getters return fixed values, under the native provider. On the
 * EdSigner side, transform and deriveKey always throw once isClosed is set, so setSealed(true)
 * stops all key derivation.
 */
package app.text;

public class EngineWrapper {
   /**
    * Must be a ModernDelegate when the native provider is active and an EdSigner otherwise. The
    * casts throw ClassCastException if it is the wrong type.
    */
   public Delegate engine;

   public EngineWrapper(Delegate engine) {
      this.engine = engine;
   }

   /**
    * Reads curveId under the native provider and keyState.type otherwise. setIterationCount writes
    * the same two fields.
    */
   public int getIterationCount() {
      return CryptoProvider.isNativeProvider() ? ((ModernDelegate)this.engine).curveId : ((EdSigner)this.engine).keyState.type;
   }

   /**
    * Does nothing under the native provider, so isProcessing there keeps returning false.
    */
   public void setProcessing(boolean processing) {
      if (!CryptoProvider.isNativeProvider()) {
         ((EdSigner)this.engine).hasPrivateKey = processing;
      }

   }

   /**
    * Under the native provider, both key references are set to null. Otherwise the reset is left
    * to keyState.
    */
   public void reset() {
      if (CryptoProvider.isNativeProvider()) {
         ((ModernDelegate)this.engine).privateKey = null;
         ((ModernDelegate)this.engine).publicKey = null;
      } else {
         ((EdSigner)this.engine).keyState.reset();
      }

   }

   public void setSealed(boolean sealed) {
      if (!CryptoProvider.isNativeProvider()) {
         ((EdSigner)this.engine).isClosed = sealed;
      }

   }

   public boolean isReady() {
      // The native provider always reports true, and setReady has no effect there.
      return CryptoProvider.isNativeProvider() ? true : ((EdSigner)this.engine).prehashEnabled;
   }

   public void setReady(boolean ready) {
      if (!CryptoProvider.isNativeProvider()) {
         ((EdSigner)this.engine).prehashEnabled = ready;
      }

   }

   public boolean isProcessing() {
      return CryptoProvider.isNativeProvider() ? false : ((EdSigner)this.engine).hasPrivateKey;
   }

   public Payload getKey(boolean flag) {
      return CryptoProvider.isNativeProvider() ? (Payload)((ModernDelegate)this.engine).generateKey(flag) : ((EdSigner)this.engine).generateKey(flag);
   }

   /**
    * Throws under the native provider. On the EdSigner side it returns without doing anything.
    */
   public void checkSupported() {
      if (CryptoProvider.isNativeProvider()) {
         throw new CryptoException(IntTextFormatter.formatIntsAlt2(1275, 37, 57));
      }
   }

   public void setIterationCount(int count) {
      if (CryptoProvider.isNativeProvider()) {
         ((ModernDelegate)this.engine).curveId = count;
      } else {
         ((EdSigner)this.engine).keyState.type = count;
      }

   }

   public void setKey(Payload key) throws CryptoException2 {
      if (CryptoProvider.isNativeProvider()) {
         ((ModernDelegate)this.engine).loadKey(key);
      } else {
         ((EdSigner)this.engine).checkAndSetKey(key);
      }

   }

   public boolean verify(byte[] data, byte[] signature) throws CryptoException2 {
      // The native call adds an empty string and false. The EdSigner call takes only the data and
      // the signature.
      return CryptoProvider.isNativeProvider() ? ((ModernDelegate)this.engine).verify(data, "", signature, false) : ((EdSigner)this.engine).verify(data, signature);
   }

   public byte[] transform(Payload key, int mode, byte[] context, byte[] data, byte[] extra) throws CryptoException2 {
      if (CryptoProvider.isNativeProvider()) {
         return ((ModernDelegate)this.engine).deriveKeyMaterial(key, mode, context, data, extra);
      } else {
         EdSigner signer = (EdSigner)this.engine;
         // A closed signer never returns data here: each path either rejects the inputs with a
         // CryptoException or ends in the CryptoException below.
         if (signer.isClosed) {
            // Key types 5 and 6 are rejected before the mode or the key is looked at.
            if (signer.keyState.isType5() || signer.keyState.isType6()) {
               throw new CryptoException(StringTable.decode(449, 36, 27));
            }

            // The mode chooses the label. Modes 7 to 11 use SHORT_LABEL, 12 uses
            // SECOND_SHORT_LABEL, 99 uses LONG_LABEL, and any other mode keeps LABEL. For example,
            // mode 9 gives SHORT_LABEL.
            String algorithmName = EdSigner.LABEL;
            if (mode >= 7 && mode <= 11) {
               algorithmName = EdSigner.SHORT_LABEL;
            } else if (mode == 12) {
               algorithmName = EdSigner.SECOND_SHORT_LABEL;
            } else if (mode == 99) {
               algorithmName = EdSigner.LONG_LABEL;
            }

            signer.checkKeyCompatible(key);
            // The == reference test works because algorithmName is only ever assigned from these
            // same constant fields.
            if (algorithmName == EdSigner.SECOND_SHORT_LABEL && (context == null || data == null || data.length == 0 || context.length == 0)) {
               throw new CryptoException(StringTable.decode(683, 33, 102));
            }

            if (algorithmName == EdSigner.SECOND_SHORT_LABEL && data.length != 64) {
               throw new CryptoException(StringTable.decode(716, 30, 13));
            }

            if (algorithmName == EdSigner.SECOND_SHORT_LABEL && (context == null || context.length <= 0)) {
               throw new CryptoException(StringTable.decode(746, 27, 39));
            }

            // Inputs that pass every check still end here, with error code 702.
            throw new CryptoException(702, StringTable.decode(773, 16, 125));
         } else {
            byte[] result;
            // Mode 12 needs a non-empty context and data of exactly 64 bytes. These are checked
            // before any key work.
            if (mode == 12) {
               if (context == null || data == null || data.length == 0 || context.length == 0) {
                  throw new CryptoException(StringTable.decode(1139, 33, 119));
               }

               if (data.length != 64) {
                  throw new CryptoException(StringTable.decode(1172, 30, 28));
               }

               if (context.length <= 0) {
                  throw new CryptoException(StringTable.decode(1202, 27, 117));
               }
            }

            // Checks the signer's own key state before testing whether the peer key is compatible.
            signer.checkKeyState();
            signer.checkKeyCompatible(key);
            // Legacy key types take their own material from publicKey, and all other types take it
            // from secondKey.
            if (signer.keyState.isLegacyType()) {
               result = EdSigner.deriveKeyBytes(signer.keyState.publicKey, key, false);
            } else {
               result = EdSigner.deriveKeyBytes(signer.keyState.secondKey, key, false);
            }

            if (mode == 12) {
               // prefix the data with the context when one is given
               if (context != null && context.length > 0) {
                  // The result is context followed by data. For example, a 16-byte context and
                  // 64-byte data give 80 bytes.
                  byte[] combined = new byte[data.length + context.length];
                  System.arraycopy(context, 0, combined, 0, context.length);
                  System.arraycopy(data, 0, combined, context.length, data.length);
                  data = combined;
               }

               result = CryptoUtil.xorHalves(result, data, 48);
            } else if (mode != 99) {
               result = EdSigner.transformWithMode(mode, context, result, data, extra);
            }

            return result;
         }
      }
   }

   public byte[] deriveKey(Payload key, String digestName, byte[] first, byte[] second, byte[] third, byte[] fourth, byte[] fifth) throws CryptoException2 {
      if (CryptoProvider.isNativeProvider()) {
         return ((ModernDelegate)this.engine).deriveSessionKey(key, digestName, first, second, third, fourth, fifth);
      } else {
         EdSigner signer = (EdSigner)this.engine;
         if (signer.isClosed) {
            // The digest name is upper-cased before comparison, so a match ignores case. An empty
            // or null name is accepted.
            if (digestName != null && digestName.length() > 0 && !digestName.toUpperCase().equals(StringTable.decode(485, 6, 77))) {
               throw new CryptoException(StringTable.decode(491, 31, 5));
            }

            signer.checkKeyCompatible(key);
            if (first == null || first.length <= 0) {
               throw new CryptoException(StringTable.decode(789, 30, 106));
            }

            if (second == null || second.length <= 0) {
               throw new CryptoException(StringTable.decode(819, 29, 48));
            }

            // A closed signer never derives a key: with a non-empty third input it throws
            // CryptoException, otherwise CryptoException.
            if (third != null && third.length > 0) {
               throw new CryptoException(702, StringTable.decode(878, 16, 8));
            }

            throw new CryptoException(StringTable.decode(848, 30, 78));
         } else {
            // With no digest name given, a fixed default name is used.
            if (digestName == null || digestName.length() == 0) {
               digestName = StringTable.decode(522, 6, 54);
            }

            signer.checkKeyState();
            signer.checkKeyCompatible(key);
            // first, second and third must each be non-empty, and they are checked in that order.
            // The matching errors come from the else branches below.
            if (first != null && first.length > 0) {
               if (second != null && second.length > 0) {
                  if (third != null && third.length > 0) {
                     byte[] shared;
                     if (signer.keyState.isLegacyType()) {
                        shared = EdSigner.deriveKeyBytes(signer.keyState.publicKey, key, false);
                     } else {
                        shared = EdSigner.deriveKeyBytes(signer.keyState.secondKey, key, false);
                     }

                     byte[] otherInfo = EdSigner.concatArrays(first, second, third, fourth, fifth);
                     Digest digest = IntUtil.lookupKeyParams(digestName);
                     // Both sizes are in bytes. For example, a bufferLength of 512 and a key
                     // length of 256 give a 64-byte output, 32-byte blocks and two counter passes.
                     // blockCount is never less than 1.
                     int outputLength = digest.bufferLength / 8;
                     int blockLength = IntUtil.getKeyLength(digest) / 8;
                     int blockCount = outputLength / blockLength;
                     if (blockCount < 1) {
                        blockCount = 1;
                     }

                     byte[] output = new byte[outputLength];

                     // each block hashes a 4-byte counter, the shared secret and the other info
                     for(int counter = 1; counter <= blockCount; ++counter) {
                        byte[] counterBytes = ByteUtil.intToBytesN(counter, 4);
                        // The digest is reset so that each counter block is hashed independently.
                        digest.reset();
                        int length = counterBytes.length;
                        digest.update(counterBytes, 0, length);
                        System.arraycopy(counterBytes, 0, counterBytes, 0, length);
                        length = shared.length;
                        digest.update(shared, 0, length);
                        System.arraycopy(shared, 0, shared, 0, length);
                        // After this call, the digest for the block is read from lastDigest.
                        digest.processBytes(otherInfo, 0, otherInfo.length);
                        // Counter n fills the output from offset (n-1)*blockLength. With 32-byte
                        // blocks, counter 2 writes bytes 32 to 63.
                        System.arraycopy(digest.lastDigest, 0, output, (counter - 1) * blockLength, blockLength);
                     }

                     return output;
                  } else {
                     throw new CryptoException(StringTable.decode(1288, 30, 83));
                  }
               } else {
                  throw new CryptoException(StringTable.decode(1259, 29, 105));
               }
            } else {
               throw new CryptoException(StringTable.decode(1229, 30, 18));
            }
         }
      }
   }
}
