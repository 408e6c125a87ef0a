/*
 * Provides the CR, LF and CRLF byte sequences, process-wide settings held in static fields, and
 * per-instance state for reporting errors. The static settings start from fixed defaults, and a
 * system property read in a static initializer can switch the code into legacy, non-strict mode.
 * Each instance is bound to a non-null owner, and the owner's monitor guards the pending-error
 * slots. setPending keeps the first error until it is cleared, and rethrowPending throws that
 * error once and clears it. handleArgument matches a named setting; for a bare argument it returns
 * the current value as text, and otherwise it applies the new value.
 */
package app.text;

import java.io.File;
import java.security.Security;
import java.util.Locale;

// Shared constants, settings and pending-error state.
public class Constants {
public static final byte[] EMPTY_BYTES = new byte[0];
public static final char[] EMPTY_CHARS = new char[0];
/**
 * Each array gets its size here and its bytes from the static initializer that follows, so the
 * sequences are complete before any other static code in the class runs.
 */
public static final byte[] CR_BYTES = new byte[1];
public static final byte[] LF_BYTES = new byte[1];
public static final byte[] CRLF_BYTES = new byte[2];
public static final byte[] DOUBLE_CRLF_BYTES = new byte[4];
    static {
  CR_BYTES[0] = '\r';
  LF_BYTES[0] = '\n';
  CRLF_BYTES[0] = '\r';
  CRLF_BYTES[1] = '\n';
  DOUBLE_CRLF_BYTES[0] = '\r';
  DOUBLE_CRLF_BYTES[1] = '\n';
  DOUBLE_CRLF_BYTES[2] = '\r';
  DOUBLE_CRLF_BYTES[3] = '\n';
    }
    /**
     * When the named system property is not set, CRLF is used.
     */
    public static final String LINE_SEPARATOR =
        System.getProperty(ErrorStrings.buildTokenB(78, 14, 43), "\r\n");
    public static final String FILE_SEPARATOR = File.separator;
    
    public boolean closed = false;

    public static boolean forceProvider = false;
    public static boolean verbose = true;
    public static boolean trace = true;
    public static int level = 1;
    public static boolean legacyMode = false;
    public static boolean strictMode = true;
    public static boolean debugOn = false;
    public static boolean nativeRandom = false;
    public static boolean smallKeySupport = false;
    public static boolean cipherAvailable = true;
    public static boolean FLAG = false;
    public static int PREFERRED_ORDER = 0;
    public static int CONFIG_FLAGS = 0;
  static {
    ByteUtil.getBytesDefault(LINE_SEPARATOR);
    String pp = System.getProperty(ErrorStrings.buildTokenB(92, 12, 32));
    // Legacy mode also turns strict mode off, and setStrict then refuses to turn strict mode back
    // on for as long as legacyMode stays set.
    if (pp != null && pp.equalsIgnoreCase(ErrorStrings.buildTokenB(104, 6, 116))) {
     legacyMode = true;
     strictMode = false;
    }
  }
public int flags = 0;
public TextConfig config = new TextConfig(false);

    public CryptoException pendingError = null;
        public CryptoException pendingFailure = null;
 public boolean done = false;
 public Object lock = null;

    /**
     * The owner must not be null: setOwner throws code 202 for null, and every synchronized block
     * locks on it. Mode 1 is chosen for a Japan or Japanese default locale and 0 for any other, so
     * Locale.JAPAN gives 1 and Locale.US gives 0.
     */
    public Constants(Object owner) {
      super();
      setOwner(owner);
      Locale locale = Locale.getDefault();
      int formatVersion = (locale.equals(Locale.JAPAN) ||
            locale.equals(Locale.JAPANESE)) ? 1 : 0;
	  config.setMode(formatVersion);
    }
    
