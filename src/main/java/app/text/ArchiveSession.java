/*
 * Adds a text callback to the events EventListener2 already delivers.
 */
package app.text;

/** A JsonWriter listener that also receives every piece of text written. */
public interface ArchiveSession extends EventListener2 {
    void onText(String text);
}
