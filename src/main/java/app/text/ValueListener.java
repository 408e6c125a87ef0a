/*
 * Callback interface that receives a single int through onValue.
 */
package app.text;

public interface ValueListener {
    public void onValue(int value);
}
