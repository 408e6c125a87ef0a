/*
 * Loads a private key and a list of certificate entries from several input formats, then answers
 * key-store lookups over them. storeSecret is the entry point: it picks a parse path from a
 * numeric keyType and appends parsed certificates to entries as NetOptions records (proxy = parsed
 * FileInfo, host = its subject string). It also sets currentEntry to the parsed key, and builds a
 * self-signed certificate when a key arrives with no new certificate. Lookups such as findEntry,
 * signValue, getPublicKey and listEntries search entries by alias, serial, digest or encoded
 * bytes. findEntry also writes certChainBytes and lastAlias and, when pkcs12Parser is set,
 * switches currentEntry. The static helpers parseKey, collectEntries and decryptPbe turn text,
 * markup trees or passphrases into key material through CertificateUtil.
 */
package app.text;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All state is held in public fields shared by every method. Repeated storeSecret calls append to
 * entries but overwrite currentEntry, certBytes and storePassword.
 */
public class ConfigKeyStore extends Constants implements KeyStoreHandle {
	/**
	 * Key last parsed or selected. Many getters ignore their alias argument and answer from this
	 * field, returning null or false while it is null.
	 */
	public AsymmetricKeyBase currentEntry;
	/**
	 * Passed as keyPassword to every toJavaKey call; stays empty unless a caller assigns it.
	 */
	public String password;
	public static final String PROVIDER_NAME = ErrorStrings.text(0, 14, 127);
	
	/**
	 * Starts with no key, no entries and empty byte arrays. With pkcs12Parser null, findEntry will
	 * not switch keys.
	 */
	public ConfigKeyStore() {
		super(new Object());
		this.currentEntry = null;
		this.password = "";
		this.entries = new Vector();
		this.lastAlias = "";
		this.bootType = 0;
		this.storePassword = "";
		this.certBytes = EMPTY_BYTES;
		this.certChainBytes = EMPTY_BYTES;
		this.attributes = new Hashtable();
		this.pkcs12Parser = null;
	}

	/**
	 * Formats the DN from the issuer field of the decoded structure. This string is what entries
	 * are stored under as host and what alias lookups compare against.
	 */
	public static String getSubjectName(FileInfo fi) {
		String subjectName = CertificateUtil.formatDn(fi.sequenceDecoder.lengthTree.issuer);
		return subjectName;
	}

	/**
	 * Header lines in keyAttributes are read first, then type and encoding choose the parser. Two
	 * types import wrapped data directly. When encoding matches the decode name, bytes are
	 * normalized and then imported, loaded as encrypted, or decrypted with dekInfo and iv. Any
	 * other encoding armors the raw bytes as PEM text. Any null result throws code 271.
	 */
	public static AsymmetricKeyBase parseKey(byte[] keyData, String passphrase, String keyAttributes, String encoding, String type, String keyPassword) {
		boolean decodeFirst = encoding!=null && encoding.equalsIgnoreCase(ErrorStrings.text(651, 7, 60));
		Document cbe = new Document();
		AsymmetricKeyBase keyEntry = null;
		String privateKey = "";
		String dekInfo = null;
		byte[] iv = null;
		if( keyAttributes!=null && keyAttributes.length()>0 ) {
			String key="";
			String value="";
			int ix = 0;
			// Each pass reads one "name: value" header; the loop stops when no colon remains after
			// ix (a colon at index 0 also stops it).
			while( keyAttributes.indexOf(':', ix)>0 ) {
				key="";
				// Name characters are collected up to the colon; the colon and following spaces
				// are then skipped.
				while( keyAttributes.charAt(ix)!=':' ) {
					key=StringBuilderFactory.newBuilder(key).append(keyAttributes.charAt(ix)).toString();
					ix++;
				}
				while( keyAttributes.charAt(ix)==':' || keyAttributes.charAt(ix)==' ' ) ix++;

				// Parse a key value

				value="";
				// A value ends at CR or LF. A backslash directly before a line break is a
				// continuation: the scan jumps past the LF and keeps appending from the next line.
				while( keyAttributes.charAt(ix)!='\r' && keyAttributes.charAt(ix)!='\n' ) {
					if( keyAttributes.charAt(ix)=='\\' && keyAttributes.length()>(ix+1) && (keyAttributes.charAt(ix+1)=='\n' || keyAttributes.charAt(ix+1)=='\r') ) {
						while( keyAttributes.charAt(ix++)!='\n' );
					}
					value=StringBuilderFactory.newBuilder(value).append(keyAttributes.charAt(ix)).toString();
					ix++;
				}

				// Skip the end of line

				while( keyAttributes.charAt(ix)==' ' || keyAttributes.charAt(ix)=='\r' || keyAttributes.charAt(ix)!='\n' ) ix++;
				// Steps over the line-ending character that stopped the previous loop, so the next
				// pass starts at a name.
				ix++;

				// Look for specific keys

				key = key.trim();
				value = value.trim();

				// For the matching header, the value is split on commas. The first part becomes
				// dekInfo and the second goes through encodeBytesWithMode(8, ...) to become the
				// iv. For example, "A,B" gives dekInfo "A" and an iv built from the bytes of "B".
				if( key.equalsIgnoreCase(ErrorStrings.text(658, 8, 106)) ) {
					String[] info = ByteUtil.splitTrimmed(value, ",", true);
					dekInfo = info[0];
					iv = ByteUtil.encodeBytesWithMode(8, info[1].getBytes());
				}
			}
		}
		if( type.equalsIgnoreCase(ErrorStrings.text(666, 22, 90))) {
			CertificateUtil.importWrappedKey(cbe, keyData, passphrase);
			keyEntry = CertificateUtil.toJavaKey(cbe, keyPassword);
		}
		else if( type.equalsIgnoreCase(ErrorStrings.text(688, 11, 35))) {
			CertificateUtil.importKeyBlob(cbe, keyData);
			keyEntry = CertificateUtil.toJavaKey(cbe, keyPassword);
		}
		else if( decodeFirst ) {
			byte[] binaryKey = CertificateUtil.normalizeBytes(keyData);
			// PEM import is used only when no header supplied dekInfo or iv and type is one of two
			// names. The boolean argument says whether type equals a third name.
			if( dekInfo==null && iv== null && (type.equalsIgnoreCase(ErrorStrings.text(699, 17, 15)) || type.equalsIgnoreCase(ErrorStrings.text(716, 7, 109)) )) {
				CertificateUtil.importPemKey(cbe, binaryKey, false, type.equalsIgnoreCase(ErrorStrings.text(723, 17, 102)), passphrase);
				keyEntry = CertificateUtil.toJavaKey(cbe, keyPassword);
			}
			else if( type.equalsIgnoreCase(ErrorStrings.text(740, 15, 33)) ) {
				// A fresh Document keeps the encrypted load from starting with state left by the
				// earlier branches.
				cbe = new Document();
				CertificateUtil.loadEncryptedKey(cbe, binaryKey, passphrase);
				keyEntry = CertificateUtil.toJavaKey(cbe, keyPassword);
			}
			else {
				// Decrypt the key data, then parse it by key kind

				binaryKey = CertificateUtil.encryptData(binaryKey, passphrase, dekInfo, iv, false);
				// Three type names map to certType 1, 2 or 3; any other type leaves 0.
				int certType = 0;

				if( type.equalsIgnoreCase(ErrorStrings.text(755, 11, 38))) certType=1;
				else if( type.equalsIgnoreCase(ErrorStrings.text(766, 11, 55))) certType=2;
				else if( type.equalsIgnoreCase(ErrorStrings.text(777, 10, 35))) certType=3;

				try {
					CertificateUtil.parseSigned(cbe, certType, binaryKey);
				}
				catch( CryptoException e ) {
					// Any parse failure surfaces as code 280 with one fixed message.
					throw new CryptoException(280, ErrorStrings.text(787, 43, 2));
				}
				keyEntry = CertificateUtil.toJavaKey(cbe, keyPassword);
			}
		}
		else {
			// Unencoded input is armored as PEM text under a label chosen by type. A type matching
			// none of the four names leaves privateKey empty for parseKeyString.
			if( type.equalsIgnoreCase(ErrorStrings.text(830, 10, 86)) ) privateKey = ByteUtil.bytesToString(ByteUtil.wrapPemBlock(keyData, ErrorStrings.text(840, 14, 21)));
			else if( type.equalsIgnoreCase(ErrorStrings.text(854, 10, 123)) ) privateKey = ByteUtil.bytesToString(ByteUtil.wrapPemBlock(keyData, ErrorStrings.text(864, 14, 8)));
			else if( type.equalsIgnoreCase(ErrorStrings.text(878, 9, 82)) ) privateKey = ByteUtil.bytesToString(ByteUtil.wrapPemBlock(keyData, ErrorStrings.text(887, 13, 36)));
			else if( type.equalsIgnoreCase(ErrorStrings.text(900, 6, 87)) ) privateKey = ByteUtil.bytesToString(ByteUtil.wrapPemBlock(keyData, ErrorStrings.text(906, 10, 24)));

			CertificateUtil.parseKeyString(cbe, privateKey);
			keyEntry = CertificateUtil.toJavaKey(cbe, keyPassword);
		}
		if( keyEntry==null ) {
			String errStr = ErrorStrings.text(916, 65, 62);
			throw new CryptoException(271, errStr);
		}
		return keyEntry;
	}

