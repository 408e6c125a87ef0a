package app.text;

public class KeyHolder implements Cloneable
{
    public DnNode keyData = null;

    /**
     * Default constructor. The current object gets a new DnNode.
     */
    public KeyHolder()
    {
        keyData = new DnNode();
    }


    /**
     * Constructs with the given values.
     * @throws WrappedCodecException
     */
    public KeyHolder(int keySizeIn, String expIn, String seedIn, String candiPrimesIn) throws WrappedCodecException
    {
        try
        {
            keyData = new DnNode(keySizeIn, expIn, seedIn, candiPrimesIn);
        }
        catch (CryptoException e)
        {
            throw new WrappedCodecException(e);
        }
    }


    /**
     * Constructs based on an existing DnNode object.
     * @param keyDataIn The associated data for the current object.
     */
    public KeyHolder(DnNode keyDataIn)
    {
        keyData = keyDataIn;
    }

    /**
     * Returns a duplicate of the current object.
     * @throws CloneNotSupportedException
     * @return A clone of the current object.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return new KeyHolder((DnNode) keyData.clone());
    }
}
