/*
 * Holds three string constants built once at class load from Decoder.formatThreeInts: HEADER from
 * one call, MESSAGE from 29 joined calls and FOOTER from one. Each call's first argument equals
 * the previous call's first plus its second. For example, 19399 + 10 = 19409 and 19409 + 28 =
 * 19437, continuing without a gap to 21140 + 26 = 21166. Adding or resizing a call means adjusting
 * every later first argument to keep that chain.
 */
package app.text;

public final class RegionInfoF {
	
	// class
	
	public static final String HEADER = Decoder.formatThreeInts(19399, 10, 42),
			MESSAGE = Decoder.formatThreeInts(19409, 28, 88) + Decoder.formatThreeInts(19437, 65, 39)
					+ Decoder.formatThreeInts(19502, 65, 93) + Decoder.formatThreeInts(19567, 65, 91)
					+ Decoder.formatThreeInts(19632, 65, 37) + Decoder.formatThreeInts(19697, 65, 119)
					+ Decoder.formatThreeInts(19762, 65, 121) + Decoder.formatThreeInts(19827, 65, 71)
					+ Decoder.formatThreeInts(19892, 65, 111) + Decoder.formatThreeInts(19957, 65, 88)
					+ Decoder.formatThreeInts(20022, 65, 81) + Decoder.formatThreeInts(20087, 65, 120)
					+ Decoder.formatThreeInts(20152, 65, 81) + Decoder.formatThreeInts(20217, 65, 101)
					+ Decoder.formatThreeInts(20282, 65, 32) + Decoder.formatThreeInts(20347, 65, 126)
					+ Decoder.formatThreeInts(20412, 65, 104) + Decoder.formatThreeInts(20477, 65, 48)
					+ Decoder.formatThreeInts(20542, 65, 107) + Decoder.formatThreeInts(20607, 65, 83)
					+ Decoder.formatThreeInts(20672, 65, 41) + Decoder.formatThreeInts(20737, 65, 35)
					+ Decoder.formatThreeInts(20802, 65, 1) + Decoder.formatThreeInts(20867, 65, 39)
					+ Decoder.formatThreeInts(20932, 65, 39) + Decoder.formatThreeInts(20997, 65, 107)
					+ Decoder.formatThreeInts(21062, 65, 84) + Decoder.formatThreeInts(21127, 13, 50)
					+ Decoder.formatThreeInts(21140, 26, 31),
			FOOTER = Decoder.formatThreeInts(21166, 1970, 70);
	
} // RegionInfoF
