/*
 * Resolves requested algorithm names to engine objects. Each getter checks the name against a key
 * set inherited from DefaultProvider and either builds a matching engine or throws
 * CryptoException2. The error message is built from encoded text plus the requested name.
 * getDigestById reuses getDigest. getSigner, getDigest and getParameters throw through rethrow, so
 * the checked exception escapes methods that do not declare it.
 */
package app.text;

public class AlternateProvider extends DefaultProvider
{
    public static final String ALGORITHM_NAME = StringDecoder.lookup(0x87a, 0x29, 0x5);

    @Override
    public String getName()
    {
        return ALGORITHM_NAME;
    }

    @Override
    public CipherEngine2 getSigner(String algorithm)
    {
        // Lowercasing first makes the levelKeys lookup case-insensitive for lowercase entries, and
        // HmacEngine receives the lowercased name.
        String name = algorithm.toLowerCase();
        if (!levelKeys.contains(name))
        {
            throw rethrow(new CryptoException2(StringBuilderFactory.appendCode(0x972, 0x10, 0x44, StringBuilderFactory.appendCodeAndSuffix(0x94a, 0x28, 0x4c, new StringBuilder(), algorithm))));
        }
        return new HmacEngine(name);
    }

    @Override
    public Digest getDigest(String algorithm)
    {
        String name = algorithm.toLowerCase();
        if (!methodKeys.contains(name))
        {
            throw rethrow(new CryptoException2(StringBuilderFactory.appendCode(0x93a, 0x10, 0x2b, StringBuilderFactory.appendCodeAndSuffix(0x918, 0x22, 0x4a, new StringBuilder(), algorithm))));
        }
        // Four specific accepted names are rewritten to another name before the FileResource is
        // built; any other accepted name passes through unchanged.
        if (StringDecoder.lookup(0x8e4, 0x6, 0x50).equals(name))
        {
            name = StringDecoder.lookup(0x8ea, 0x7, 0x6c);
        }
        else if (StringDecoder.lookup(0x8f1, 0x6, 0x7d).equals(name))
        {
            name = StringDecoder.lookup(0x8f7, 0x7, 0x50);
        }
        else if (StringDecoder.lookup(0x8fe, 0x6, 0x5e).equals(name))
        {
            name = StringDecoder.lookup(0x904, 0x7, 0x5c);
        }
        else if (StringDecoder.lookup(0x90b, 0x6, 0x24).equals(name))
        {
            name = StringDecoder.lookup(0x911, 0x7, 0x19);
        }
        return new FileResource(name, null);
    }

    @Override
    public CipherFactory getCipher(String id) throws CryptoException2
    {
        String id2 = id.toLowerCase();
        // Two names skip the tagKeys check and yield an AesCipherFactory; every other name must
        // pass that check and yields a JceCipherSpec.
        if (id2.equals(StringDecoder.lookup(0x9c7, 0x7, 0x7d))
                || id2.equals(StringDecoder.lookup(0x9ce, 0x6, 0x53)))
        {
            return new AesCipherFactory(id2, null);
        }
        else
        {
            if (!tagKeys.contains(id))
            {
                throw new CryptoException2(StringBuilderFactory.appendCode(0x9fb, 0x10, 0x0, StringBuilderFactory.appendCodeAndSuffix(0x9d4, 0x27, 0x55, new StringBuilder(), id)));
            }
            return new JceCipherSpec(id2, null);
        }
    }

    @Override
    public ByteSink getKeyFactory(String name) throws CryptoException2
    {
        String lowerName = name.toLowerCase();
        // One alias is mapped to another name before the modeKeys check, so it is accepted
        // whenever its target is; the error message still quotes the name as passed in.
        if (lowerName.equals(StringDecoder.lookup(0x982, 0x3, 0x70)))
        {
            lowerName = StringDecoder.lookup(0x985, 0x7, 0x52);
        }
        if (!modeKeys.contains(lowerName))
        {
            throw new CryptoException2(StringBuilderFactory.appendCode(0x9b7, 0x10, 0x41, StringBuilderFactory.appendCodeAndSuffix(0x98c, 0x2b, 0x2e, new StringBuilder(), name)));
        }
        return new BasicKeyFactory(lowerName);
    }

    // same lookup as getDigest
    @Override
    public Digest getDigestById(String id)
    {
        return getDigest(id);
    }

    @Override
    public Delegate getParameters(String id)
    {
        // Unlike the other getters, this one does not lowercase the id, and two literal ids are
        // accepted on top of headerKeys.
        if (headerKeys.contains(id)
                || id.equals(StringDecoder.lookup(0x8a3, 0x4, 0x6b))
                || id.equals(StringDecoder.lookup(0x8a7, 0x5, 0x47)))
        {
            return new ModernDelegate(id);
        }
        else
        {
            throw rethrow(new CryptoException2(StringBuilderFactory.appendCode(0x8d4, 0x10, 0x26, StringBuilderFactory.appendCodeAndSuffix(0x8ac, 0x28, 0xe, new StringBuilder(), id))));
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as an unchecked type at each call site, so the cast is erased and the
        // original checked exception propagates; the RuntimeException return type only lets
        // callers write throw rethrow(...).
        throw (T) thrown;
    }
}
