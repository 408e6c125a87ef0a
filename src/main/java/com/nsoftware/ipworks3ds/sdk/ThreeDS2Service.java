/*
 * Contract for a 3-D Secure service on Android: setup takes a Context, configuration, locale, UI
 * headers and callbacks, transactions are made per directory server and message version, and
 * version and risk findings can be queried.
 */
package com.nsoftware.ipworks3ds.sdk;

import android.content.Context;

import java.util.List;

import sdk.ConfigSource;
import sdk.RiskFinding;
import sdk.SdkCallback;
import sdk.Transaction;
import sdk.TransactionCallback;

import ui.Headers;

/**
 * The 3-D Secure service a payment host drives.
 */
public interface ThreeDS2Service {

    void initialize(Context context, ConfigSource config, String locale, Headers headers, SdkCallback callback, TransactionCallback transactionCallback);

    Transaction createTransaction(String directoryServerId, String messageVersion);

    void cleanup(Context context);

    String getSDKVersion();

    List<RiskFinding> getWarnings();
}
