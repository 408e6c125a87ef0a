package app.text;

public interface Notifier {
	void onEvent(int type, String text);
	void onEvent(long type, int severity);
}
