/*
 * Checks that blockingGet returns the very object that subscribeActual stores in the
 * BlockingObserver it receives.
 */
package app.blocking;

import static org.junit.Assert.assertSame;

import contracts.Observer;

import observers.BlockingObserver;

import org.junit.Test;

import values.Value;

public class BlockingSingleTest {

  @Test
  public void blockingGetReturnsWhatSubscribeActualDelivered() {
    Value delivered = new Value();
    // The cast depends on blockingGet subscribing with a BlockingObserver. assertSame requires the
    // identical instance, not an equal copy.
    BlockingSingle<Value> single = new BlockingSingle<Value>() {
      @Override
      public void subscribeActual(Observer<? super Value> observer) {
        ((BlockingObserver) observer).value = delivered;
      }
    };
    assertSame(delivered, single.blockingGet());
  }
}
