/*
 * Extends BaseCodec with two reporting methods, each taking a boolean array as its last parameter.
 */
package app.text;

public interface SessionReporter extends BaseCodec {
    void reportSession(String label, String info, String path,
            String rawFlags, String depth, String state,
            String content, String tag, String length, boolean[] out);

    void reportSessionDetails(String label, String info,
            String path, boolean tag, boolean[] out);
}
