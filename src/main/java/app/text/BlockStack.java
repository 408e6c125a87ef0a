package app.text;

import java.util.Vector;

/**
 * Element whose content is a sequence of child elements that are parsed one
 * after another, with either a definite or an indefinite length.
 */
public abstract class BlockStack extends AbstractElement {

    /**
     * Total size of the child elements completed so far.
     */
    public int storageSize = 0;

    /**
     * The child elements, in the order in which they were encountered.
     */
    public Vector stack;

    public BlockStack() {
        stack = new Vector();
        // 49 is the default tag number for this kind of element.
        tagNumber = 49;
    }

    /**
     * Creates the element used to parse the next child.
     *
     * @return A new child element.
     */
    public abstract AbstractElement createBlock();

    /**
     * Returns the number of child elements.
     *
     * @return The size of the child stack.
     */
    public int depth() {
        return stack.size();
    }

    /**
     * Parses child elements until the content is complete or a child cannot be
     * completed from the data; an incomplete child is resumed on the next call.
     * Indefinite-length content ends at two zero bytes.
     *
     * @param tlvElements The data to parse.
     * @param discarded   The offset at which parsing starts.
     * @return The offset after the parsed data.
     */
    @Override
    public int readContent(byte[] tlvElements, int discarded) {
        while (!complete) {
            AbstractElement nextBlock = null;
            int max = stack.size();
            // The last child is resumed if it is still incomplete, so data split across calls
            // continues the same child instead of starting a new one.
            if (max > 0 && !blockAt(max - 1).complete) {
                nextBlock = blockAt(max - 1);
            } else {
                // In indefinite content a child starts only when two bytes are there; two zero
                // bytes are the end-of-contents marker.
                if (indefinite) {
                    if (tlvElements.length < discarded + 2) {
                        return discarded;
                    }
                    if (tlvElements[discarded] == 0 && tlvElements[discarded + 1] == 0) {
                        complete = true;
                        return discarded + 2;
                    }
                }
                nextBlock = createBlock();
                stack.add(nextBlock);
            }
            // Child tags are not enforced strictly, so any tag is accepted for a child.
            nextBlock.strictTag = false;
            discarded = nextBlock.parse(tlvElements, discarded);
            if (!nextBlock.complete) {
                return discarded;
            }
            nextBlock.saveTag();
            // Only completed children count toward storageSize, which is compared with the
            // definite length. For example, children of 2+3 and 2+5 bytes complete a content
            // length of 12.
            storageSize += nextBlock.headerSize + nextBlock.length;
            if (!indefinite && storageSize >= length) {
                complete = true;
            }
        }
        return discarded;
    }

    /**
     * Returns the child element at the given index.
     *
     * @return The child element.
     */
    public AbstractElement blockAt(int controlBytes) {
        return (AbstractElement) stack.get(controlBytes);
    }
}
