/*
 * Builds AES-CCM transforms that collect every chunk of a message and then run CcmCodec.processCcm
 * once over all of it, since CCM needs the whole message length before it can start. An encryptor
 * starts from a zeroed tag of the chosen length, and getIv hands that tag back afterwards. A
 * decryptor is given the expected tag instead. Each Ccm reads the spec's tag length once, when it
 * is built.
 */
package app.text;

/**
 * AES-CCM spec (CcmCodec is its catalogue entry): key, nonce (7 to 13 bytes), AAD and tag as in
 * CipherSpecBase; the transforms run CcmCodec.processCcm over the whole message.
 */
public class CipherBase extends CipherSpecBase {
    public CipherBase() {
        ranges = new KeySizeRange[] {new KeySizeRange(32, 128, 16)};
        keySizes = new KeySizeRange[] {new KeySizeRange(128, 256, 64)};
        // blockSizes bounds the nonce length: 56 to 104 bits is the 7 to 13 bytes CCM takes.
        blockSizes = new KeySizeRange[] {new KeySizeRange(56, 104, 8)};
        keySize = 256;
        // 96 bits selects a 12-byte nonce by default.
        blockSize = 96;
        setKeyLength(128);
    }

    @Override
    public CipherTransform buildEncryptor(byte[] key, byte[] nonce, byte[] aad) {
        return new Ccm(key, nonce, aad, null, true);
    }

    @Override
    public CipherTransform buildDecryptor(byte[] key, byte[] nonce, byte[] aad, byte[] tag) {
        return new Ccm(key, nonce, aad, tag, false);
    }

    /** One CCM message; getIv gives the tag after encryption, setIv takes it before decryption. */
    public class Ccm implements CipherTransform {
        public CcmParams params = new CcmParams();
        public boolean encrypt;
        public ByteAccumulator pending = new ByteAccumulator();

        public Ccm(byte[] key, byte[] nonce, byte[] aad, byte[] tag, boolean encrypt) {
            params.key = key;
            params.nonce = nonce;
            params.associatedData = aad;
            // selectedLength is in bits and is copied when the Ccm is built, so a 128-bit setting
            // gives a 16-byte tag. Changing the length later does not affect transforms already
            // made.
            params.macSize = selectedLength / 8;
            params.mac = tag != null ? tag : new byte[params.macSize];
            this.encrypt = encrypt;
        }

        @Override
        public int processInto(byte[] input, int inOff, int inLen, byte[] output, int outOff) {
            // This only buffers and outputs nothing until processBytes, which is why 0 bytes are
            // reported.
            pending.writePartial(ByteUtil.subArray(input, inOff, inLen), inLen);
            return 0;
        }

        @Override
        public byte[] processBytes(byte[] input, int off, int len) {
            pending.writePartial(ByteUtil.subArray(input, off, len), len);
            byte[] data = pending.toBytes();
            // Clearing before processing means a later call starts a new message instead of
            // appending to this one.
            pending.clear();
            // processCcm works in place on data, which is then returned. On encryption params.mac
            // ends up holding the tag; on decryption it holds the tag to check.
            CcmCodec.processCcm(params, data, 0, data.length, encrypt);
            return data;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public byte[] getIv() {
            return params.mac;
        }

        @Override
        public void setIv(byte[] tag) {
            params.mac = tag;
        }
    }
}
