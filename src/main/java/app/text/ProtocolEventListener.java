/*
 * Callback interface extending BaseCodec that reports protocol events: numeric codes with or
 * without text, errors, close, named events, messages with their separate fields, and arrays of
 * flags.
 */
package app.text;

public interface ProtocolEventListener extends BaseCodec
{
    @SuppressWarnings( {"UnusedDeclaration"})
    public void onCode(int i);

    @SuppressWarnings( {"UnusedDeclaration"})
    public void onCodeMessage(int i, String s);

    @SuppressWarnings( {"UnusedDeclaration"})
    public void onNamedCode(String s, int i, String s1);

    @SuppressWarnings( {"UnusedDeclaration"})
    public void onError(int i, String s);

    @SuppressWarnings( {"UnusedDeclaration"})
    public void onClose(int i);

    @SuppressWarnings( {"UnusedDeclaration"})
    public void onNamedEvent(String s, int i, String s1);

    @SuppressWarnings( {"UnusedDeclaration"})
    public void onMessage(String s, String s1);

    @SuppressWarnings( {"UnusedDeclaration"})
    public void onFullMessage(String type, String keyword, String subject, String data, String date, boolean flag);

    /**
     * The flags array is passed by reference, so an implementation that keeps it without copying
     * shares it with the caller.
     */
    @SuppressWarnings( {"UnusedDeclaration"})
    public void onFlags(String name, boolean[] flags);
}
