/*
 * Declares a checksum that update feeds with byte ranges and getValue reads back as a long.
 */
package app.text;

/**
 * Checksum manipulation
 */
public interface Checksum {
    long getValue();

    void update(byte[] data, int offset, int length);
}