    /**
     * Turning strict mode on fails with code 702 while legacy mode is set. Turning it off is
     * always accepted.
     */
    public static void setStrict(boolean strict) {
      if (strict) {
        String msg = ErrorStrings.buildTokenB(0, 78, 26);
        if (legacyMode) throw new CryptoException(702, msg);
      }
      strictMode = strict;
    }
    
public int compareIgnoreCase(String s1, String s2)
{
// Both strings are lower-cased in the default locale before the comparison, so "ABC" and "abc"
// compare as 0.
return s1.toLowerCase().compareTo(s2.toLowerCase());
}

public String processArgument(String argument) {
  return handleArgument(new ArgumentStream(argument));
 }

/**
 * A null argument clears the slot. Otherwise only the first error is kept until it is cleared, so
 * later errors are dropped, and a cause that is not a CryptoException is wrapped in one.
 */
public void setPending(Exception ex) {
  synchronized(lock) {
    if (ex == null) { pendingError = null; }
    else if (pendingError == null) {
        pendingError = ((ex instanceof CryptoException) ? (CryptoException)ex : new CryptoException(ex));
    }
  }
}

public void setOwner(Object owner) {
  if (owner == null) throw new CryptoException(202, ErrorStrings.buildTokenB(110, 38, 7));
  lock = owner;
}

 public void onEvent(int num, String msg) {
    }

/**
 * A null argument means success and is reported as code 0 with "OK". onEvent has an empty body
 * here, so the handling comes from a subclass.
 */
public void reportResult(CryptoException ex) {
  if (ex != null) { onEvent(ex.code, ex.getMessage()); }
  else { onEvent(0, "OK"); }
}

public boolean needsCheck() {
    // Returns true when any flag bit is set, or when strict mode is off outside legacy mode, for
    // example after setStrict(false) with legacyMode false.
    return (flags != 0 || (!strictMode && !legacyMode));
}

