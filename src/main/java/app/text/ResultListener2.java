package app.text;

/**
 * Optional interface of a ProxyTunnelClient subclass that authenticates the TLS handshake itself.
 */
public interface ResultListener2 {
}
