/*
 * Reads and writes a constructed element with three children in fixed order. Reading stops at the
 * first incomplete child. Writing either emits the stored pre-encoded bytes or encodes the
 * children into a temporary writer wrapped with this element's tag.
 */
package app.text;

/** Constructed element holding three child elements, read and written in order. */
public class DeflateBlockWriter extends AbstractElement 
{
	public OptionalExtensions lengthTree = new OptionalExtensions();
	public AlgorithmIdentifier distanceTree = new AlgorithmIdentifier();
	public OctetStringEncoder literalTree = new OctetStringEncoder();
	/** Already encoded content; written as is when set. */
	public byte[] pendingBytes = null;

        {
		tagNumber = 48;
	}

	@Override
	public int readContent(byte[] value, int idx) 
        {
            // Each parse returns the next index, and an incomplete child ends reading at the
            // position reached.
            idx = lengthTree.parse(value, idx);
            if (!lengthTree.complete)
                return idx;
            idx = distanceTree.parse(value, idx) ;
            if (!distanceTree.complete)
                return idx;
            idx = literalTree.parse(value, idx);
            if (!literalTree.complete)
                return idx;
            return skipEndOfContents(value, idx);
	}

	@Override
	public void writeContent(DataWriter dataWriter) 
        {
            
            // When pending bytes are set, they are written and the children are not.
            if (pendingBytes != null)
            {
                dataWriter.writeRaw(pendingBytes);
                return;
            }
            var tmp = new DataWriter();
            lengthTree.writeContent(tmp);
            distanceTree.writeContent(tmp);
            // The third child is written from its content and tag, not through its own
            // writeContent.
            tmp.putChecked(literalTree.content, literalTree.tagNumber);
            tmp.wrapTag = this.tagNumber;
            dataWriter.appendEncoded(tmp.toEncodedBlock());
	}
}
