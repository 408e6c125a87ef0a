/*
 * Each run logs RootChecker.detectedFlags as decimal text through DebugUtil.reportEvent.
 */
package app.text;

/**
 * Reports the flags RootChecker detected as one event.
 */
public class DetectionTask implements Runnable {
    @Override
    public void run() {
        DebugUtil.reportEvent(Integer.toString(RootChecker.detectedFlags));
    }
}
