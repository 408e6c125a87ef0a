/*
 * Groups one KeyParams and four ByteAccumulator fields, each created at construction so none
 * starts out null.
 */
package app.text;

public  class CipherParams2 {

    public KeyParams   keyExchange = new KeyParams();
    public ByteAccumulator state = new ByteAccumulator();
    public ByteAccumulator clone   = new ByteAccumulator();
    public ByteAccumulator method   = new ByteAccumulator();
    public ByteAccumulator control    = new ByteAccumulator();

    public CipherParams2()  { return; }
}
