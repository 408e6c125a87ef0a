package app.text;

/**
 * Owner of a ProxyTunnelClient that receives its events and data (SecureChannel).
 */
public interface MacProvider extends BaseCodec {
}