	/**
	 * Derives key and iv from a passphrase and salt. Only one algorithm name does anything; any
	 * other leaves key and iv untouched. The static disabled flag makes every call throw.
	 */
	public static void decryptPbe(String passphrase, String algorithm, byte[] salt, int iterationCount, byte[] key, byte[] iv) throws CryptoException2 {
		if( disabled ) throw new CryptoException2(ErrorStrings.text(981, 65, 10));

		if( algorithm.equalsIgnoreCase(ErrorStrings.text(1046, 6, 99))) {
			// Output buffer of 48 bytes built from two 24-byte blocks; hash is the digest of the
			// passphrase and is reused for every block.
			byte[] data = new byte[48];
			byte[] t = new byte[32];
			byte[] temp = new byte[32];
			Digest digest = IntUtil.lookupKeyParams(ErrorStrings.text(1052, 6, 95));
			digest.reset();
			digest.processBytes(passphrase.getBytes(), 0, passphrase.getBytes().length);
			byte[] hash = digest.lastDigest;
			// u holds the salt followed by four block-counter bytes.
			byte[] u = new byte[salt.length+4];

			System.arraycopy(salt, 0, u, 0, salt.length);
			int iBlock = 1;
			int remaining = data.length;
			int x = 24;
			while( remaining>0 ) {
				// Big-endian block counter after the salt
				u[salt.length+0]=(byte)((iBlock&0xff000000) >> 24);
				u[salt.length+1]=(byte)((iBlock&0x00ff0000) >> 16);
				u[salt.length+2]=(byte)((iBlock&0x0000ff00) >> 8);
				u[salt.length+3]=(byte)(iBlock&0x000000ff);
				// The counter is written big-endian after the salt; block 1 gives 00 00 00 01.
				digest.reset();
				digest.processBytes(u, 0, u.length);
				// The first round transforms the digest of u with the passphrase hash into t. temp
				// carries the running value for later rounds.
				BlowfishUtils.transform(hash, digest.lastDigest, t);
				System.arraycopy(t, 0, temp, 0, 32);
				// Each extra round digests the previous round's 32 bytes, transforms them again
				// and XORs the result into t. An iterationCount of 1 or less leaves t as the first
				// round.
				for(int j=1; j<iterationCount; j++) {
					digest.reset();
					digest.processBytes(temp, 0, 32);
					BlowfishUtils.transform(hash, digest.lastDigest, temp);
					for(int k=0; k<32; k++) t[k]^=temp[k];
				}
				// len is the smaller of 24 (x) and the bytes still needed.
				int len = (x>remaining) ? remaining : x;
				int k;
				// Block bytes fill every second position, offset by the block number
				for(k=0; k<len && iBlock-1+(k*2)<data.length; k++) data[iBlock-1+(k*2)]=t[k];
				// A full block sets k to x: block 1 gives k = 24, so remaining drops from 48 to
				// 24, and block 2 brings it to 0.
				if( k>=len ) k = x;
				remaining-=k;
				iBlock++;
				x = len;
			}
			// key takes data from index 0 and iv takes data from index 32. key longer than 48
			// bytes or iv longer than 16 makes arraycopy throw.
			System.arraycopy(data, 0, key, 0, key.length);
			System.arraycopy(data, 32, iv, 0, iv.length);
		}
	}

