/*
 * Exposes a finished transaction's SDK transaction id and its status string.
 */
package sdk;

/**
 * The outcome of a transaction.
 */
public interface TransactionEvent {

    String getSDKTransactionID();

    String getTransactionStatus();
}
