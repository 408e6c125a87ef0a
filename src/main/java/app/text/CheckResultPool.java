/*
 * release only sets the result's element to null; a null result throws NullPointerException.
 */
package app.text;

/**
 * Takes back check results that a session no longer needs. Nothing takes one out again, so a
 * released result is only cleared, not kept.
 */
public class CheckResultPool {
    public static void release(CheckResult result) {
        result.element = null;
    }
}
