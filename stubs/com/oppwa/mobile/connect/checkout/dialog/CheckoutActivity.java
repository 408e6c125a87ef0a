// Stand-in for the payment SDK's checkout screen (a billing service no registry here serves).
// It is a plain Activity: it keeps the intent it was started with (getIntent()) and takes no
// payment.
package com.oppwa.mobile.connect.checkout.dialog;

import android.app.Activity;

public class CheckoutActivity extends Activity {}
