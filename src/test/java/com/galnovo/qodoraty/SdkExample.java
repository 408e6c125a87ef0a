/*
 * Sets up MainActivity under Robolectric as the host, then initializes ThreeDsServiceApi.DEFAULT
 * with a configuration map, a locale, headers and two callbacks that print everything they
 * receive. After running the main looper it reports whether an alert dialog came up, then prints
 * the SDK version and the warnings. It then creates a transaction and finally calls cleanup on the
 * same activity. Nothing is asserted; the printed output is the result.
 */
package com.galnovo.qodoraty;

import android.app.Activity;

import app.text.ThreeDsServiceApi;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sdk.ConfigSource;
import sdk.RiskFinding;
import sdk.SdkCallback;
import sdk.Transaction;
import sdk.TransactionCallback;
import ui.Headers;

/**
 * The payment SDK's part: drives the 3-D Secure service through its default instance and prints
 * what comes back. Run it with the README's command; the test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

  @Test
  public void run() {
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Map<String, Object> values = new HashMap<>();
    // The licence string the service checks; the example holds no valid licence.
    values.put(ConfigSource.ConfigKeys.SERVER_URL, "no licence key");
    ThreeDsServiceApi service = ThreeDsServiceApi.DEFAULT;

    // Each callback only prints. fireSSLServerAuthentication leaves its accept array as it was
    // passed.
    SdkCallback sdkCallback = new SdkCallback() {
      public void fireLog(int level, String message, String tag) { System.out.println("log " + level + " " + tag + ": " + message); }
      public void fireTimeout(int timeout) { System.out.println("timeout " + timeout); }
      public void fireProgress(int progress) { System.out.println("progress " + progress); }
      public void fireSSLServerAuthentication(String host, String status, String detail, byte[] certificate, boolean[] accept) { System.out.println("server " + host + ": " + status); }
      public void fireSSLStatus(String status) { System.out.println("TLS " + status); }
    };
    TransactionCallback riskCallback = (severity, type) -> System.out.println("risk reported: " + severity + " " + type);

    // initialize comes first; the later calls read what it set up.
    service.initialize(activity, new ConfigSource(values), "en-US", new Headers(), sdkCallback, riskCallback);
    // Running the main looper lets any dialog posted there appear before getLatestAlertDialog is
    // checked.
    ShadowLooper.idleMainLooper();
    System.out.println("licence dialog shown: " + (ShadowAlertDialog.getLatestAlertDialog() != null));
    System.out.println("SDK version: " + service.getSDKVersion());
    for (RiskFinding warning : service.getWarnings()) {
      System.out.println("warning: " + warning.getTag());
    }
    // The two strings are passed as they stand; the printed simple name shows which Transaction
    // implementation came back.
    Transaction transaction = service.createTransaction("A000000003", "2.2.0");
    System.out.println("transaction: " + transaction.getClass().getSimpleName());
    // cleanup gets the same activity that was given to initialize.
    service.cleanup(activity);
    System.out.println("cleaned up");
  }
}
