package sdk;

/**
 * A 3-D Secure transaction made by createTransaction.
 */
public interface Transaction {
}