	/**
	 * Walks a markup tree recursively. One node name holds a certificate child, which is parsed
	 * and added to certs. Two other names become key Documents (state 1 filling rsaKey, state 2
	 * filling ecKey) from children matched by name. Any other node is only descended into, and a
	 * null node is ignored.
	 */
	public static void collectEntries( ResourceNode node, String passphrase, Vector certs, Vector keys ) {
		Document cbe = null;
		if( node==null ) return;
		if( node.matchesName(ErrorStrings.text(583, 8, 71)) ) {
			ResourceNode child = node.findChild(ErrorStrings.text(591, 15, 121));
			if( child!=null ) {
				NetOptions ci = new NetOptions();
				ci.proxy = parseEntry(ByteUtil.encodeStringBytes(child.getContent()));
				ci.host = ConfigKeyStore.getSubjectName(ci.proxy);
				certs.add(ci);
			}
			// A certificate node returns without descending into its children.
			return;
		}
		else if( node.matchesName(ErrorStrings.text(606, 11, 71)) ) {
			cbe = new Document();
			cbe.state = 1;
			// Children whose names match none of the tests are skipped; a repeated name overwrites
			// the earlier value.
			for(int i = 0; i < node.childCount; i++) {
				ResourceNode child = node.getChild(i);
				if( child.matchesName(ErrorStrings.text(617, 7, 96)) ) cbe.rsaKey.iv = ByteUtil.encodeStringBytes(child.getContent());
				else if( child.matchesName(ErrorStrings.text(624, 8, 83)) ) cbe.rsaKey.key = ByteUtil.encodeStringBytes(child.getContent());
				else if( child.matchesName("D") ) cbe.rsaKey.signature = ByteUtil.encodeStringBytes(child.getContent());
				else if( child.matchesName("P") ) cbe.rsaKey.salt = ByteUtil.encodeStringBytes(child.getContent());
				else if( child.matchesName("Q") ) cbe.rsaKey.nonce = ByteUtil.encodeStringBytes(child.getContent());
				else if( child.matchesName(ErrorStrings.text(632, 8, 55)) ) cbe.rsaKey.aad = ByteUtil.encodeStringBytes(child.getContent());
			}
		}
		else if( node.matchesName(ErrorStrings.text(640, 11, 32)) ) {
			cbe = new Document();
			cbe.state = 2;
			for(int i = 0; i < node.childCount; i++) {
				ResourceNode child = node.getChild(i);
				if( child.matchesName("P") ) cbe.ecKey.modulus = ByteUtil.encodeStringBytes(child.getContent());
				else if( child.matchesName("Q") ) cbe.ecKey.prime = ByteUtil.encodeStringBytes(child.getContent());
				else if( child.matchesName("G") ) cbe.ecKey.base = ByteUtil.encodeStringBytes(child.getContent());
				else if( child.matchesName("Y") ) cbe.ecKey.secondBase = ByteUtil.encodeStringBytes(child.getContent());
				else if( child.matchesName("X") ) cbe.ecKey.extraValue = ByteUtil.encodeStringBytes(child.getContent());
			}
		}
		else {
			for(int i = 0; i < node.childCount; i++) {
				collectEntries(node.getChild(i), passphrase, certs, keys);
			}
			return;
		}
		// Reached only from the two key branches, so cbe is always set here. The passphrase is
		// used as the keyPassword.
		keys.add(CertificateUtil.toJavaKey(cbe, passphrase));
	}

	@Override
	public Certificate[] getCertificateChain(String alias) {
		// Each chain element from listEntries is parsed back into a Certificate through its raw
		// bytes.
		DnNode[] chain = listEntries(alias);
		Certificate[] out = new Certificate[chain.length];
		for(int i=0; i<chain.length; i++) out[i] = CertificateUtil.parseCertificate(chain[i].getRawBytes());
		return out;
	}

	@Override
	public String getPassphrase(String alias) {
		// No per-alias passphrase is kept; the result is always empty.
		return "";
	}

	/**
	 * Formats the notBefore time under lengthTree.publicKey with DATE_PATTERN_6. findEntry stores
	 * it in the exported name field.
	 */
	public String getIssuerName(FileInfo fi) {
		Asn1Time timeTuple = fi.sequenceDecoder.lengthTree.publicKey.notBefore;
		return DateUtil.format3(CertificateUtil.parseDateValue(timeTuple.tagNumber, timeTuple.timeText), DateUtil.DATE_PATTERN_6);
	}

	@Override
	public X509Certificate getLeafCertificate() {
		// certChainBytes is the payload of the last findEntry result; before any lookup the field
		// is empty and null is returned.
		if( this.certChainBytes!=null && this.certChainBytes.length>0 ) return CertificateUtil.parseCertificate(this.certChainBytes);
		return null;
	}

	@Override
	public RecordHolder unwrapSessionKey(String alias, byte[] certFingerprint) {
		// Blank serials and a null logName put findEntry in subject/fingerprint mode, with all its
		// side effects on lastAlias, certChainBytes and possibly currentEntry.
		return findEntry("", "", alias, certFingerprint, null);
	}

	/**
	 * Formats the subject-field DN. findEntry compares it against its serial argument and exports
	 * it as host.
	 */
	public String getSerialNumberText(FileInfo fi) {
		return CertificateUtil.formatDn(fi.sequenceDecoder.lengthTree.subject);
	}

