/*
 * Process-wide shared list with no synchronisation, so concurrent callers must coordinate access
 * themselves.
 */
package app.text;

import java.util.ArrayList;
import java.util.List;

/**
 * The environment scans made since the last cleanup.
 */
public class ScanRegistry {
    public static final List<EnvironmentScanner> entries = new ArrayList<>();
}
