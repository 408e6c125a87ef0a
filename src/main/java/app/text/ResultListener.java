/*
 * Callback set with one overload per event type, so an event is dispatched by its static type and
 * implementations must handle all six.
 */
package app.text;

/**
 * Receives the events an SslClient fires.
 */
public interface ResultListener {
    void handleEvent(TimeoutEvent event);

    void handleEvent(ProgressEvent event);

    void handleEvent(SslEvent event);

    void handleEvent(ServerAuthEvent event);

    void handleEvent(AlertEvent event);

    void handleEvent(SslStatusEvent event);
}
