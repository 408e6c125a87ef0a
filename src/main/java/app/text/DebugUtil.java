/*
 * Answers device-integrity questions with static checks over files, system properties, settings
 * and the package manager; each check reads the current state itself and stores nothing.
 * isTampered only returns the tampered field, and reportEvent passes a code to
 * AppContext.INSTANCE.logInfo.
 */
package app.text;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Device checks over Android's own APIs: root, developer mode, hooks, emulator, installer, debugger.
 */
public class DebugUtil {
    /** The result of the last checkHooks. */
    public static boolean tampered;

    /**
     * Each path is tested only for existence.
     */
    static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su" };

    /** An su binary is present, or (with checkBuildTags) the system is signed with test keys. */
    public static boolean isRooted(Context context, boolean checkBuildTags) {
        // The first existing path answers true; the context argument is not read here.
        for (String path : SU_PATHS) {
            if (new File(path).exists())
                return true;
        }
        return checkBuildTags && Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    public static boolean isRooted() {
        // Passes no context and includes the test-keys build tag.
        return isRooted(null, true);
    }

    /** Developer options are on; the default answers when the setting cannot be read. */
    public static boolean isDeveloperMode(Context context, boolean defaultValue) {
        try {
            // Settings.Global.getInt without a default throws when the setting is absent; any
            // nonzero value counts as on.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) != 0;
        } catch (Settings.SettingNotFoundException e) {
            return defaultValue;
        }
    }

    public static boolean isTampered() {
        return tampered;
    }

    /**
     * A listed package is installed, or (with scanMaps) its name appears in this process's memory
     * map, that is, its code is loaded into the app.
     */
    public static boolean checkHooks(Context context, List<String> packages, boolean scanMaps) {
        // A null or empty list answers false before the context is used.
        if (packages == null || packages.isEmpty())
            return false;
        PackageManager pm = context.getPackageManager();
        for (String name : packages) {
            try {
                // getPackageInfo throws NameNotFoundException for a package it cannot find, so
                // returning normally means present.
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (scanMaps) {
            // Substring match on each line of the process memory map, so a name contained in a
            // longer path also counts; try-with-resources closes the reader on the early return,
            // and a read error counts as not found.
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
                for (String line; (line = reader.readLine()) != null;) {
                    for (String name : packages) {
                        if (line.contains(name))
                            return true;
                    }
                }
            } catch (IOException e) {
            }
        }
        return false;
    }

    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk");
    }

    /** The app was installed by one of the listed installer packages. */
    public static boolean isTrustedInstall(Context context, List<String> installers) {
        if (installers == null)
            return false;
        String installer;
        try {
            PackageManager pm = context.getPackageManager();
            // getInstallSourceInfo exists from Android 11 (API 30); older releases use
            // getInstallerPackageName, which signals an unknown package with
            // IllegalArgumentException.
            installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
                    : pm.getInstallerPackageName(context.getPackageName());
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            return false;
        }
        // An unknown installer (null) never matches.
        return installer != null && installers.contains(installer);
    }

    /** Records a check's event code in the SDK log. */
    public static void reportEvent(String code) {
        AppContext.INSTANCE.logInfo(code);
    }

    public static boolean isDebugged() {
        // True while a debugger is attached or the app is waiting for one.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }
}
