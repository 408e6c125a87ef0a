/*
 * Digest that sets bufferLength to 256 and, on each reset, loads eight fixed 64-bit words into the
 * inherited state after the parent reset. clone builds a fresh instance and lets copyTo fill it
 * from this one.
 */
package app.text;

/**
 * A 64-bit-word digest with a 256-bit output and fixed starting state.
 */
public class LongStateDigest extends LongStateDigest2
{
  public LongStateDigest()
  {
    this.bufferLength = 256;
    reset();
  }

  @Override
  public Object clone()
  {
    LongStateDigest copy = new LongStateDigest();

    copyTo(copy);
    return copy;
  }

  @Override
  public void reset()
  {
    // Called first so that the words set below are the ones in place when reset returns.
    super.reset();

    this.state[0] = 2463787394917988140L;
    this.state[1] = -6965556091613846334L;
    this.state[2] = 2563595384472711505L;
    this.state[3] = -7622211418569250115L;
    this.state[4] = -7626776825740460061L;
    this.state[5] = -4729309413028513390L;
    this.state[6] = 3098927326965381290L;
    this.state[7] = 1060366662362279074L;
  }
}
