/*
 * Holds five string constants built at class initialisation by Decoder.formatThreeInts. The calls'
 * first arguments chain: each equals the previous call's first plus second argument. For example,
 * 92 + 10 gives 102, and 2223 + 26 gives 2249, where CONSTANT_THREE starts. Together the calls
 * cover consecutive ranges from 92 up to 5545 + 1498 = 7043.
 */
package app.text;

public final class RegionInfoA
{
	public static final String CONSTANT_ONE = Decoder.formatThreeInts(92, 10, 41);

	/**
	 * Concatenates 35 pieces: one of 28, thirty-two of 65, then one of 13 and one of 26.
	 */
	public static final String CONSTANT_TWO = Decoder.formatThreeInts(102, 28, 87) 
			+ Decoder.formatThreeInts(130, 65, 116) + Decoder.formatThreeInts(195, 65, 95) 
			+ Decoder.formatThreeInts(260, 65, 101) + Decoder.formatThreeInts(325, 65, 107) 
			+ Decoder.formatThreeInts(390, 65, 107) + Decoder.formatThreeInts(455, 65, 91) 
			+ Decoder.formatThreeInts(520, 65, 122) + Decoder.formatThreeInts(585, 65, 107) 
			+ Decoder.formatThreeInts(650, 65, 57) + Decoder.formatThreeInts(715, 65, 28) 
			+ Decoder.formatThreeInts(780, 65, 96) + Decoder.formatThreeInts(845, 65, 94) 
			+ Decoder.formatThreeInts(910, 65, 40) + Decoder.formatThreeInts(975, 65, 33) 
			+ Decoder.formatThreeInts(1040, 65, 114) + Decoder.formatThreeInts(1105, 65, 56) 
			+ Decoder.formatThreeInts(1170, 65, 76) + Decoder.formatThreeInts(1235, 65, 20) 
			+ Decoder.formatThreeInts(1300, 65, 23) + Decoder.formatThreeInts(1365, 65, 120) 
			+ Decoder.formatThreeInts(1430, 65, 33) + Decoder.formatThreeInts(1495, 65, 48) 
			+ Decoder.formatThreeInts(1560, 65, 111) + Decoder.formatThreeInts(1625, 65, 106) 
			+ Decoder.formatThreeInts(1690, 65, 96) + Decoder.formatThreeInts(1755, 65, 47) 
			+ Decoder.formatThreeInts(1820, 65, 127) + Decoder.formatThreeInts(1885, 65, 100) 
			+ Decoder.formatThreeInts(1950, 65, 68) + Decoder.formatThreeInts(2015, 65, 56) 
			+ Decoder.formatThreeInts(2080, 65, 51) + Decoder.formatThreeInts(2145, 65, 7) 
			+ Decoder.formatThreeInts(2210, 13, 12) + Decoder.formatThreeInts(2223, 26, 55);

	public static final String CONSTANT_THREE = Decoder.formatThreeInts(2249, 1994, 99);

	public static final String CONSTANT_FOUR = Decoder.formatThreeInts(4243, 1302, 58);

	public static final String CONSTANT_FIVE = Decoder.formatThreeInts(5545, 1498, 18);

}
