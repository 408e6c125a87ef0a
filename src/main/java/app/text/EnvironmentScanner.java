/*
 * Gathers session and device facts from Android's Build, Locale, TimeZone and Context into
 * CheckResult entries, skipping any whose name appears in normalizedNames. Each scanner registers
 * itself in ScanRegistry.entries when it is built. collect appends to the caller's list in a fixed
 * order.
 */
package app.text;

import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Collects the device parameters sent with a session as check results. Parameters whose
 * lower-cased name is in normalizedNames (the host's names setting) are left out.
 */
public class EnvironmentScanner {
    public Context context;
    public ServiceConfig settings;
    public List<String> normalizedNames;
    public final String sessionId;
    public final String version;

    public EnvironmentScanner(Context context, ServiceConfig settings, String sessionId, String version) {
        this.context = context;
        this.settings = settings;
        this.sessionId = sessionId;
        this.version = version;
        // The registry keeps a reference to every scanner built, so each construction adds one
        // more entry.
        ScanRegistry.entries.add(this);
    }

    public void collect(List<CheckResult> results) {
        add(results, "sessionid", sessionId);
        add(results, "sdkversion", version);
        add(results, "platform", "Android");
        add(results, "osversion", Build.VERSION.RELEASE);
        add(results, "sdkint", Integer.toString(Build.VERSION.SDK_INT));
        add(results, "manufacturer", Build.MANUFACTURER);
        add(results, "model", Build.MODEL);
        add(results, "locale", Locale.getDefault().toString());
        add(results, "timezone", TimeZone.getDefault().getID());
        // Without a context, the package name is not reported.
        if (context != null)
            add(results, "package", context.getPackageName());
    }

    private void add(List<CheckResult> results, String name, String value) {
        // Names are matched exactly. Every name used here is a lower-case literal, and a null list
        // filters nothing.
        if (normalizedNames == null || !normalizedNames.contains(name))
            results.add(new CheckResult(name, value, 1, 1));
    }
}
