package app.blocking;

import values.Value;

import contracts.Observer;

import observers.BlockingObserver;

import streams.Observable;

public abstract class BlockingSingle<T> extends Observable<T> {

  public abstract void subscribeActual(Observer<? super Value> observer);

  // Subscribes a blocking observer and returns the value it received.
  public final Value blockingGet() {
    BlockingObserver blockingObserver = new BlockingObserver();
    // subscribeActual must deliver its value before returning, because the value is read straight
    // after.
    subscribeActual(blockingObserver);
    return blockingObserver.value;
  }

}
