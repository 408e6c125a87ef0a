/*
 * Plain record of public fields with no behaviour. Both accumulators and the Vector of path parts
 * start empty, and each instance owns its own.
 */
package app.text;

import java.util.Vector;

/**
 * One entry NodePathResolver searches: its state code, its context text, its data and the path
 * parts of which the first outputPos are joined into a path.
 */
public class Context2 {
    public int bitState;
    public ByteAccumulator literalCodes = new ByteAccumulator();
    public ByteAccumulator lengthCodes = new ByteAccumulator();
    public int outputPos;
    public Vector<String> distanceCodes = new Vector<String>();
}
