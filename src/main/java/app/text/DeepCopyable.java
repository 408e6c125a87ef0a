/*
 * clone wraps state.clone() in a new instance rather than calling super.clone, so a null state
 * fails there.
 */
package app.text;

/**
 * Holds a KeyValuePair and copies it deeply when cloned.
 */
public class DeepCopyable implements Cloneable
{
    public KeyValuePair state;

    public DeepCopyable(KeyValuePair state)
    {
        this.state = state;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return new DeepCopyable((KeyValuePair) state.clone());
    }
}
