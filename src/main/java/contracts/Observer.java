package contracts;

/** Receives what an Observable delivers. */
public interface Observer<T> {}
