/*
 * Holds ten int fields describing a suite. It can be built empty, or with every field given at
 * once.
 */
package app.text;

public class SuiteParams {
    public int id;
    public int code;
    public int keyLength;
    public int macLength;
    public int ivLength;
    public int blockLength;
    public int hashLength;
    public int flags;
    public int mode;
    public int rank;

    /**
     * Leaves every field at zero.
     */
    public SuiteParams() {
        return;
    }

    /**
     * Each argument is copied to the field of the same name, in declaration order.
     */
    public SuiteParams(int id, int code, int keyLength, int macLength, int ivLength, int blockLength, int hashLength, int flags, int mode, int rank) {
        this.id = id;
        this.code = code;
        this.keyLength = keyLength;
        this.macLength = macLength;
        this.ivLength = ivLength;
        this.blockLength = blockLength;
        this.hashLength = hashLength;
        this.flags = flags;
        this.mode = mode;
        this.rank = rank;
    }
}