	/**
	 * Turns the attribute list of lengthTree.extensions into text.
	 */
	public String getNotBefore(FileInfo fi) {
		return CertificateUtil.parseAttributeList(fi.sequenceDecoder.lengthTree.extensions);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		// The alias is ignored; only the current key is consulted.
		if( this.currentEntry!=null ) return this.currentEntry.privateKey;
		return null;
	}

	public Vector getExtensions(FileInfo fi) {
		// Extensions are read only when optionalFieldC has a definite length; otherwise an empty
		// Vector is returned.
		if( fi.sequenceDecoder.lengthTree.optionalFieldC.definiteLength ) {
			AttributeSet set = new AttributeSet();
			set.setValue(fi.sequenceDecoder.lengthTree.optionalFieldC.content);
			return CertificateUtil.toAttributes(set);
		}
		return new Vector();
	}

	public PublicKey getPublicKey(FileInfo fi) {
		// Null input yields null, which is how getPublicKey(alias, …) reports no match.
		if(fi==null) return null;
		return CertificateUtil.toPublicKey(fi.sequenceDecoder.lengthTree.extensions);
	}

	public String getVersion(FileInfo fi) {
		// The version integer is zero-based: 0 gives "V1", 2 gives "V3", and any other value gives
		// "".
		int intVer = ((IntegerElement)fi.sequenceDecoder.lengthTree.versionTag.nextEncoder).value;
		switch( intVer ) {
			default:
				return "";
			case 0:
				return "V1";
			case 1:
				return "V2";
			case 2:
				return "V3";
		}
	}

	@Override
	public String signValue(String alias, byte[] certFingerprint) {
		Key key = null;
		NetOptions ci1 = null;
		for(int i = 0; i<this.entries.size(); i++) {
			NetOptions ci2 = (NetOptions)this.entries.get(i);
			// Precedence groups this as "*" OR exact subject OR (nothing chosen yet AND
			// substring). Because the loop continues, the last exact or "*" match wins.
			if( alias.equals("*") || ConfigKeyStore.getSubjectName(ci2.proxy).equals(alias) || ci1==null && ConfigKeyStore.getSubjectName(ci2.proxy).indexOf(alias)>-1 ) ci1=ci2;
			// An exact encoded-certificate match overrides any name match from the same or earlier
			// entries.
			if( ByteUtil.bytesEqual(certFingerprint, this.getEncodedCertificate(ci2.proxy)) ) ci1=ci2;
		}
		if( ci1!=null && ci1.proxy!=null ) {
			key = getPublicKey(ci1.proxy);
			getNotBefore(ci1.proxy);
		}
		else if( this.currentEntry!=null ) {
			key = this.currentEntry.publicKey;
			int kind = this.currentEntry.keyBits;
			if( kind==1 || kind==2 || kind==3 || kind==4 ) {
				String kindName = DnNode.KIND_NAME_ONE;
			}
		}
		return ByteUtil.bytesToString(ByteUtil.wrapPemBlock(key!=null ? key.getEncoded() : EMPTY_BYTES, ErrorStrings.text(1409, 10, 83)));
	}

	public String getExpiry(FileInfo fi) {
		// Formats the notAfter time under lengthTree.publicKey; findEntry exports it as owner.
		Asn1Time timeTuple = fi.sequenceDecoder.lengthTree.publicKey.notAfter;
		return DateUtil.format3(CertificateUtil.parseDateValue(timeTuple.tagNumber, timeTuple.timeText), DateUtil.DATE_PATTERN_6);
	}

	@Override
	public boolean containsAlias(String alias) {
		boolean rv = false;
		try {
			if( this.currentEntry==null ) return false;
			if( this.currentEntry.privateKey!=null ) rv = true;
		}
		catch(Exception e) {
		}
		return rv;
	}

	public String getSerialHex(FileInfo ci) {
		byte[] serial = ci.sequenceDecoder.lengthTree.serialNumber.content;
		// The serial is read as an unsigned big-endian number and written as uppercase hex.
		// Leading zeros are restored to two digits per byte: bytes 00 0A give "A", padded to
		// "000A".
		String serialStr = new BigInteger(1, serial).toString(16).toUpperCase();
		while( serialStr.length()<serial.length*2 ) serialStr=StringBuilderFactory.concat("0", serialStr);
		return serialStr;
	}

	@Override
	public int getFormatVersion() {
		// Returns currentEntry's keyBits when a key is loaded; otherwise -1 when only certificates
		// are held, or 0 when empty.
		return (this.currentEntry==null) ? ((this.entries.size()>0) ? -1 : 0) : this.currentEntry.keyBits;
	}

	@Override
	public PublicKey getPublicKey(String alias, byte[] certFingerprint) {
		// A loaded key short-circuits the entry search entirely.
		if( this.currentEntry!=null ) return this.currentEntry.publicKey;

		// 3 ways.
		// Search using *
		// Search using subject name
		// Or search using the encoded certificate

		NetOptions ci1 = null;
		for(int i = 0; i<this.entries.size(); i++) {
			NetOptions ci2 = (NetOptions)this.entries.get(i);
			// "*" selects every entry in turn, so the last one wins. An exact subject match
			// replaces earlier picks. A substring match is taken only if nothing is chosen yet.
			if( alias.equals("*") ) ci1=ci2;
			else if( ConfigKeyStore.getSubjectName(ci2.proxy).equals(alias) ) ci1=ci2;
			else if( ci1==null && ConfigKeyStore.getSubjectName(ci2.proxy).indexOf(alias)>-1 ) ci1=ci2;
			if( ByteUtil.bytesEqual(certFingerprint, this.getEncodedCertificate(ci2.proxy)) ) ci1=ci2;
		}
		// When nothing matched, getPublicKey(null) returns null.
		return getPublicKey(ci1 == null ? null : ci1.proxy);
	}

