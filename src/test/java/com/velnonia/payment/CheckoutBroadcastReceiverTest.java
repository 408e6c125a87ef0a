/*
 * Sends a before-submit broadcast to the app's own package and checks that CheckoutActivity is
 * started with the checkout id copied over, an aborted flag of false and FLAG_ACTIVITY_NEW_TASK
 * set. It then calls the receiver directly with an unknown action and checks that nothing else
 * starts.
 */
package com.velnonia.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckoutBroadcastReceiverTest {

  private static final String PREFIX = "com.oppwa.mobile.connect.checkout.dialog.";

  @Test
  public void beforeSubmitRelaunchesCheckoutAndOtherActionsAreIgnored() {
    Application app = RuntimeEnvironment.getApplication();
    // setPackage limits delivery to this app's own receivers.
    app.sendBroadcast(new Intent(PREFIX + "action.ACTION_ON_BEFORE_SUBMIT")
        .setPackage(app.getPackageName())
        .putExtra(PREFIX + "EXTRA_CHECKOUT_ID", "chk-42"));
    // Broadcasts are delivered on the main looper, so it must be idled before the started activity
    // can be seen.
    shadowOf(android.os.Looper.getMainLooper()).idle();

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(CheckoutActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("chk-42", started.getStringExtra(PREFIX + "EXTRA_CHECKOUT_ID"));
    // The default here is true, so the assertion passes only if the extra is present and false.
    assertFalse(started.getBooleanExtra(PREFIX + "EXTRA_TRANSACTION_ABORTED", true));
    // Android needs NEW_TASK to start an activity from a non-Activity context such as a receiver.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    new CheckoutBroadcastReceiver().onReceive(app, new Intent(PREFIX + "action.OTHER"));
    // The earlier getNextStartedActivity already took the first intent, so null here means this
    // call started nothing.
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
