package app.text;

/**
 * An interface that specifies an object that listens for notifications
 * concerning certain events.
 */
public interface StatusListener {
    void reportCode(int op, String suffix);

    void reportMessage(String key, String body);

    void reportDetail(String key, String parent, int depth);
}