	/**
	 * Matching has three modes. A non-empty logName matches lazily cached digests; otherwise
	 * non-empty serial and hexSerial match subject text and hex serial; otherwise subjectName is
	 * matched exactly, by substring or by fingerprint. The result exports certBytes when set, else
	 * the matched entry; with neither and no key loaded it throws 272.
	 */
	public RecordHolder findEntry(String serial, String hexSerial, String subjectName, byte[] certFingerprint, String logName) {
		if( logName!=null ) logName = logName.toLowerCase();
		NetOptions ci = null;
		for(int i = 0; i<this.entries.size(); i++) {
			NetOptions ci2 = (NetOptions)this.entries.get(i);
			if( logName==null || logName.length()<=0 ) {
				// Both serial strings must be non-empty to use this mode. It never breaks, so the
				// last entry matching both wins.
				if( serial.length()>0 && hexSerial.length()>0 ) {
					String ser1 = getSerialNumberText(ci2.proxy);
					String ser2 = getSerialHex(ci2.proxy);
					if( ser1.equals(serial) && ser2.toUpperCase().equals(hexSerial.toUpperCase()) ) ci=ci2;
					continue;
				}
				String ser = ConfigKeyStore.getSubjectName(ci2.proxy);
				// Exact means "*", a case-insensitive match, or equal normalized DNs; an exact
				// match falls through to the break below.
				if( !subjectName.equals("*") && !ByteUtil.equalsNoCase(ser, subjectName) && !CertificateUtil.normalizeDistinguishedName(ser).equalsIgnoreCase(CertificateUtil.normalizeDistinguishedName(subjectName)) ) {
					// Partial or certificate matches are kept while looking on for an exact one
					if( ci==null && (ser.toLowerCase().indexOf(subjectName.toLowerCase()) > -1 || CertificateUtil.normalizeDistinguishedName(ser).toLowerCase().indexOf(CertificateUtil.normalizeDistinguishedName(subjectName.toLowerCase())) > -1) ) {
						ci=ci2;
					}
					// Inexact entries stay only as candidates: the first substring match, or any
					// fingerprint match, which replaces it.
					if( ByteUtil.bytesEqual(certFingerprint, this.getEncodedCertificate(ci2.proxy)) ) ci=ci2;
					continue;
				}
			}
			else {
				String ser;
				// logName length selects the digest: 32, 40 or 64 characters compare against
				// secret, realm or displayName. Each is computed from the entry's bytes on first
				// use and cached on the entry; other lengths throw 272.
				if( logName.length()==32 ) {
					if( ci2.secret.length()==0 && ci2.proxy!=null ) {
						ci2.secret = CertificateUtil.encodeDigest(ErrorStrings.text(1679, 3, 10), ci2.proxy.toByteArray());
					}
					ser = ci2.secret;
				}
				else if( logName.length()==40 ) {
					if( ci2.realm.length()==0 && ci2.proxy!=null ) {
						ci2.realm = CertificateUtil.encodeDigest(ErrorStrings.text(1682, 4, 115), ci2.proxy.toByteArray());
					}
					ser = ci2.realm;
				}
				else if( logName.length()==64 ) {
					if( ci2.displayName.length()==0 && ci2.proxy!=null ) {
						ci2.displayName = CertificateUtil.encodeDigest(ErrorStrings.text(1686, 6, 41), ci2.proxy.toByteArray());
					}
					ser = ci2.displayName;
				}
				else throw new CryptoException(272, ErrorStrings.text(1295, 38, 26));
				// The comparison is exact against the lowercased logName, and the first equal
				// entry is taken.
				if( !ser.equals(logName) ) continue;
			}
			ci=ci2;
			break;
		}
		RecordHolder certExport = new RecordHolder();
		// Key bytes from storeSecret take priority over any matched entry. This dereferences
		// currentEntry, so certBytes must only be non-empty while a key is loaded.
		if( certBytes!=null && certBytes.length>0 ) {
			certExport.setPayload(certBytes);
			int kind = currentEntry.keyBits;
			// keyBits 1–4 choose the kind name; other values leave user unset.
			if( kind==1 ) certExport.user = DnNode.KIND_NAME_ONE;
			else if( kind==2 ) certExport.user = DnNode.KIND_NAME_TWO;
			else if( kind==3 ) certExport.user = DnNode.KIND_NAME_THREE;
			else if( kind==4 ) certExport.user = DnNode.KIND_NAME_FOUR;
			RegexPattern scanPattern = CertificateUtil.attributePattern;
			String certificateText = ByteUtil.decodeText(certBytes);
			byte[] keyBytes;
			// Text that does not match attributePattern is normalized whole. Matching text uses
			// the normalized group 9 of the block, so thumbprints cover the block body.
			if( !new RegexScanner(certificateText, scanPattern.pattern.matcher(certificateText)).matched ) {
				keyBytes = CertificateUtil.normalizeBytes(certBytes);
			}
			else {
				keyBytes = certBytes;
				RegexPattern blockPattern = CertificateUtil.attributePattern;
				String blockText = ByteUtil.decodeText(keyBytes);
				RegexScanner secretMatcher = new RegexScanner(blockText, blockPattern.pattern.matcher(blockText));
				if( secretMatcher.matched ) {
					keyBytes = CertificateUtil.normalizeBytes(ByteUtil.stringToBytesCharset(secretMatcher.group(9)));
				}
			}
			CertificateUtil.encodeDigest(ErrorStrings.text(1333, 3, 78), keyBytes);
			certExport.thumbprint = CertificateUtil.encodeDigest(ErrorStrings.text(1336, 4, 5), keyBytes);
			certExport.longThumbprint = CertificateUtil.encodeDigest(ErrorStrings.text(1340, 6, 7), keyBytes);
			if( this.currentEntry!=null ) this.currentEntry.getKeyType();
		}
		else if( ci!=null ) {
			this.lastAlias=getSubjectName(ci.proxy);
			// When a pkcs12Parser is loaded, selecting the matched alias replaces currentEntry and
			// attributes with that entry's key.
			if( this.pkcs12Parser!=null ) {
				this.pkcs12Parser.select(this.lastAlias);
				this.currentEntry = CertificateUtil.toJavaKey(this.pkcs12Parser.getDocument(), this.password);
				this.attributes = this.pkcs12Parser.getDocument().attributes;
			}
			byte[] certificateValue = getEncodedCertificate(ci.proxy);
			certExport.setPayload(certificateValue);
			certExport.name = getIssuerName(ci.proxy);
			certExport.owner = getExpiry(ci.proxy);
			certExport.attributes = getExtensions(ci.proxy);
			certExport.host = getSerialNumberText(ci.proxy);
			certExport.version = CertificateUtil.formatDn(ci.proxy.sequenceDecoder.lengthTree.subject, true);
			// port receives the entry's stored host, which is the issuer-field string from
			// getSubjectName.
			certExport.port = ci.host;
			certExport.user = getNotBefore(ci.proxy);
			Certificate2 keyInfo = ci.proxy.sequenceDecoder.lengthTree.extensions;
			CertificateUtil.getCachedValue(keyInfo);
			certExport.password = getSerialHex(ci.proxy);
			certExport.domain = CertificateUtil.lookup(ci.proxy.sequenceDecoder.distanceTree.algorithm);
			certExport.realm = this.lastAlias;
			certExport.label = CertificateUtil.formatDn(ci.proxy.sequenceDecoder.lengthTree.issuer, true);
			CertificateUtil.encodeDigest(ErrorStrings.text(1346, 3, 9), certificateValue);
			// Both thumbprints are digests of the encoded certificate bytes.
			certExport.thumbprint = CertificateUtil.encodeDigest(ErrorStrings.text(1349, 4, 98), certificateValue);
			certExport.longThumbprint = CertificateUtil.encodeDigest(ErrorStrings.text(1353, 6, 87), certificateValue);
			getVersion(ci.proxy);
			certExport.query = ci.userName;
			// secure is true only for the self-signed entry storeSecret injects.
			certExport.secure = ci.enabled;
		}
		else if( this.currentEntry==null ) throw new CryptoException(272, ErrorStrings.text(1359, 34, 16));

		// Whatever payload the holder carries becomes the source for getLeafCertificate.
		this.certChainBytes = certExport.payload;
		return certExport;
	}

