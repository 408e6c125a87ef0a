/*
 * Digest built on LongStateDigest2. Its reset runs the superclass reset and then overwrites all
 * eight 64-bit state words with fixed starting values; clone copies the state into a new instance.
 */
package app.text;

public class Sha512Digest extends LongStateDigest2 {

    public Sha512Digest() {
        bufferLength = 224;
        reset();
    }

    @Override
    public Object clone() {
        final Sha512Digest clone = new Sha512Digest();
        copyTo(clone);
        return clone;
    }

    @Override
    public void reset() {
        super.reset();

        state[0] = 0x8c3d37c819544da2L;
        state[1] = 0x73e1996689dcd4d6L;
        state[2] = 0x1dfab7ae32ff9c82L;
        state[3] = 0x679dd514582f9fcfL;
        state[4] = 0x0f6d2b697bd44da8L;
        state[5] = 0x77e36f7304c48942L;
        state[6] = 0x3f9d85a86a1d36c8L;
        state[7] = 0x1112e6ad91d692a1L;
    }
}
