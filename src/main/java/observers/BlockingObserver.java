/*
 * Observer with a public value field that the source fills before returning.
 */
package observers;

import contracts.Observer;

import values.Value;

/** An observer whose source stores the delivered value in {@link #value} before returning. */
public class BlockingObserver implements Observer<Value> {

  public Value value;
}
