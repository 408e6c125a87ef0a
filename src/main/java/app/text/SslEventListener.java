package app.text;

/**
 * Callbacks a TLS engine makes to the connection it serves.
 */
public interface SslEventListener extends BaseCodec {
}
