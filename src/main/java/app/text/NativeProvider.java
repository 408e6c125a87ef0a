/*
 * Resolves algorithm ids to new implementation objects, using five id lists filled in the
 * constructor plus a few single-id comparisons inside the getters. Each getter lower-cases its
 * argument, so lookups ignore case, then returns a new object on a match or throws
 * CryptoException2 whose message is built from the argument as given. getDigest, getSigner and
 * getParameters carry @SneakyThrows, so that exception leaves them without a throws clause, and
 * getDigestById just delegates to getDigest.
 */
package app.text;

import java.util.List;
import java.util.Vector;

import lombok.SneakyThrows;

public class NativeProvider extends CryptoProvider {
    /**
     * The getters test these lists with contains after lower-casing the id, so an entry must
     * itself be lower-case to ever match.
     */
    public List protocols, fileKinds, archiveKinds, dataKinds, mediaKinds;
    /**
     * getName reports schemeName; resourceSuffix is passed to each cipher and digest object built
     * here.
     */
    public static final String schemeName = StringDecoder.decode(2571, 42, 0);
    public static final String resourceSuffix = StringDecoder.decode(2613, 6, 121);

    public NativeProvider() {
        super();
        // Lists are filled once here; the getters only read them.
        protocols = new Vector();
        fileKinds = new Vector();
        archiveKinds = new Vector();
        dataKinds = new Vector();
        mediaKinds = new Vector();
        protocols.add(StringDecoder.decode(2619, 3, 76));
        protocols.add(StringDecoder.decode(2622, 5, 0));
        protocols.add(StringDecoder.decode(2627, 3, 76));
        fileKinds.add(StringDecoder.decode(2630, 4, 61));
        fileKinds.add(StringDecoder.decode(2634, 6, 117));
        fileKinds.add(StringDecoder.decode(2640, 7, 20));
        fileKinds.add(StringDecoder.decode(2647, 6, 87));
        fileKinds.add(StringDecoder.decode(2653, 7, 82));
        fileKinds.add(StringDecoder.decode(2660, 6, 9));
        fileKinds.add(StringDecoder.decode(2666, 7, 15));
        fileKinds.add(StringDecoder.decode(2673, 6, 81));
        fileKinds.add(StringDecoder.decode(2679, 7, 52));
        archiveKinds.add(StringDecoder.decode(2686, 8, 86));
        archiveKinds.add(StringDecoder.decode(2694, 10, 85));
        archiveKinds.add(StringDecoder.decode(2704, 10, 47));
        archiveKinds.add(StringDecoder.decode(2714, 10, 28));
        archiveKinds.add(StringDecoder.decode(2724, 10, 123));
        dataKinds.add(StringDecoder.decode(2734, 7, 120));
        dataKinds.add(StringDecoder.decode(2741, 10, 112));
        mediaKinds.add(StringDecoder.decode(2751, 3, 114));
        mediaKinds.add(StringDecoder.decode(2754, 7, 73));
        mediaKinds.add(StringDecoder.decode(2761, 4, 25));
        mediaKinds.add(StringDecoder.decode(2765, 9, 63));
    }

    @Override
    public CipherFactory getCipher(String cipherId) throws CryptoException2 {
        // getCipher does not use the lists: three fixed ids yield a JceCipherSpec and three others
        // an AesCipherFactory, each given the lower-cased id and resourceSuffix.
        String id = cipherId.toLowerCase();
        if (id.equals(StringDecoder.decode(3074, 3, 15))
                || id.equals(StringDecoder.decode(3077, 4, 63))
                || id.equals(StringDecoder.decode(3081, 9, 122)))
            return new JceCipherSpec(id, resourceSuffix);
        else if (id.equals(StringDecoder.decode(3090, 7, 0))
                || id.equals(StringDecoder.decode(3097, 6, 96))
                || id.equals(StringDecoder.decode(3103, 7, 95)))
            return new AesCipherFactory(id, resourceSuffix);
        // The message uses the caller's original id, not the lower-cased one.
        throw new CryptoException2(StringBuilderFactory.appendCode(3149, 16, 123, StringBuilderFactory.appendCodeAndSuffix(3110, 39, 44, new StringBuilder(), cipherId)));
    }

    @Override
    @SneakyThrows
    public Digest getDigest(String digestId) {
        String id = digestId.toLowerCase();
        if (fileKinds.contains(id))
            return new FileResource(id, resourceSuffix);
        // Two specific ids throw with a different message from the fallback below; neither path
        // returns a digest.
        if (id.equals(StringDecoder.decode(2834, 3, 59))
                || id.equals(StringDecoder.decode(2837, 3, 119)))
            throw new CryptoException2(StringBuilderFactory.appendCode(2856, 43, 50, StringBuilderFactory.appendCodeAndSuffix(2840, 16, 91, new StringBuilder(), digestId)));
        throw new CryptoException2(StringBuilderFactory.appendCode(2933, 16, 58, StringBuilderFactory.appendCodeAndSuffix(2899, 34, 61, new StringBuilder(), digestId)));
    }

    @Override
    public Digest getDigestById(String digestId) {
        return getDigest(digestId);
    }

    @Override
    public ByteSink getKeyFactory(String generatorId) throws CryptoException2 {
        String id = generatorId.toLowerCase();
        // One id is rewritten to another before the dataKinds lookup, so both names resolve to the
        // same SecureRandomSource id.
        if (id.equals(StringDecoder.decode(3005, 3, 106)))
            id = StringDecoder.decode(3008, 7, 63);
        if (dataKinds.contains(id))
            return new SecureRandomSource(id);
        throw new CryptoException2(StringBuilderFactory.appendCode(3058, 16, 70, StringBuilderFactory.appendCodeAndSuffix(3015, 43, 22, new StringBuilder(), generatorId)));
    }

    @Override
    @SneakyThrows
    public CipherEngine2 getSigner(String signerId) {
        String id = signerId.toLowerCase();
        if (archiveKinds.contains(id))
            return new HmacEngine(id);
        throw new CryptoException2(StringBuilderFactory.appendCode(2989, 16, 50, StringBuilderFactory.appendCodeAndSuffix(2949, 40, 15, new StringBuilder(), signerId)));
    }

    @Override
    @SneakyThrows
    public Delegate getParameters(String encodingId) {
        String id = encodingId.toLowerCase();
        // Besides the protocols list, one extra fixed id is accepted here.
        if (protocols.contains(id)
                || id.equals(StringDecoder.decode(2774, 4, 107)))
            return new ModernDelegate(id);
        throw new CryptoException2(StringBuilderFactory.appendCode(2818, 16, 51, StringBuilderFactory.appendCodeAndSuffix(2778, 40, 79, new StringBuilder(), encodingId)));
    }

    @Override
    public String getName() {
        return schemeName;
    }

}