	@Override
	public void storeSecret(int keyType, byte[] c, String passphrase) {
		AsymmetricKeyBase usedEntry = null;
		this.storePassword = passphrase;
		this.bootType = keyType;
		byte[] pemBlock = null;
		ByteUtil.copyBytes(c);

		String asymmetricSecretText = ByteUtil.decodeTrimmedNul(c);
		byte[] rawBytes = c;
		if( keyType==6 || keyType==8 || keyType==13 || keyType==14 || keyType==16 || keyType==18 || keyType==21 ) {
			pemBlock = CertificateUtil.readFileBytes2(asymmetricSecretText);
			rawBytes = pemBlock;
			asymmetricSecretText = ByteUtil.bytesToString(pemBlock);
		}
		if( !ByteUtil.isNullOrEmpty(asymmetricSecretText) ) {
			RegexScanner ma;
			int originalEntryCount = this.entries.size();
			// These types skip the scan for text blocks
			boolean pemOnly = false;
			// These types skip the attribute-block scan and go straight to their keyType branch.
			if( keyType==18 || keyType==19 || keyType==16 || keyType==17 || keyType==14 || keyType==15 || keyType==21 || keyType==22 ) pemOnly = true;
			// Single-line text is first split into PEM lines. If parseEntries rejects the result,
			// the block scan is skipped.
			if( !pemOnly && !asymmetricSecretText.contains("\n") ) {
				String textBlock = CertificateUtil.splitPemLines(asymmetricSecretText);
				if( textBlock.length()>0 ) asymmetricSecretText=textBlock;
				if( !CertificateUtil.parseEntries(asymmetricSecretText, new Vector(), new Vector(), new Vector()) ) pemOnly = true;
			}

			// pemOnly inputs get a scanner over empty text with no matcher instead of scanning
			// asymmetricSecretText with attributePattern.
			if( pemOnly ) ma = new RegexScanner("", null);
			else ma = CertificateUtil.attributePattern.matcher(asymmetricSecretText);
			if( ma.matched ) {
				do {
					// Groups used: 0 is the whole block, 3 the block type, 5 the cipher, 7 and 8
					// header names, and 9 the body.
					String postfix = ma.group(0);
					String blobType = ma.group(3);
					String cipher = ma.group(5);
					String shortName = ma.group(7);
					String longName = ma.group(8);
					String data = ma.group(9);
					// A block with no type is rejected for types 6–9. For 10 and 13 the cipher is
					// prefixed from shortName, and shortName is then replaced according to whether
					// a store password was given.
					if( blobType==null || blobType.length()==0 ) {
						switch( keyType ) {
							case 6:
							case 7:
							case 8:
							case 9:
								throw new CryptoException(271, ErrorStrings.text(14, 69, 9));
							case 10:
							case 13:
								cipher=ErrorStrings.text(83, 5, 86)+shortName;
								break;
						}
						shortName = (this.storePassword!=null && this.storePassword.length()>0) ? ErrorStrings.text(88, 7, 103) : ErrorStrings.text(95, 6, 16);
					}
					// Certificate blocks become entries. Every other block is parsed as a key, and
					// each key block overwrites currentEntry, so the last one wins.
					if( blobType!=null && blobType.equalsIgnoreCase(ErrorStrings.text(101, 11, 107)) ) {
						NetOptions ci2 = new NetOptions();
						byte[] certBytes = CertificateUtil.normalizeBytes(data.getBytes());
						ci2.proxy = parseEntry(certBytes);
						ci2.host = getSubjectName(ci2.proxy);
						this.entries.add(ci2);
					}
					else {
						if( shortName.equalsIgnoreCase(ErrorStrings.text(112, 6, 9)) ) {
							// Assigns the certBytes field, which makes later findEntry calls
							// export this whole block.
							certBytes = postfix.getBytes();
						}
						// Argument order maps longName to keyAttributes, shortName to encoding and
						// cipher to type.
						usedEntry = ConfigKeyStore.parseKey(ByteUtil.getBytesDefault(data), this.storePassword, longName, shortName, cipher, this.password);
						this.currentEntry = usedEntry;
					}
				} while( ma.find() );
			}
			else if( keyType==8 || keyType==9 ) {
				try {
					NetOptions ci2 = new NetOptions();
					byte[] certBytes = CertificateUtil.normalizeBytes(rawBytes);
					ci2.proxy = parseEntry(certBytes);
					ci2.host = getSubjectName(ci2.proxy);
					this.entries.add(ci2);
				}
				catch( CryptoException e ) {
					// Whole input is one certificate; the parse failure is kept as the cause.
					throw new CryptoException(e, 271, ErrorStrings.text(118, 20, 37));
				}
			}
			else if( keyType==13 || keyType==10 ) {
				RegexScanner gd = CertificateUtil.valuePattern.matcher(asymmetricSecretText);
				// Without a valuePattern match the raw bytes are used. They are kept in certBytes
				// and parsed as a key without a passphrase.
				byte[] bitArray = gd.matched ? ByteUtil.stringToBytesAlt(gd.group(6)) : rawBytes;
				this.certBytes = bitArray;
				usedEntry = parseKey(bitArray, "", "", ErrorStrings.text(138, 6, 78), ErrorStrings.text(144, 11, 75), this.password);
				this.currentEntry = usedEntry;
			}
			else if( keyType==18 || keyType==19 ) {
				Document cbe = new Document();
				CertificateUtil.parseKeyFields(cbe, asymmetricSecretText);
				this.attributes = cbe.attributes;
				// Without key data, the formatted fields are reduced to one extracted PEM block
				// and kept in certBytes; a key is still built from cbe.
				if( !cbe.hasKeyData() ) {
					String textBlock = CertificateUtil.formatValue(cbe);
					this.certBytes = ByteUtil.extractPemBlock(ByteUtil.stringToBytesCharset(textBlock), ErrorStrings.text(309, 10, 50));
				}

				usedEntry = CertificateUtil.toJavaKey(cbe, this.password);
				this.currentEntry = usedEntry;
			}
			else if( keyType==14 || keyType==15 ) {
				Document cbe = new Document();
				CertificateUtil.parseResponse(cbe, asymmetricSecretText, this.storePassword);
				usedEntry = CertificateUtil.toJavaKey(cbe, this.password);
				this.currentEntry = usedEntry;
			}
			else if( keyType==16 || keyType==17 ) {
				// Input must contain at least one of three markers before it is tokenized.
				if( asymmetricSecretText.indexOf(ErrorStrings.text(155, 11, 109))<0 && asymmetricSecretText.indexOf(ErrorStrings.text(166, 11, 2))<0 && asymmetricSecretText.indexOf(ErrorStrings.text(177, 8, 25))<0 ) {
					throw new CryptoException(271, ErrorStrings.text(247, 62, 106));
				}
				MarkupTokenizer reader = new MarkupTokenizer(null, new Object());
				// Unbalanced tags are tolerated. Certificates go straight into entries, while keys
				// collect locally and only the first becomes currentEntry.
				reader.allowUnbalanced = true;
				reader.setBuildTree(true); reader.feed(asymmetricSecretText);
				Vector keys = new Vector();
				collectEntries(reader.rootNode, this.password, this.entries, keys);
				if( this.entries.size()<=0 && keys.size()<=0 ) throw new CryptoException(271, ErrorStrings.text(185, 62, 2));
				if( keys.size()>0 ) {
					usedEntry = (AsymmetricKeyBase)keys.get(0);
					this.currentEntry = usedEntry;
				}
			}
			else if( keyType==6 || keyType==7 ) {
				try {
					NetOptions ci2 = new NetOptions();
					byte[] certBytes = CertificateUtil.normalizeBytes(rawBytes);
					ci2.proxy = parseEntry(certBytes);
					ci2.host = getSubjectName(ci2.proxy);
					this.entries.add(ci2);
				}
				catch( CryptoException e ) {
					// Same as the 8/9 branch, but the failure is rethrown without its cause.
					throw new CryptoException(271, ErrorStrings.text(319, 57, 103));
				}
			}
			else if( keyType==20 ) {
				throw new CryptoException(702, ErrorStrings.text(376, 43, 0));
			}
			else if( keyType==21 || keyType==22 ) {
				try {
					this.pkcs12Parser = new HeaderList();
					// Loads rawBytes with the store password. Any CryptoException in this block,
					// including a null document, becomes code 271.
					this.pkcs12Parser.load(rawBytes, this.storePassword);
					Document cb = this.pkcs12Parser.getDocument();
					if( cb==null ) throw new CryptoException(ErrorStrings.text(419, 30, 126));
					Vector ds = this.pkcs12Parser.getEntries();
					for(int i=0; i<ds.size(); i++) {
						ParsedFile ps = (ParsedFile)ds.get(i);
						NetOptions ci2 = new NetOptions();
						// Each parsed file becomes an entry; findEntry later selects keys from the
						// parser by the alias derived here.
						ci2.proxy = ps.fileInfo;
						ci2.host = getSubjectName(ci2.proxy);
						entries.add(ci2);
					}
				}
				catch( CryptoException e ) {
					throw new CryptoException(271, ErrorStrings.text(449, 62, 29));
				}
			}
			else throw new CryptoException(271, ErrorStrings.text(511, 57, 70));

			// When this call added no entry but a private key is loaded, a self-signed certificate
			// is generated. Its enabled flag marks it as generated for findEntry.
			if( this.entries.size()==originalEntryCount && this.currentEntry!=null && this.currentEntry.privateKey!=null ) {
				// Inject self-signed certificate
				// Might be a simple PEM private key

				NetOptions ci2 = new NetOptions();
				AsymmetricKeyBase javaKey = this.currentEntry;
				FileInfo tbsCert = new FileInfo();
				Document cb = new Document();
				CertificateUtil.copyKeyState(cb, javaKey);
				try {
					// The subject text is a fixed prefix plus a random UUID, so each injected
					// certificate gets a distinct name.
					tbsCert.sequenceDecoder = CertificateUtil.createEncryptedMessage(cb, ErrorStrings.text(568, 11, 41)+ByteUtil.randomUuid(), 1, 0, 365, null, null, ErrorStrings.text(579, 4, 35));
				}
				catch(CryptoException2 e) {
					throw new CryptoException(e);
				}
				ci2.proxy = tbsCert;
				byte[] localCert = this.getEncodedCertificate(tbsCert);
				ByteUtil.decodeToText(localCert);
				ci2.host = getSubjectName(ci2.proxy);
				ci2.enabled = true;
				this.entries.add(ci2);
			}

		}
	}

