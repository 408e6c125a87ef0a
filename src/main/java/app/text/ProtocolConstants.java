package app.text;

/**
 * Constants of the TLS layer: the trusted-certificate marker, the two engine keywords and the
 * finite-field group codes.
 */
public class ProtocolConstants {
    /** A trusted certificate whose encoding is this single '*' byte accepts any server. */
    public static final byte[] EMPTY_MARKER = {'*'};
    /** Keywords of the SSL-provider option; hidden in this build, so placeholders. */
    public static final String CHARSET_ASCII = StringDecoder.decode(0, 8, 17);
    public static final String CHARSET_UTF8 = StringDecoder.decode(8, 8, 29);

    /**
     * Maps an RFC 7919 named-group code (256..260, ffdhe2048..ffdhe8192) to its modulus size in
     * bits; any other value is taken as a size already.
     */
    public static int toProtocolSize(int size) {
        switch (size) {
            case 256: return 2048;
            case 257: return 3072;
            case 258: return 4096;
            case 259: return 6144;
            case 260: return 8192;
            default: return size;
        }
    }
}
