/*
 * Callback receiving an integer event code with text, and a long paired with an int.
 */
package app.text;

public interface EventListener2 {

    void onEvent(int eventName, String data);


    void onCount(long l, int i);
}
