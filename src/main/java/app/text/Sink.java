/*
 * Receives callbacks with either an indexed string or a long and a type code.
 */
package app.text;

public interface Sink
{
    void onText (int index, String value);

    void onNumber (long value, int type);
}