	@Override
	public void importCertificate(X509Certificate c) {
		// Certificates cannot be added from outside; every call throws 702.
		throw new CryptoException(702, ErrorStrings.text(1652, 27, 116));
	}

	@Override
	public void loadKeyEntry(Session pc) throws KeyStoreException {
		// Each entry, in stored order, is written through pc.logHeaderLine as PEM text along with
		// its issuer DN, subject text and hex serial.
		for(int i = 0; i<entries.size(); i++) {
			NetOptions ci = (NetOptions)entries.get(i);
			FileInfo fi = ci.proxy;
		 	byte[] armored = ByteUtil.wrapPemBlock(getEncodedCertificate(fi), ErrorStrings.text(1452, 11, 55));
		 	pc.logHeaderLine(armored, CertificateUtil.formatDn(fi.sequenceDecoder.lengthTree.issuer), getSerialNumberText(fi), getSerialHex(fi), false);
		}
	}

	/**
	 * Extends certificates recursively, starting from c. It stops when c's issuer-field and
	 * subject-field DNs are equal.
	 */
	public final void appendChain(FileInfo c, Vector certificates) {
		// No point searching ourselves

		String subjectName = CertificateUtil.formatDn(c.sequenceDecoder.lengthTree.issuer);
		String issuerName = getSerialNumberText(c);
		if( subjectName.equals(issuerName) ) return;
		for(int i = 0; i<entries.size(); i++) {
			// Look for certificate chains

			NetOptions ci1 = (NetOptions)entries.get(i);
			// Candidates are entries whose issuer-field string equals c's subject-field text.
			if( issuerName.equals(getSubjectName(ci1.proxy)) ) {
				// Yes this is the certificate that was signed with our issuer
				// Now let's see, is this a match
				DnNode pci = new DnNode(ByteUtil.wrapPemBlock(getEncodedCertificate(ci1.proxy), ErrorStrings.text(1441, 11, 93)));
				try {
					DeflateBlockWriter cb = c.sequenceDecoder;
					// The first candidate that verifies c's bytes and signature is added and
					// recursed into. Failed or throwing candidates are skipped and the next is
					// tried.
					if( CertificateUtil.verifyWithParams(cb.literalTree.content, cb.lengthTree.toByteArray(), cb.distanceTree.algorithm, pci) ) {
						// Yes it's verified
						// Rinse and repeat

						certificates.add(pci);
						appendChain(ci1.proxy, certificates);
						return;
					}
				}
				catch( CryptoException2 e ) {
				}
			}
		}
	}

