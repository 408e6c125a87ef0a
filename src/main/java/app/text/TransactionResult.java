/*
 * Holds a transaction id and status and returns them unchanged through the sdk TransactionEvent
 * getters.
 */
package app.text;

import sdk.TransactionEvent;

public class TransactionResult implements TransactionEvent
{
	public final String transactionId;
	public final String status;

	public TransactionResult(String transactionId, String status)
	{
		this.transactionId = transactionId;
		this.status = status;
	}

	@Override
	public String getSDKTransactionID()
	{
		return transactionId;
	}

	@Override
	public String getTransactionStatus()
	{
		return status;
	}
}
