package app.text;

/**
 * Marks a transport whose events are delivered through its overridable hooks.
 */
public interface ConnectionListener {
}
