/*
 * Holds three string constants, each built once during class initialization from
 * Decoder.formatThreeInts calls. The first argument of each call follows on from the one before
 * it, without gaps.
 */
package app.text;

public final class RegionInfoC {
    public static final String first  =
            Decoder.formatThreeInts(10880, 10, 97);
    /**
     * Concatenates 27 calls in order. Each call's first argument is the previous first argument
     * plus the previous second argument: 10880 + 10 gives 10890 here, 10890 + 28 gives 10918, and
     * the final 12527 + 26 gives 12553, where third begins.
     */
    public static final String second =
            Decoder.formatThreeInts(10890, 28, 87)
            + Decoder.formatThreeInts(10918, 65, 91)
            + Decoder.formatThreeInts(10983, 65, 77)
            + Decoder.formatThreeInts(11048, 65, 89)
            + Decoder.formatThreeInts(11113, 65, 15)
            + Decoder.formatThreeInts(11178, 65, 75)
            + Decoder.formatThreeInts(11243, 65, 60)
            + Decoder.formatThreeInts(11308, 65, 68)
            + Decoder.formatThreeInts(11373, 65, 10)
            + Decoder.formatThreeInts(11438, 65, 50)
            + Decoder.formatThreeInts(11503, 65, 27)
            + Decoder.formatThreeInts(11568, 65, 115)
            + Decoder.formatThreeInts(11633, 65, 56)
            + Decoder.formatThreeInts(11698, 65, 92)
            + Decoder.formatThreeInts(11763, 65, 24)
            + Decoder.formatThreeInts(11828, 65, 93)
            + Decoder.formatThreeInts(11893, 65, 106)
            + Decoder.formatThreeInts(11958, 65, 23)
            + Decoder.formatThreeInts(12023, 65, 38)
            + Decoder.formatThreeInts(12088, 65, 23)
            + Decoder.formatThreeInts(12153, 65, 38)
            + Decoder.formatThreeInts(12218, 65, 68)
            + Decoder.formatThreeInts(12283, 65, 77)
            + Decoder.formatThreeInts(12348, 65, 64)
            + Decoder.formatThreeInts(12413, 65, 76)
            + Decoder.formatThreeInts(12478, 49, 78)
            + Decoder.formatThreeInts(12527, 26, 83);
    public static final String third =
            Decoder.formatThreeInts(12553, 1306, 6);
}
