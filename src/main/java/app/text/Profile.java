package app.text;

/** SHA3-224 (listed with the other SHA-3 sizes beside Sha384Digest) over java.security.MessageDigest. */
public class Profile extends FileResource {
    public Profile() {
        super("SHA3-224", null);
        bufferLength = 224;
    }
}
