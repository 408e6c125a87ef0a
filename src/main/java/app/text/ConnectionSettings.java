/*
 * Holds connection and proxy settings in public fields. Most setters refuse changes with code 211
 * while locked is true. setUser and setProxyUser rebuild the authorization string through
 * buildAuthorization, and setProxyType fills in a default port. equals and hashCode use the same
 * ten fields and leave out locked, enabled, autoDetect, resource and proxyAuthorizationStr.
 */
package app.text;

public class ConnectionSettings extends CryptoBase {

    public boolean locked = false;
    public String authorization = "";
    public String proxyHost = "";
    public String proxyUser = "";
    public int proxyPort = 0;
    public int proxyType = 0;
    public String user = "";
    public boolean secure;
    public String serverName = "";
    public String serverPath = "";
    public boolean verify = true;
    public boolean enabled = true;
    public boolean autoDetect = false;
    public String resource = "";
    public String proxyAuthorizationStr = "";

    public ConnectionSettings() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ConnectionSettings)) return false;
        ConnectionSettings other = (ConnectionSettings) obj;
        // These fields match the ones hashed below, so equal objects get equal hash codes. A field
        // added to one method must be added to the other too.
        return authorization.equals(other.authorization)
                && proxyHost.equals(other.proxyHost)
                && proxyUser.equals(other.proxyUser)
                && user.equals(other.user)
                && serverName.equals(other.serverName)
                && serverPath.equals(other.serverPath)
                && secure == other.secure
                && proxyPort == other.proxyPort
                && proxyType == other.proxyType
                && verify == other.verify;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(authorization, proxyHost, proxyUser, user, serverName,
                serverPath, secure, proxyPort, proxyType, verify);
    }

    public final void buildAuthorization() {
        // Authorization is rebuilt when either user or proxyUser is non-empty and cleared when
        // both are empty. The credentials are user, a colon, then proxyUser. For example, user "a"
        // and proxyUser "b" encode the bytes of "a:b".
        if (user.length() != 0 || proxyUser.length() != 0) {
            Base64Codec encoder = new Base64Codec(null, new Object());
            encoder.mode = 1;
            encoder.lineLength = 65535;
            byte[] credentials = ByteUtil.nullToEmptyBytes((user + ":" + proxyUser).getBytes());
            encoder.update(credentials, 0, credentials.length);
            try {
                // A CryptoException from doFinal is ignored, so authorization is then taken from
                // whatever the encoder output holds at that point.
                encoder.doFinal(2);
            } catch (CryptoException ex) {
            }
            authorization = ByteUtil.decodeText(encoder.output);
        } else {
            authorization = "";
        }
    }

    public void setProxyPort(int proxyPort) {
        // Each locked setter throws code 211 with its own message. setAutoDetect has no such
        // check.
        if (locked) {
            throw new CryptoException(211, FormatTable.formatBlock(145, 44, 101));
        }
        this.proxyPort = proxyPort;
    }

    public void setProxyHost(String proxyHost) {
        if (locked) {
            throw new CryptoException(211, FormatTable.formatBlock(53, 44, 54));
        }
        // Null is stored as an empty string so that equals and buildAuthorization can call methods
        // on the field.
        this.proxyHost = proxyHost != null ? proxyHost : "";
    }

    public void setUser(String user) {
        if (locked) {
            throw new CryptoException(211, FormatTable.formatBlock(233, 44, 126));
        }
        this.user = user != null ? user : "";
        // A new user changes the credentials, so authorization is rebuilt at once. This overwrites
        // any value stored earlier through setAuthorization.
        buildAuthorization();
    }

    public void setProxyUser(String proxyUser) {
        if (locked) {
            throw new CryptoException(211, FormatTable.formatBlock(97, 48, 5));
        }
        this.proxyUser = proxyUser != null ? proxyUser : "";
        buildAuthorization();
    }

    public void setProxyType(int proxyType) {
        if (locked) {
            throw new CryptoException(211, FormatTable.formatBlock(189, 44, 125));
        }
        this.proxyType = proxyType;
        // A default port is filled in only while proxyPort is still 0: type 1 gets 80 and any
        // other non-zero type gets 1080. For example, setProxyType(2) on a fresh object sets port
        // 1080, and a later setProxyType(1) keeps 1080.
        if (proxyPort == 0 && proxyType != 0) {
            proxyPort = (proxyType == 1) ? 80 : 1080;
        }
    }

    public void setAutoDetect(boolean autoDetect) {
        this.autoDetect = autoDetect;
    }

    public void setAuthorization(String authorization) {
        if (locked) {
            throw new CryptoException(211, FormatTable.formatBlock(0, 53, 13));
        }
        this.authorization = authorization != null ? authorization : "";
    }

    public void setSecure(boolean secure) {
        // Turning secure on throws code 702 whenever RemoteSession.runtimeVersion is non-empty.
        // This check runs before the lock check, so it wins even while locked. Turning secure off
        // is never blocked by it.
        if (secure && !ByteUtil.isNullOrEmpty(RemoteSession.runtimeVersion)) {
            throw new CryptoException(702, FormatTable.formatBlock(277, 71, 40));
        }
        if (locked) {
            throw new CryptoException(211, FormatTable.formatBlock(348, 50, 96));
        }
        this.secure = secure;
    }
}
