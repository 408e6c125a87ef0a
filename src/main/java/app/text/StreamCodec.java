/*
 * Interface that extends BaseCodec without adding any members of its own.
 */
package app.text;

public interface StreamCodec extends BaseCodec {}
