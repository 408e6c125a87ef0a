/*
 * Supplies the sponge parameters LongDigest asks for: the padding byte 0x1f and a rate taken from
 * blockBytes, which is 0 until it is set.
 */
package app.text;

/**
 * Keccak sponge with the FIPS 202 SHAKE padding, an extendable output: blockBytes is the rate in
 * bytes and bufferLength the output in bits, read when the digest is finished.
 */
public class SpecBase extends LongDigest {
    public int blockBytes;

    @Override
    public int paddingByte() {
        return 0x1f;
    }

    @Override
    public int rateBytes() {
        return blockBytes;
    }
}
