/*
 * Callback contract for timestamped log lines and for messages and levels tagged with an id.
 */
package app.text;

public interface NotifyListener {
	void fireLog(int timestamp, String prefix, String msg);
	void notifyMessage(int id, String message);
	void notifyLevel(int id, String message);
}