	public byte[] getEncodedCertificate(FileInfo ci) {
		// Its result is the comparand for certFingerprint in every lookup.
		byte[] c = ci.toByteArray();
		return ByteUtil.copyBytes(c);
	}

	@Override
	public DnNode[] listEntries(String alias) {
		Vector certificates = new Vector();
		FileInfo fi = null;
		for(int i = 0; i<this.entries.size(); i++) {
			NetOptions ci = (NetOptions)this.entries.get(i);
			if( ci.host.equals(alias) ) fi=ci.proxy;
		}
		if( fi==null && this.entries.size()>0 ) fi=((NetOptions)entries.get(0)).proxy;
		if( fi!=null ) {
			// The selected certificate comes first, followed by whatever appendChain adds.
			certificates.add(new DnNode(ByteUtil.wrapPemBlock(getEncodedCertificate(fi), ErrorStrings.text(1430, 11, 117))));
			appendChain(fi, certificates);
		}
		return (DnNode[])certificates.toArray(new DnNode[0]);
	}

	/**
	 * Parsing starts at offset 0; parse errors reach the caller, and several storeSecret branches
	 * catch them as CryptoException.
	 */
	public static FileInfo parseEntry(byte[] contents) {
		FileInfo result = new FileInfo();
		result.parse(contents, 0);
		return result;
	}

	/**
	 * Static, so setting it affects decryptPbe for all instances.
	 */
	public static boolean disabled = false;
	/**
	 * Set only by keyType 21/22 loads; findEntry uses it to switch keys.
	 */
	public HeaderList pkcs12Parser;
	/**
	 * Issuer-field string of the entry findEntry last matched.
	 */
	public String lastAlias;
	/**
	 * Passphrase from the last storeSecret call; passed to parseKey and to the parsers for types
	 * 14/15 and 21/22.
	 */
	public String storePassword;
	/**
	 * NetOptions records, each holding a parsed FileInfo in proxy and its getSubjectName string in
	 * host.
	 */
	public Vector entries;
	/**
	 * Raw key or block bytes kept by storeSecret; while non-empty, findEntry exports these instead
	 * of a matched entry.
	 */
	public byte[] certBytes;
	/**
	 * Payload of the last findEntry result, read by getLeafCertificate.
	 */
	public byte[] certChainBytes;
	/**
	 * keyType of the last storeSecret call.
	 */
	public int bootType;
	/**
	 * Attributes from the last parsed key Document or the pkcs12Parser selection.
	 */
	public Hashtable attributes;
}
