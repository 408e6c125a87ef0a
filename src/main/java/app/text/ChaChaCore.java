/*
 * Wraps a BouncyCastle ChaCha engine as a seekable keystream. init picks the RFC 8439 or original
 * variant by nonce length and seeks to a block, then each process call XORs bytes in place from
 * where the last call stopped. init must run before process, which otherwise meets a null engine.
 */
package app.text;

import org.bouncycastle.crypto.SkippingStreamCipher;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * ChaCha20 keystream (BouncyCastle): a 12-byte nonce gives the RFC 8439 layout, an 8-byte nonce
 * the original one; the stream starts at the given block number and keeps its position.
 */
public class ChaChaCore {
    public SkippingStreamCipher engine;

    public void init(byte[] key, byte[] iv, long blockNumber) {
        engine = iv.length == 12 ? new ChaCha7539Engine() : new ChaChaEngine();
        engine.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        // Blocks are 64 bytes, so block 2 starts at byte offset 128; the multiply is done in long,
        // so large block numbers do not wrap.
        engine.seekTo(blockNumber * 64);
    }

    /** XORs the next buf.length keystream bytes into buf. */
    public void process(byte[] buf) {
        engine.processBytes(buf, 0, buf.length, buf, 0);
    }
}
