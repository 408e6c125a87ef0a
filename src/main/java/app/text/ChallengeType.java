/*
 * Both constructor arguments are ignored, so instances hold no server or protocol state.
 */
package app.text;

import sdk.Transaction;

/**
 * A transaction for one directory server and protocol version.
 */
public class ChallengeType implements Transaction {
    public ChallengeType(String directoryServerId, String protocol) {
    }
}
