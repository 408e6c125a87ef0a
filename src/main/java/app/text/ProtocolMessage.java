package app.text;

/**
 * Holds three string values and a flag.
 */
public class ProtocolMessage extends CryptoBase
{
	public ByteAccumulator info = new ByteAccumulator();
	public ByteAccumulator type = new ByteAccumulator();
	public ByteAccumulator data = new ByteAccumulator();
	public boolean unique = false;

	/**
	 * Default constructor; the flag is cleared.
	 */
	public ProtocolMessage()
	{
		unique = false;
	}

	/**
	 * Constructs a fully-populated message in a single call.
	 *
	 * @param infoKey value returned by {@link #getVersion()}
	 * @param infoValue value returned by {@link #getRequestId()}
	 * @param keyValue flag returned by {@link #isEnabled()}
	 * @param data value returned by {@link #getPayload()}
	 */
	public ProtocolMessage(String infoKey, String infoValue, boolean keyValue, String data)
	{
		this.info.append(ByteUtil.getBytesDefault(infoKey));
		this.type.append(ByteUtil.getBytesDefault(infoValue));
		this.data.append(ByteUtil.getBytesDefault(data));
		unique = keyValue;
	}

	public boolean isEnabled()
	{
		return unique;
	}

	public String getVersion()
	{
		return info.asString();
	}

	public String getRequestId()
	{
		return type.asString();
	}

	public String getPayload()
	{
		return data.asString();
	}
}
