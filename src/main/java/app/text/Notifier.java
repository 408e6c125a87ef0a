/*
 * Callback interface for reporting typed event text and progress values.
 */
package app.text;

public interface Notifier {
	void onEvent(int type, String text);
	void onProgress(long type, int severity);
}
