/*
 * Passes each runtime error report to the consumer given at construction; with a null consumer,
 * reports are dropped.
 */
package app.text;

import java.util.function.Consumer;

import ab.ErrorReport;

/**
 * Hands runtime errors to a target; without a target they are dropped.
 */
public class CallbackForwarder {
    public final Consumer<ErrorReport> target;

    public CallbackForwarder(Consumer<ErrorReport> target) {
        this.target = target;
    }

    public void runtimeError(ErrorReport error) {
        if (target != null)
            target.accept(error);
    }
}
