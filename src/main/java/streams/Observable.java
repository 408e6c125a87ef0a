package streams;

/** A source of values that observers subscribe to. */
public abstract class Observable<T> {}
