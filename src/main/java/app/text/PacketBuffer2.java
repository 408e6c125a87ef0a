/*
 * Keeps an ordered table of name/value string pairs: a block of fixed entries loaded by reset,
 * followed by entries added at run time, newest first. size tracks the cost of the added entries
 * only, and evictTo drops added entries from the end, oldest first, until that cost fits a limit.
 * entryAt reads any entry by its position.
 */
package app.text;

import java.util.Vector;

public class PacketBuffer2
{
    /**
     * Sum over added entries of 32 plus the name and value lengths, counted in chars by
     * String.length(); reset sets it back to 0 because the fixed entries are not counted.
     */
    public int size = 0;
    public Vector entries = new Vector();

    /**
     * Calling reset here means a new table already holds the fixed entries.
     */
    public PacketBuffer2()
    {
        reset();
    }

    /**
     * Positions 1 to 61 give fixed entries and 62 upward give added ones, newest first; an index
     * outside the vector throws ArrayIndexOutOfBoundsException.
     */
    public StringPair entryAt(int index)
    {
        return (StringPair)this.entries.get(index);
    }

    /**
     * Clears everything and reloads the same 62 fixed entries, discarding every added entry.
     */
    public void reset()
    {
        this.size = 0;
        this.entries.clear();
        // The empty pair at index 0 makes the fixed entries that follow sit at indices 1 to 61.
        this.entries.add(new StringPair("", ""));
        // Order matters: each entry's position here is the index entryAt uses to find it.
        this.entries.add(new StringPair(StringTable.packIntTriple(0, 10, 43), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(10, 7, 21), StringTable.packIntTriple(17, 3, 31)));
        this.entries.add(new StringPair(StringTable.packIntTriple(20, 7, 41), StringTable.packIntTriple(27, 4, 29)));
        this.entries.add(new StringPair(StringTable.packIntTriple(31, 5, 102), "/"));
        this.entries.add(new StringPair(StringTable.packIntTriple(36, 5, 7), StringTable.packIntTriple(41, 11, 38)));
        this.entries.add(new StringPair(StringTable.packIntTriple(52, 7, 109), StringTable.packIntTriple(59, 4, 127)));
        this.entries.add(new StringPair(StringTable.packIntTriple(63, 7, 75), StringTable.packIntTriple(70, 5, 109)));
        this.entries.add(new StringPair(StringTable.packIntTriple(75, 7, 90), StringTable.packIntTriple(82, 3, 29)));
        this.entries.add(new StringPair(StringTable.packIntTriple(85, 7, 127), StringTable.packIntTriple(92, 3, 89)));
        this.entries.add(new StringPair(StringTable.packIntTriple(95, 7, 65), StringTable.packIntTriple(102, 3, 26)));
        this.entries.add(new StringPair(StringTable.packIntTriple(105, 7, 18), StringTable.packIntTriple(112, 3, 89)));
        this.entries.add(new StringPair(StringTable.packIntTriple(115, 7, 74), StringTable.packIntTriple(122, 3, 44)));
        this.entries.add(new StringPair(StringTable.packIntTriple(125, 7, 120), StringTable.packIntTriple(132, 3, 52)));
        this.entries.add(new StringPair(StringTable.packIntTriple(135, 7, 88), StringTable.packIntTriple(142, 3, 94)));
        this.entries.add(new StringPair(StringTable.packIntTriple(145, 14, 127), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(159, 15, 51), StringTable.packIntTriple(174, 13, 49)));
        this.entries.add(new StringPair(StringTable.packIntTriple(187, 15, 28), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(202, 13, 33), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(215, 6, 124), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(221, 27, 91), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(248, 3, 28), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(251, 5, 6), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(256, 13, 70), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(269, 13, 118), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(282, 19, 79), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(301, 16, 63), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(317, 16, 47), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(333, 14, 3), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(347, 16, 100), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(363, 13, 69), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(376, 12, 112), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(388, 6, 61), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(394, 4, 125), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(398, 4, 2), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(402, 6, 14), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(408, 7, 72), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(415, 4, 8), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(419, 4, 18), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(423, 8, 74), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(431, 17, 48), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(448, 13, 2), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(461, 8, 21), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(469, 19, 71), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(488, 13, 34), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(501, 4, 107), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(505, 8, 110), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(513, 12, 119), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(525, 18, 45), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(543, 19, 95), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(562, 5, 97), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(567, 7, 62), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(574, 7, 113), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(581, 11, 6), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(592, 6, 74), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(598, 10, 77), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(608, 25, 33), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(633, 17, 29), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(650, 10, 40), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(660, 4, 95), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(664, 3, 41), ""));
        this.entries.add(new StringPair(StringTable.packIntTriple(667, 16, 76), ""));
    }

    /**
     * Each pass removes the last vector element, which is the oldest added entry, and subtracts
     * its cost, so the loop stops as soon as size is at most limit. Example: entries costing 40
     * and then 37 are added, giving size 77; with limit 50 the 40 entry sits last and is removed,
     * leaving 37.
     */
    public void evictTo(int limit)
    {
        while (this.size > limit)
        {
            int last = this.entries.size() - 1;
            StringPair oldest = (StringPair)this.entries.get(last);
            this.entries.remove(oldest);
            // The same 32-plus-lengths formula as add keeps size consistent with what was counted
            // on insert.
            this.size -= 32 + oldest.first.length() + oldest.second.length();
        }
    }

    public void add(String name, String value)
    {
        // Inserting at 62, directly after the fixed entries, puts the newest entry first among the
        // added ones and pushes older ones toward the end.
        this.entries.add(62, new StringPair(name, value));
        // Example: name "ab" and value "cde" add 32 + 2 + 3 = 37 to size.
        this.size += 32 + name.length() + value.length();
    }
}