 // Throws the stored error, or else the stored failure, clearing it.
 public void rethrowPending() {
  CryptoException pe;
  synchronized(lock) {
   // The finally clause clears the slot as the exception leaves, so each stored error is thrown
   // only once. The failure slot is only read when no error is pending.
   if (pendingError != null) {
    pe = pendingError;
    try { throw pe; }
      finally { pendingError = null; }
    }
    if (pendingFailure == null) { return; }
    pe = pendingFailure;
   try { throw pe; }
  finally { pendingFailure = null; }
}
}

public void setFlag(boolean set) {
  // Only bit 0 changes. For example, flags 0x40000000 with set true becomes 0x40000001, and
  // clearing returns it to 0x40000000 without touching the forced-provider bit.
  flags = (set) ? flags | 1 : flags & ~1;
}

public void setCharsetName(String charsetName) {
  config.setCharset(charsetName);
}

// Applies one named setting; a bare argument returns the current value instead.
public String handleArgument(ArgumentStream argument) {
    // Only the two strict-mode branches fall through to setStrict at the end. Every other branch
    // returns directly, and an unknown name throws code 202 with that name quoted in the message.
    boolean strict2;
    if (argument.matchesName(ErrorStrings.buildTokenB(148, 22, 58))) {
      if (argument.bare) { return StringBuilderFactory.newBuilder("").append(strictMode).toString(); }
      strict2 = argument.getBoolean();
    }
    else if (argument.matchesName(ErrorStrings.buildTokenB(170, 22, 40)) ||
      argument.matchesName(ErrorStrings.buildTokenB(192, 21, 28))) {
      if (argument.bare) { return StringBuilderFactory.newBuilder("").append(!strictMode).toString(); }
      // This setting is the inverse of strict mode, so a value of true here passes false to
      // setStrict.
      strict2 = !argument.getBoolean();
    }
    else if (argument.matchesName(ErrorStrings.buildTokenB(213, 19, 46))) {
      if (argument.bare) { return StringBuilderFactory.newBuilder("").append(forceProvider).toString(); }
      // Enabling first requires the named security provider to be registered, and then a
      // reflective static check that must return true. Any exception from the reflective step,
      // including the CryptoException thrown inside the try, is rewrapped as code 702 with its
      // message appended.
      if (argument.getBoolean()) {
        if (Security.getProvider(ErrorStrings.buildTokenB(232, 6, 52)) == null) {
          throw new CryptoException(ErrorStrings.buildTokenB(238, 64, 52));
        }
        try {
          Class check = Class.forName(ErrorStrings.buildTokenB(302, 47, 49));
          if (!(Boolean) check.getDeclaredMethod(ErrorStrings.buildTokenB(349, 20, 32)).invoke(check)) {
            throw new CryptoException(ErrorStrings.buildTokenB(369, 204, 15));
          }
        } catch (Exception ex) {
          throw new CryptoException(702, ErrorStrings.buildTokenB(573, 74, 68) + ex.getMessage());
        }
        // Bit 30 marks the forced provider. The mask 0xbfffffff clears that bit alone.
        flags = flags | 0x40000000;
      } else {
        flags = flags & 0xbfffffff;
      }
      // getBoolean is read a second time to set forceProvider. Provider kind 2 is chosen when the
      // provider is forced and kind 1 otherwise.
      CryptoProvider.setProvider(CryptoProvider.createProvider(
          (forceProvider = argument.getBoolean()) ? 2 : 1));
      return "";
    }
    else if (argument.matchesName(ErrorStrings.buildTokenB(647, 14, 39))) {
      if (argument.bare) { return CryptoProvider.provider.getName(); }
      CryptoProvider.setProvider(argument.value);
      return "";
      }
    else if (argument.matchesName(ErrorStrings.buildTokenB(661, 7, 24)) ||
      argument.matchesName(ErrorStrings.buildTokenB(668, 8, 11))) {
      // The bare form returns getPath, which combines charset and language, while the setter
      // changes only the charset.
      if (argument.bare) { return getPath(); }
      setCharsetName(argument.value);
      return "";
    }
    else if (argument.matchesName(ErrorStrings.buildTokenB(676, 11, 95))) {
      if (argument.bare) { return StringBuilderFactory.newBuilder("").append(config.mode).toString(); }
      config.setMode(argument.getInt());
      return "";
    }
    else if (argument.matchesName(ErrorStrings.buildTokenB(687, 19, 65))) {
      if (argument.bare) { return StringBuilderFactory.newBuilder("").append(verbose).toString(); }
      verbose = argument.getBoolean();
      return "";
    }
    else if (argument.matchesName(ErrorStrings.buildTokenB(706, 19, 59))) {
      if (argument.bare) { return StringBuilderFactory.newBuilder("").append(trace).toString(); }
      trace = argument.getBoolean();
      return "";
    }
    else if (argument.matchesName(ErrorStrings.buildTokenB(725, 12, 37))) {
      if (argument.bare) { return StringBuilderFactory.newBuilder("").append(level).toString(); }
      level = argument.getInt();
      return "";
    }
        else { throw new CryptoException(202,
        StringBuilderFactory.appendTwo(new StringBuilder().append(ErrorStrings.buildTokenB(737, 30, 74)), argument.name,
                "\".")); }
    setStrict(strict2);
    return "";
}

    /**
     * Returns the charset, followed by "/" and the language when a language is set and differs
     * from the charset. For example, charset "UTF-8" with language "ja" gives "UTF-8/ja", no
     * charset with "ja" gives "ja", and equal values give a single copy.
     */
    public String getPath() {
      TextConfig cfg = config;
      String path = cfg.charset;
      if (path == null) { path = ""; }
      String language = cfg.language;
      if (language != null && language.length() > 0 && !path.equals(cfg.language)) {
        if (path.length() > 0) { path = StringBuilderFactory.concat(path, "/"); }
        path = StringBuilderFactory.newBuilder(path).append(cfg.language).toString();
      }
      return path;
    }

/**
 * applyFlag receives true only on the first call. done is set even when applyFlag throws, so every
 * later call passes false.
 */
public void finish() {
 try { applyFlag(!done); }
 finally { done = true; }
}
 public void applyFlag(boolean disposing) { }

}
