/*
 * Resolves algorithm names to new implementation objects for digests, ciphers, key factories,
 * signers and parameter sets, and reports a fixed provider name. Each lookup lowercases the given
 * name, compares it with decoded string constants in a fixed order, and returns a new instance for
 * the first match, so returned objects share no state. If nothing matches, a CryptoException2 is
 * thrown with a message built around the requested name. A null name fails at toLowerCase with a
 * NullPointerException.
 */
package app.text;

import java.util.List;
import java.util.Vector;

public class DefaultProvider extends CryptoProvider
{
	/**
	 * Decoded once during class initialization and returned by getName for every instance.
	 */
	public static final String defaultName = StringDecoder.decode(1103,35,30);
	
	/**
	 * The constructor fills these lists in insertion order with five header, thirteen method,
	 * seven level, three mode and eleven tag entries.
	 */
	public List headerKeys;
	public List methodKeys;
	public List levelKeys;
	public List modeKeys;
	public List tagKeys;
	
	public DefaultProvider()
	{
		// A Vector keeps entries in the order they are added, so each index position matches the
		// order of the add calls below.
		headerKeys = new Vector();
		headerKeys.add(StringDecoder.decode(1138,3,1));
		headerKeys.add(StringDecoder.decode(1141,3,54));
		headerKeys.add(StringDecoder.decode(1144,7,61));
		headerKeys.add(StringDecoder.decode(1151,5,98));
		headerKeys.add(StringDecoder.decode(1156,5,118));
		
		methodKeys = new Vector();
		methodKeys.add(StringDecoder.decode(1161,4,54));
		methodKeys.add(StringDecoder.decode(1165,6,40));
		methodKeys.add(StringDecoder.decode(1171,7,3));
		methodKeys.add(StringDecoder.decode(1178,6,66));
		methodKeys.add(StringDecoder.decode(1184,7,69));
		methodKeys.add(StringDecoder.decode(1191,6,72));
		methodKeys.add(StringDecoder.decode(1197,7,70));
		methodKeys.add(StringDecoder.decode(1204,6,23));
		methodKeys.add(StringDecoder.decode(1210,7,90));
		methodKeys.add(StringDecoder.decode(1217,3,45));
		methodKeys.add(StringDecoder.decode(1220,3,31));
		methodKeys.add(StringDecoder.decode(1223,3,27));
		methodKeys.add(StringDecoder.decode(1226,7,97));
		
		levelKeys = new Vector();
		levelKeys.add(StringDecoder.decode(1233,8,31));
		levelKeys.add(StringDecoder.decode(1241,10,22));
		levelKeys.add(StringDecoder.decode(1251,7,5));
		levelKeys.add(StringDecoder.decode(1258,10,54));
		levelKeys.add(StringDecoder.decode(1268,10,53));
		levelKeys.add(StringDecoder.decode(1278,10,43));
		levelKeys.add(StringDecoder.decode(1288,13,78));
		
		modeKeys = new Vector();
		modeKeys.add(StringDecoder.decode(1301,3,6));
		modeKeys.add(StringDecoder.decode(1304,3,122));
		modeKeys.add(StringDecoder.decode(1307,9,27));
		
		tagKeys = new Vector();
		tagKeys.add(StringDecoder.decode(1316,3,53));
		tagKeys.add(StringDecoder.decode(1319,6,39));
		tagKeys.add(StringDecoder.decode(1325,4,104));
		tagKeys.add(StringDecoder.decode(1329,9,64));
		tagKeys.add(StringDecoder.decode(1338,3,29));
		tagKeys.add(StringDecoder.decode(1341,5,118));
		tagKeys.add(StringDecoder.decode(1346,7,112));
		tagKeys.add(StringDecoder.decode(1353,8,108));
		tagKeys.add(StringDecoder.decode(1361,7,25));
		tagKeys.add(StringDecoder.decode(1368,17,82));
		tagKeys.add(StringDecoder.decode(1385,7,92));
	}

