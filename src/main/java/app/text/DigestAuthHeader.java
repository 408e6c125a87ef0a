/*
 * Holds the state for answering an authorization challenge. parseChallenge pulls quoted or bare
 * name=value parameters out of a challenge string into nonce, qop, algorithm, username and opaque,
 * and may derive a time-based session key. buildAuthorization then combines that state with the
 * credentials from setCredentials and the request from setRequest into a header value that ends in
 * a nested hash response. Each buildAuthorization call advances nonceCount, so repeated calls
 * against one challenge use counts 1, 2, 3 and so on.
 */
package app.text;

public class DigestAuthHeader {
    public String nonce, qop, username, opaque, algorithm, sessionKey;
    public int nonceCount;

    // parameters used to generate a response to the most recent challenge
    public String realm, password, uri, method;
    /**
     * Never null after construction: reset and setRequest both store an empty array in place of
     * null.
     */
    public byte[] entityBody;

    /**
     * Finds the first occurrence of paramName followed by '=' and returns its value, or "" when
     * there is none. For a quoted value, commas inside the quotes do not end it. For example, with
     * realm="a,b", nonce=x, idxStart moves past the quote to the 'a', the quote after 'b' drops
     * openQuotes to 0, and the next comma ends the value, giving a,b.
     */
    public static String extractParam(String challenge, String paramName) {
        int idxFound = challenge.indexOf(paramName + "=");
        if (idxFound == -1) return ""; // param was not found
        int idxStart = idxFound + 1 + paramName.length(); // first idx of actual param
        int openQuotes = 0;
        if (challenge.charAt(idxStart) == '\"') {
            idxStart++;
            openQuotes = 1;
        }
        int idxEnd = -1;
        // The loop stops at the first comma that lies outside quotes, because idxEnd is no longer
        // -1.
        for (int i = idxStart; idxEnd == -1 && i < challenge.length(); i++) {
            switch (challenge.charAt(i)) {
                case '\"':
                    openQuotes--; break;
                case ',':
                    if (openQuotes == 0) idxEnd = i;

                    // Steps back over a closing quote that sits just before the comma, so the
                    // quote is not part of the value.
                    if (idxEnd > 0 && challenge.charAt(idxEnd - 1) == '\"') idxEnd--;
                    break;
            }
        }

        // without a terminating ',' the value runs to the end, minus a closing quote
        if (idxEnd == -1) {
            idxEnd = challenge.length();
            if (idxEnd > idxStart && challenge.charAt(idxEnd - 1) == '\"') idxEnd--;
        }
        return challenge.substring(idxStart, idxEnd);
    }

    /**
     * Hashes the input with the given algorithm code, encodes the digest again with mode 8, and
     * returns the result as a string.
     */
    public static String hexHash(int algorithm, String input) {
        byte[] firstHash = ByteUtil.encodeWithMode(algorithm, ByteUtil.getBytesDefault(input));
        byte[] hexbytes = ByteUtil.encodeWithMode(8, firstHash);
        return ByteUtil.bytesToString(hexbytes);
    }

    /**
     * Calling reset leaves every string field non-null, which the length checks in
     * buildAuthorization depend on.
     */
    public DigestAuthHeader() {
        reset();
    }

    /**
     * Clears the challenge data and also the realm, password, uri, method and body; clear alone
     * keeps these.
     */
    public void reset() {
        clear();
        this.realm = "";
        this.password = "";
        this.uri = "";
        this.method = "";
        this.entityBody = new byte[0];
    }

    public void clear() {
        // clear the instance data in preparation for a new challenge
        this.nonce = this.qop = this.username = this.opaque = "";
        this.algorithm = StringTable.formatTriple(4578, 3, 85);
        this.sessionKey = "";
        this.nonceCount = 0;
    }

