/*
 * Bare holder of DSA values as byte arrays; every field starts null and nothing checks them.
 */
package app.text;

/** A DSA key as unsigned big-endian parts: modulus = p, prime = q, base = g, secondBase = y, extraValue = x. */
public class DsaKey {
    public byte[] modulus;
    public byte[] prime;
    public byte[] base;
    public byte[] secondBase;
    public byte[] extraValue;
}
