package app.flags;

/**
 * Process-wide static flags; each reads false until code assigns it.
 */
public class AppFlags {

  public static boolean enabled;
  public static boolean visible;
  public static boolean ready;

}