    public String buildAuthorization() {  // returns an authorization line for the most recent challenge and nonce count
        // Returns an empty header until both a realm and a username are known.
        if (this.realm.length() == 0 || this.username.length() == 0) return "";

        StringBuffer sb = new StringBuffer(StringBuilderFactory.appendTwo(new StringBuilder().append(StringTable.formatTriple(4643, 17, 42)), this.realm, "\""));

        sb.append(StringTable.formatTriple(4660, 9, 63) + this.nonce + "\"");
        if (this.qop.length() > 0) {
            sb.append(StringTable.formatTriple(4669, 7, 101) + this.qop + "\"");
        }

        sb.append(StringTable.formatTriple(4676, 13, 74) + this.algorithm + "\"");
        sb.append(StringTable.formatTriple(4689, 7, 12) + this.uri + "\"");
        sb.append(StringTable.formatTriple(4696, 9, 58) + this.username + "\"");
        // Pre-increments the counter, so the first header after parseChallenge carries 1. The same
        // counter value is reused in the hash input below.
        byte[] nonceBytes = ByteUtil.intToBytesN(++this.nonceCount, 4);  // nonce count starts at 1
        byte[] nonceBytesHex = ByteUtil.encodeWithMode(8, nonceBytes);
        sb.append(StringTable.formatTriple(4705, 5, 73) + ByteUtil.bytesToString(nonceBytesHex) + "");
        String sessionKey2 = this.sessionKey;
        // A leading '*' on sessionKey is stripped both here and in the hash input, so the header
        // and the hash always use the same value.
        if (sessionKey2.startsWith("*"))
            sessionKey2 = this.sessionKey.substring(1);
        sb.append(StringTable.formatTriple(4710, 10, 91) + sessionKey2 + "\"");
        StringBuilder request = new StringBuilder().append(StringTable.formatTriple(4720, 12, 75));

        String sessionKey3 = this.sessionKey;
        if (sessionKey3.startsWith("*")) sessionKey3 = sessionKey3.substring(1);
        int hash = -1;
        String toHash = "";
        // The hash code 6 is chosen only when the algorithm starts with this prefix. For the exact
        // variant, the first part becomes H(realm:nonce:password):username:sessionKey instead of
        // the plain colon-joined string.
        if (this.algorithm.startsWith(StringTable.formatTriple(4624, 3, 46))) {
            hash = 6;
            toHash = this.realm + ":" + this.nonce + ":" + this.password;
            if (this.algorithm.equals(StringTable.formatTriple(4627, 8, 47))) toHash = hexHash(6, toHash) + ":" + this.username + ":" + sessionKey3;
        }

        String toHash2 = this.method + ":" + this.uri;
        // For this qop value, the hash of the entity body is appended to method:uri before
        // hashing.
        if (this.qop.equalsIgnoreCase(StringTable.formatTriple(4635, 8, 37))) { toHash2 = StringBuilderFactory.newBuilderWith(toHash2, ":").append(hexHash(hash, ByteUtil.bytesToString(this.entityBody))).toString(); }
        String toHash3 = StringBuilderFactory.appendTwo(new StringBuilder(), this.username, ":");
        // Without a qop, the middle part is just the username and a colon, followed by the hash of
        // toHash2.
        if (this.qop.length() > 0) {
            byte[] nonceCountBytes = ByteUtil.intToBytesN(this.nonceCount, 4);
            String nonceCountHex = ByteUtil.bytesToString(ByteUtil.encodeWithMode(8, nonceCountBytes));
            toHash3 = StringBuilderFactory.appendTwo(new StringBuilder().append(toHash3).append(nonceCountHex).append(":").append(sessionKey3).append(":"), this.qop, ":");
        }
        toHash3 = StringBuilderFactory.newBuilder(toHash3).append(hexHash(hash, toHash2)).toString();
        // The response is H(H(toHash) + ":" + toHash3), closed with a quote.
        request.append(hexHash(hash, hexHash(hash, toHash) + ":" + toHash3)).append("\"");
        sb.append(request.toString() + "");
        if (this.opaque.length() > 0)
            sb.append(StringTable.formatTriple(4732, 10, 122) + this.opaque + "\"");

        return sb.toString();
    }

    public void parseChallenge(String challenge) {
        // parse the header to read the challenge data
        clear();
        this.qop = extractParam(challenge, StringTable.formatTriple(4581, 3, 29));
        this.algorithm = extractParam(challenge, StringTable.formatTriple(4584, 9, 42));
        if (this.algorithm.length() == 0) this.algorithm = StringTable.formatTriple(4593, 3, 66);
        this.nonce = extractParam(challenge, StringTable.formatTriple(4596, 5, 74));
        this.username = extractParam(challenge, StringTable.formatTriple(4601, 5, 31));
        this.opaque = extractParam(challenge, StringTable.formatTriple(4606, 6, 54));
        // The offered qop list is split and trimmed, and the first entry that matches either
        // accepted value is kept. When none matches, qop ends up empty and every qop-dependent
        // step is skipped.
        if (this.qop.length() > 0) {
            String[] qops = ByteUtil.splitTrimmed(this.qop, ",", true);
            this.qop = "";
            for (int i = 0; i < qops.length; i++) {
                if (qops[i].equals(StringTable.formatTriple(4612, 4, 0)) || qops[i].equals(StringTable.formatTriple(4616, 8, 111))) {
                    this.qop = qops[i]; break;
                }
            }
        }
        if (this.qop.length() > 0 && !this.sessionKey.startsWith("*")) {
            // The session key mixes the challenge fields with the current time and is then hashed,
            // so each challenge gets a different key. The counter restarts, so the next header
            // uses count 1.
            this.sessionKey = this.qop + this.algorithm + this.nonce + this.username + this.opaque + System.currentTimeMillis();
            this.sessionKey = hexHash(6, this.sessionKey);
            this.nonceCount = 0;
        }
    }

    public void setCredentials(String realm, String password) {
        this.realm = realm;
        this.password = password;
    }

    public void setRequest(String method, String uri, byte[] entityBody) {
        this.method = method;
        this.uri = uri;
        this.entityBody = entityBody;
        if (entityBody == null) this.entityBody = new byte[0];
    }
}
