/*
 * Callback interface that receives byte chunks, byte blocks and coded event messages.
 */
package app.text;

public interface BufferHandler {
   void onChunk(byte[] data);

   void onEvent(int code, String message);

   void onBlock(byte[] data);
}
