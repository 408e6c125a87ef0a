/*
 * Selects one node from nodes and copies its data into the accumulators. findPath does nothing
 * unless searchKey holds bytes; only its size is checked. Nodes whose bitState matches are
 * collected. When more than one matches and context is non-empty, entries are dropped from the end
 * while their literalCodes differ from context, ignoring case. The last remaining candidate is
 * kept even if it does not match. The first survivor then supplies the outputs.
 */
package app.text;

import java.util.Vector;

public class NodePathResolver
{
	public Vector nodes = new Vector();

	public ByteAccumulator searchKey = new ByteAccumulator();

	public ByteAccumulator resultBuffer = new ByteAccumulator();

	public ByteAccumulator tempBuffer = new ByteAccumulator();

	public ByteAccumulator pathBuffer = new ByteAccumulator();

	public int matchCount;

	public boolean findPath(int bitState, String context)
	{
		if (searchKey.size() > 0)
		{
			Vector vector = new Vector();
			for (int i = 0; i < nodes.size(); i++)
			{
				if (bitState == ((Context2)nodes.get(i)).bitState)
				{
					vector.add(i);
				}
			}
			if (vector.size() > 1 && !ByteUtil.isNullOrEmpty(context))
			{
				for (int index = vector.size() - 1; index >= 0; index--)
				{
					if (vector.size() <= 1)
					{
						break;
					}
					ByteAccumulator textBuffer = ((Context2)nodes.get((int)vector.get(index))).literalCodes;
					String text = ((context != null) ? context : "");
					if (!ByteUtil.equalsNoCase(textBuffer.asString(), text))
					{
						vector.removeElementAt(index);
					}
				}
			}
			if (vector.size() > 0)
			{
				Context2 tranxRequestorContext = (Context2)nodes.get((int)vector.get(0));
				// resultBuffer and tempBuffer are appended to and never cleared, so repeated
				// successful calls accumulate.
				resultBuffer.appendPartial(tranxRequestorContext.lengthCodes.toBytes(), tranxRequestorContext.lengthCodes.size());
				tempBuffer.write(tranxRequestorContext.literalCodes.toBytes());
				pathBuffer.clear();
				// Joins the first outputPos entries of distanceCodes with "/"; entries "a", "b"
				// with outputPos 2 give "a/b".
				for (int i = 0; i < tranxRequestorContext.outputPos; i++)
				{
					if (i != 0)
					{
						pathBuffer.write(ByteUtil.getBytesDefault("/"));
					}
					pathBuffer.write(ByteUtil.getBytesDefault(tranxRequestorContext.distanceCodes.get(i)));
				}
				return true;
			}
			return false;
		}
		return false;
	}

}
