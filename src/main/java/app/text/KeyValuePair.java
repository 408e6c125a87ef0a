/*
 * Pairs a key buffer with a value buffer; the two-string constructor writes each string's bytes
 * using ByteUtil.getBytesDefault.
 */
package app.text;

public class KeyValuePair extends CryptoBase {
    public ByteAccumulator key;
    public ByteAccumulator value = new ByteAccumulator();
    public int mode;

    public KeyValuePair() { key = new ByteAccumulator(); }
    public KeyValuePair(String keyValue, String aValue) {
        key = new ByteAccumulator();
        key.write(ByteUtil.getBytesDefault(keyValue));
        value.write(ByteUtil.getBytesDefault(aValue));
    }
}