	@Override
	public Digest getDigest(String name)
	{
		try
		{
			// Matching ignores case only because the input is lowercased; a decoded constant can
			// match only if it is itself lowercase.
			String algName = name.toLowerCase();
			// Several branches accept two or three alias spellings for one class, and the first
			// matching branch in this chain decides the result.
			if (algName.equals(StringDecoder.decode(1483,4,98)) || algName.equals(StringDecoder.decode(1487,5,49)))
				return new Encoder();
			else if (algName.equals(StringDecoder.decode(1492,3,32)))
				return new Md5Digest();
			else if (algName.equals(StringDecoder.decode(1495,3,120)))
				return new Md4Digest();
			else if (algName.equals(StringDecoder.decode(1498,3,14)))
				return new Sha3Digest();
			else if (algName.equals(StringDecoder.decode(1501,7,5)))
				return new CascadeCipher();
			else if (algName.equals(StringDecoder.decode(1508,6,107)) || algName.equals(StringDecoder.decode(1514,7,121)))
				return new Sha224Digest();
			else if (algName.equals(StringDecoder.decode(1521,6,98)) || algName.equals(StringDecoder.decode(1527,7,12)))
				return new Sha256Digest();
			else if (algName.equals(StringDecoder.decode(1534,6,68)) || algName.equals(StringDecoder.decode(1540,7,54)))
				return new AltDigest();
			else if (algName.equals(StringDecoder.decode(1547,6,57)) || algName.equals(StringDecoder.decode(1553,7,104)))
				return new LongStateDigest2();
			else if (algName.equals(StringDecoder.decode(1560,10,97)) || algName.equals(StringDecoder.decode(1570,11,68)))
				return new Sha512Digest();
			else if (algName.equals(StringDecoder.decode(1581,10,37)) || algName.equals(StringDecoder.decode(1591,11,121)))
				return new LongStateDigest();
			else if (algName.equals(StringDecoder.decode(1602,9,81)) || algName.equals(StringDecoder.decode(1611,10,89)) || algName.equals(StringDecoder.decode(1621,5,117)))
				return new Ripemd160Digest();
			else if (algName.equals(StringDecoder.decode(1626,8,88)) || algName.equals(StringDecoder.decode(1634,8,112)))
				return new Profile();
			else if (algName.equals(StringDecoder.decode(1642,8,111)) || algName.equals(StringDecoder.decode(1650,8,16)))
				return new WhirlpoolDigest();
			else if (algName.equals(StringDecoder.decode(1658,8,77)) || algName.equals(StringDecoder.decode(1666,8,73)))
				return new Sha384Digest();
			else if (algName.equals(StringDecoder.decode(1674,8,9)) || algName.equals(StringDecoder.decode(1682,8,109)))
				return new Blake2bDigest();
			else if (algName.equals(StringDecoder.decode(1690,8,77)))
				return new Keccak512Spec();
			else if (algName.equals(StringDecoder.decode(1698,8,117)))
				return new TripleDesSpec();
			else if (algName.equals(StringDecoder.decode(1706,7,63)))
				return new GostDigest();
			// Reached only when no branch matched; the message combines decoded text with the name
			// exactly as passed, before lowercasing.
			throw new CryptoException2(StringBuilderFactory.appendCode(1747,16,123,StringBuilderFactory.appendCodeAndSuffix(1713,34,109,new StringBuilder(),name)));
		}
		catch (Throwable thrown)
		{
			// The throw inside the try is also caught here and rethrown unchanged, so callers
			// receive that CryptoException2 itself and not a wrapper.
			throw rethrow(thrown);
		}
	}
	
	@Override
	public Digest getDigestById(String name)
	{
		// Accepts exactly the same names as getDigest and fails in the same way.
		return getDigest(name);
	}

	@Override
	public CipherFactory getCipher(String name)
		throws CryptoException2
	{
		// There is no rethrow wrapper here because CryptoException2 is declared; an unmatched name
		// reaches the caller as that checked exception.
		String algName = name.toLowerCase();
		if (algName.equals(StringDecoder.decode(1961,3,13)))
			return new KeyScheduler();
		else if (algName.equals(StringDecoder.decode(1964,4,47)) || algName.equals(StringDecoder.decode(1968,9,49)))
			return new IdentityCipher();
		else if (algName.equals(StringDecoder.decode(1977,3,76)))
			return new DesKeyUtils();
		else if (algName.equals(StringDecoder.decode(1980,3,84)))
			return new IdeaUtils();
		else if (algName.equals(StringDecoder.decode(1983,5,43)) || algName.equals(StringDecoder.decode(1988,7,92)))
			return new KeySchedule();
		else if (algName.equals(StringDecoder.decode(1995,8,44)))
			return new BlowfishUtils();
		else if (algName.equals(StringDecoder.decode(2003,7,28)))
			return new AltKeyScheduler();
		else if (algName.equals(StringDecoder.decode(2010,4,84)))
			return new BlockCipher2();
		else if (algName.equals(StringDecoder.decode(2014,3,121)) || algName.equals(StringDecoder.decode(2017,7,119)))
			return new StreamCipherSpec();
		else if (algName.equals(StringDecoder.decode(2024,3,87)))
			return new XteaCipher2();
		else if (algName.equals(StringDecoder.decode(2027,4,101)) || algName.equals(StringDecoder.decode(2031,8,121)))
			return new TeaCipher();
		else if (algName.equals(StringDecoder.decode(2039,5,72)) || algName.equals(StringDecoder.decode(2044,17,7)))
			return new SerpentEngine();
		else if (algName.equals(StringDecoder.decode(2061,8,99)))
			return new BlockCipherUtils();
		else if (algName.equals(StringDecoder.decode(2069,7,52)))
			return new GcmEngine();
		else if (algName.equals(StringDecoder.decode(2076,7,49)))
			return new CcmCodec();
		else if (algName.equals(StringDecoder.decode(2083,8,124)))
			return new AesSpec();
		else if (algName.equals(StringDecoder.decode(2091,17,74)))
			return new SizedCipher();
		else if (algName.equals(StringDecoder.decode(2108,7,63)))
			return new AeadParameters();
		throw new CryptoException2(StringBuilderFactory.appendCode(2154,16,38,StringBuilderFactory.appendCodeAndSuffix(2115,39,32,new StringBuilder(),name)));
	}

