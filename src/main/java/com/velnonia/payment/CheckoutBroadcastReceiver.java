package com.velnonia.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;

/**
 * BroadcastReceiver class to handle callbacks for the onBeforeSubmit event.
 * It starts the CheckoutActivity again with the same checkout id and marks
 * the transaction as not aborted.
 */
public class CheckoutBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the before-submit callback is handled; other actions are ignored.
        if ("com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT".equals(intent.getAction())) {
            String paymentBrand = intent.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_PAYMENT_BRAND");
            String checkoutId = intent.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID");

            Intent checkoutIntent = new Intent(context, CheckoutActivity.class);
            checkoutIntent.setAction("com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT");
            // A receiver's context is not an activity, so Android requires NEW_TASK to start one
            // from here.
            checkoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            checkoutIntent.putExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID", checkoutId);
            // Relaunches checkout with the same id and the transaction marked as not aborted, so
            // the payment continues.
            checkoutIntent.putExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_TRANSACTION_ABORTED", false);

            context.startActivity(checkoutIntent);
        }
    }
}
