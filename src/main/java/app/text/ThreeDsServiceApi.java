/*
 * Declares the 3-D Secure service contract by re-declaring each inherited ThreeDS2Service method
 * unchanged. DEFAULT holds AppContext.INSTANCE so callers can share one implementation, which
 * means AppContext must implement this interface for that field to compile.
 */
package app.text;

import android.content.Context;

import com.nsoftware.ipworks3ds.sdk.ThreeDS2Service;

import java.util.List;

import sdk.ConfigSource;
import sdk.RiskFinding;
import sdk.SdkCallback;
import sdk.Transaction;
import sdk.TransactionCallback;

import ui.Headers;

/**
 * 3-D Secure service contract.
 */
public interface ThreeDsServiceApi extends ThreeDS2Service
{
	/**
	 * Shared default instance.
	 */
	ThreeDsServiceApi DEFAULT = AppContext.INSTANCE;

	@Override
	void initialize(Context context, ConfigSource config, String items, Headers headers, SdkCallback callback, TransactionCallback tentativeCallback);

	@Override
	Transaction createTransaction(String MerchantID, String AcquirerBIN);

	@Override
	void cleanup(Context Context);

	@Override
	String getSDKVersion();

	@Override
	List<RiskFinding> getWarnings();
}