	@Override
	public ByteSink getKeyFactory(String name)
		throws CryptoException2
	{
		String algName = name.toLowerCase();
		// Each check returns at once, so these separate if statements act like an else-if chain
		// and only one branch can ever produce the result.
		if (algName.equals(StringDecoder.decode(1887,3,45)))
			return new SecureRandomSource2();
		if (algName.equals(StringDecoder.decode(1890,3,40)))
			return new RC4Cipher();
		if (algName.equals(StringDecoder.decode(1893,9,43)))
			return new EntropyCipher();
		throw new CryptoException2(StringBuilderFactory.appendCode(1945,16,67,StringBuilderFactory.appendCodeAndSuffix(1902,43,47,new StringBuilder(),name)));
	}

	@Override
	public CipherEngine2 getSigner(String name)
	{
		try
		{
			// Hyphens are removed before lowercasing, so "x-y" and "xy" reach the same branch.
			String cname = name.replace("-","");
			String algName = cname.toLowerCase();
			if (algName.equals(StringDecoder.decode(1763,8,92)))
				return new HalfCipherB(null);
			else if (algName.equals(StringDecoder.decode(1771,7,48)))
				return new TaggedBytes(null);
			else if (algName.equals(StringDecoder.decode(1778,10,24)))
				return new Poly1305Signer();
			else if (algName.equals(StringDecoder.decode(1788,10,34)))
				return new HmacDigestOne();
			else if (algName.equals(StringDecoder.decode(1798,10,46)))
				return new HmacSigner();
			else if (algName.equals(StringDecoder.decode(1808,10,109)))
				return new CryptoStateException();
			else if (algName.equals(StringDecoder.decode(1818,13,112)))
				return new HmacDigestTwo();
			// The message uses the name with hyphens removed but in its original case, not the
			// name as passed.
			throw new CryptoException2(StringBuilderFactory.appendCode(1871,16,71,StringBuilderFactory.appendCodeAndSuffix(1831,40,22,new StringBuilder(),cname)));
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	@Override
	public String getName()
	{
		return defaultName;
	}
	
	@Override
	public Delegate getParameters(String name)
	{
		try
		{
			String algName = name.toLowerCase();
			if (algName.equals(StringDecoder.decode(1392,3,19)))
				return new LegacyDelegate();
			else if (algName.equals(StringDecoder.decode(1395,3,105)))
				return new RsaSignatureVerifier();
			else if (algName.equals(StringDecoder.decode(1398,7,28)))
				return new DiffieHellmanEngine();
			else if (algName.equals(StringDecoder.decode(1405,3,87)) || algName.equals(StringDecoder.decode(1408,5,22)) || algName.equals(StringDecoder.decode(1413,4,80)) || algName.equals(StringDecoder.decode(1417,5,65)) || algName.equals(StringDecoder.decode(1422,5,62)))
			{
				// Any of the five accepted spellings leads here. Each call builds a new EdSigner
				// and sets isClosed to false before returning it.
				EdSigner parms = new EdSigner();
				parms.isClosed = false;
				return parms;
			}
			throw new CryptoException2(StringBuilderFactory.appendCode(1467,16,59,StringBuilderFactory.appendCodeAndSuffix(1427,40,119,new StringBuilder(),name)));
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	// Rethrows any throwable, checked or not, without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
