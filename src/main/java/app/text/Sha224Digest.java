/*
 * Variant of Sha256Digest whose reset runs the superclass reset and then sets its own eight
 * starting state words; clone copies the state into a fresh instance.
 */
package app.text;

public class Sha224Digest extends Sha256Digest {

    public Sha224Digest() {
        bufferLength = 224;
        reset();
    }

    @Override
    public Object clone() {
        final Sha224Digest clone = new Sha224Digest();
        copyTo(clone);
        return clone;
    }

    @Override
    public void reset() {
        super.reset();

        /* SHA-224 - H0 */
        state[0] = 0xc1059ed8;
        state[1] = 0x367cd507;
        state[2] = 0x3070dd17;
        state[3] = 0xf70e5939;
        state[4] = 0xffc00b31;
        state[5] = 0x68581511;
        state[6] = 0x64f98fa7;
        state[7] = 0xbefa4fa4;
    }
}
