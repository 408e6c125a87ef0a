/*
 * Runs selectable environment checks: ADB or a debuggable build, developer mode, tampering, an
 * attached debugger, and root. Each hit is recorded in a static bit set and every recorded bit is
 * reported through AppContext. The tampering, debugger and root bits also start a DetectionTask,
 * and the call blocks until that task ends.
 */
package app.text;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.provider.Settings;

public class RootChecker {

    /**
     * The bits accumulate across calls and are never cleared here, so a condition found once is
     * reported again on every later call.
     */
    public static int detectedFlags;

    public static void checkEnvironment(int inputFlags) {
        // An argument of 0 becomes -1, which turns on every check bit.
        int envFlags = inputFlags == 0 ? -1 : inputFlags;

        boolean isFlagged = false;
        AppContext instance = AppContext.INSTANCE;
        Context appCtx = instance.appContext;

        // ADB enabled or debuggable application
        if ((envFlags & 2) > 0) {
            int devOpts = Settings.Global.getInt(appCtx.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            boolean devModeOn = devOpts == 1;
            boolean debugged = (appCtx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

            if (devModeOn || debugged) {
                detectedFlags |= 2;
            }
        }

        // The developer-mode check is skipped once bit 0x10 has been recorded.
        if ((envFlags & 0x10) > 0 && (detectedFlags & 0x10) == 0) {
            if (DebugUtil.isDeveloperMode(appCtx, false)) {
                detectedFlags |= 0x10;
            }
        }

        // only the first of these three checks that fires is recorded
        if ((envFlags & 8) > 0 && DebugUtil.isTampered()) {
            detectedFlags = detectedFlags | 8;
        } else if ((envFlags & 4) > 0 && Debug.isDebuggerConnected()) {
            detectedFlags = detectedFlags | 4;
        } else if ((envFlags & 1) > 0 && DebugUtil.isRooted()) {
            detectedFlags = detectedFlags | 1;
        }

        if ((detectedFlags & 2) != 0) instance.reportCheck(1, 7);
        if ((detectedFlags & 0x10) != 0) instance.reportCheck(3, 1);
        if ((detectedFlags & 8) != 0) {
            instance.reportCheck(3, 5);
            isFlagged = true;
        }
        if ((detectedFlags & 4) != 0) {
            instance.reportCheck(2, 6);
            isFlagged = true;
        }
        if ((detectedFlags & 1) != 0) {
            instance.reportCheck(3, 4);
            isFlagged = true;
        }

        if (isFlagged) {
            Thread thread = new Thread(new DetectionTask());
            thread.start();
            // The calling thread polls once a second until the task ends and ignores interrupts.
            while (thread.isAlive()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
