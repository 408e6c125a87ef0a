package app.text;

public class CipherSuiteSpec extends BaseBlockCipher {
    public int gmacTagLen = 0;

    public CipherSuiteSpec() {
        this.keyRanges = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
        this.fixedRanges = new KeySizeRange[]{new KeySizeRange(64, 64, 0)};
        this.gmacTagLen = 64;
        this.blockLength = 64;
        this.ivLength = 64;
        this.keyLength = 128;
        this.wordSize = 1;
        this.roundCount = 1;
    }

    @Override
    public Transform createEncryptor(byte[] keyData, byte[] iv) {
        return new XteaCipher(keyData, iv, this.wordSize, this.roundCount, this.gmacTagLen, this.ivLength);
    }

    @Override
    public void generateKeyMaterial() {
        installKey(IntUtil.randomBytes(this.keyLength / 8));
    }

    @Override
    public void generateIvMaterial() {
        setKey(IntUtil.randomBytes(this.blockLength / 8));
    }

    @Override
    public Transform createDecryptor(byte[] keyData, byte[] iv) {
        return new ShortBlockEngine(keyData, iv, this.wordSize, this.roundCount, this.gmacTagLen, this.ivLength);
    }
}
