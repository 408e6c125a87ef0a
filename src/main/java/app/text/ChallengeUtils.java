/*
 * Static helpers for the connection code: a bounded wait on a monitor, host resolution filtered by
 * address family, and splitting of "Name: value" header lines, plus pass-throughs to StringDecoder
 * and a Hashtable. The class keeps no state.
 */
package app.text;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

// Stand-in: hides a string table this project does not have; decodes nothing.
/**
 * Hidden-string stand-in ({@link #formatThreeInts}) beside small helpers for the connection
 * code: waiting on a lock, resolving a host to one address family, splitting a header line.
 */
public final class ChallengeUtils
{
  private ChallengeUtils() {}

  public static String formatThreeInts(int offset, int length, int key) {
    // Passes all three ints unchanged to StringDecoder.decode and returns its result.
    return StringDecoder.decode(offset, length, key);
  }

  /** Waits on {@code lock} for at most {@code millis} ms; an interrupt ends the wait quietly. */
  public static void waitOn(Object lock, int millis) {
    // wait needs the caller to hold the lock's monitor, or it throws IllegalMonitorStateException.
    synchronized (lock) {
      try {
        lock.wait(millis);
      } catch (InterruptedException e) {
        // the caller's loop checks its state again
      }
    }
  }

  /**
   * Resolves {@code host} and returns its first IPv4 address when {@code preferIpv4} is set, else
   * its first IPv6 address; without an address of that family, the first address found.
   */
  public static InetAddress resolveAddress(String host, boolean preferIpv4) throws UnknownHostException {
    InetAddress[] all = InetAddress.getAllByName(host);
    for (InetAddress a : all) {
      if (preferIpv4 ? a instanceof Inet4Address : a instanceof Inet6Address) {
        return a;
      }
    }
    // getAllByName either returns at least one address or throws, so all[0] exists.
    return all[0];
  }

  /** The name of a "Name: value" header line (the whole line without a colon). */
  public static String headerName(String line) {
    int colon = line.indexOf(':');
    // For "Host : x" this gives "Host"; trim strips blanks on both sides of the name.
    return (colon < 0 ? line : line.substring(0, colon)).trim();
  }

  /** The value of a "Name: value" header line without leading blanks ("" without a colon). */
  public static String headerValue(String line) {
    int colon = line.indexOf(':');
    if (colon < 0) {
      return "";
    }
    int start = colon + 1;
    // Only spaces and tabs after the colon are skipped; trailing blanks stay, so "A:  b " gives "b
    // ".
    while (start < line.length() && (line.charAt(start) == ' ' || line.charAt(start) == '\t')) {
      start++;
    }
    return line.substring(start);
  }

  public static Object lookup(Hashtable table, String key) {
    // Gives null for an absent key; Hashtable throws NullPointerException on a null key.
    return table.get(key);
  }
}
