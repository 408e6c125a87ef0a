package app.text;

import sdk.Transaction;

/**
 * A transaction for one directory server and protocol version.
 */
public class ChallengeType implements Transaction {
    public final String directoryServerId;
    public final String protocol;

    public ChallengeType(String directoryServerId, String protocol) {
        this.directoryServerId = directoryServerId;
        this.protocol = protocol;
    }
}
