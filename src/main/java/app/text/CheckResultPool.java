package app.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps released check results for reuse.
 */
public class CheckResultPool {
    public static final List<CheckResult> free = new ArrayList<>();

    public static synchronized void release(CheckResult result) {
        result.element = null;
        free.add(result);
    }
}
