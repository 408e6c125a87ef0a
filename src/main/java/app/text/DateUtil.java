/*
 * Parses date strings by trying every SimpleDateFormat pattern in a fixed list under the US
 * locale, then chooses one of the successful results. Instances hold a Calendar and format its
 * time with a given or default pattern.
 */
package app.text;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class DateUtil {
    public static final String DATE_PATTERN_1 = StringTable.third(0, 19, 40);
    public static final String DATE_PATTERN_2 = StringTable.third(19, 24, 89);
    public static final String DATE_PATTERN_3 = StringTable.third(43, 26, 8);
    public static final String DATE_PATTERN_4 = StringTable.third(69, 19, 48);
    public static final String DATE_PATTERN_5 = StringTable.third(88, 21, 107);
    public static final String DATE_PATTERN_6 = StringTable.third(109, 20, 92);
    /**
     * The order matters: selectParsedDate prefers the latest matching pattern that passes its
     * length test, and otherwise falls back to the earliest match.
     */
    public static final String[] DATE_PATTERNS;
    public static Locale LOCALE;
    public Calendar calendar;

    static {
        // A fixed locale keeps month and day names the same whatever the default locale is.
        DateUtil.LOCALE = Locale.US;
        StringTable.third(129, 18, 25);
        StringTable.third(147, 24, 33);
        DATE_PATTERNS = new String[]{DateUtil.DATE_PATTERN_2, DateUtil.DATE_PATTERN_3, DateUtil.DATE_PATTERN_4, DateUtil.DATE_PATTERN_5, DateUtil.DATE_PATTERN_1, StringTable.third(171, 29, 92), StringTable.third(200, 29, 103), StringTable.third(229, 30, 51), StringTable.third(259, 19, 76), StringTable.third(278, 16, 122), StringTable.third(294, 29, 93), StringTable.third(323, 25, 82), StringTable.third(348, 13, 12), StringTable.third(361, 15, 98), StringTable.third(376, 17, 113), StringTable.third(393, 15, 74), StringTable.third(408, 16, 53), StringTable.third(424, 18, 29), StringTable.third(442, 18, 11), DateUtil.DATE_PATTERN_6};
    }

    public DateUtil() {
        this.calendar = null;
        Date d = new Date();
        this.calendar = Calendar.getInstance();
        this.calendar.setTime(d);
    }

    public DateUtil(long timeInMillis) {
        this.calendar = null;
        this.calendar = Calendar.getInstance();
        TimeZone defaultTimeZone = this.calendar.getTimeZone();
        // The instant is set while a table-named zone is active, and the default zone is then
        // restored for later field reads.
        this.calendar.setTimeZone(TimeZone.getTimeZone(StringTable.third(545, 3, 85)));
        this.calendar.setTime(new Date(timeInMillis));
        this.calendar.setTimeZone(defaultTimeZone);
    }

    public static Date parse(String dateString) {
        return DateUtil.parseWithPatterns(dateString, DateUtil.DATE_PATTERNS);
    }

    public static String format3(Date aDate, String mask) {
        try {
            return new SimpleDateFormat(mask, DateUtil.LOCALE).format(aDate);
        } catch (Exception e) {
            // Any formatting failure, such as an invalid mask, becomes error 202.
            throw new CryptoException(202, StringTable.third(505, 40, 72));
        }
    }

    public static Date parseWithPatterns(String dateString, String[] formatStrings2) {
        try {
            Vector<String> matchingFormats = new Vector<>();
            Vector<Date> matchingDates = new Vector<>();
            int i = 0;
            // Every pattern is tried; a failed parse only skips that pattern, and each success is
            // kept together with its pattern.
            while (i < formatStrings2.length) {
                String formatString2 = formatStrings2[i];
                Date d = null;
                try {
                    DateFormat df = new SimpleDateFormat(formatString2, DateUtil.LOCALE);
                    // Patterns ending in one table suffix are parsed in a fixed zone rather than
                    // the default one.
                    if (formatString2.endsWith(StringTable.third(460, 3, 38))) {
                        df.setTimeZone(TimeZone.getTimeZone(StringTable.third(463, 3, 12)));
                    }
                    d = df.parse(dateString);
                } catch (Exception e) {
                }
                if (d != null) {
                    matchingFormats.add(formatStrings2[i]);
                    matchingDates.add(d);
                }
                i++;
            }
            Date result = DateUtil.selectParsedDate(matchingFormats, matchingDates, dateString);
            if (result != null) {
                return result;
            }
        } catch (Exception e2) {
        }
        // Reached when no pattern matched or the selection failed; both cases give error 202.
        throw new CryptoException(202, StringTable.third(469, 36, 72));
    }

    public static Date selectParsedDate(Vector vFormats, Vector vDates, String sDate) {
        Date dResult;
        // null here tells parseWithPatterns to throw.
        if (vFormats.size() == 0) {
            return null;
        }
        int i = vFormats.size() - 1;
        while (true) {
            if (i < 0) {
                dResult = (Date) vDates.get(0);
                break;
            }
            String iS = (String) vFormats.get(i);
            // A match with the suffix wins when the pattern's length minus 3 equals the date
            // string's length minus 1. Example: a 22-character pattern and a 20-character date
            // give 19 = 19.
            if (iS.endsWith(StringTable.third(466, 3, 81)) && sDate.endsWith("")) {
                String subF = iS.substring(0, iS.length() - 3);
                String subD = sDate.substring(0, sDate.length() - 1);
                if (subF.length() == subD.length()) {
                    dResult = (Date) vDates.get(i);
                    break;
                }
            }
            i--;
        }
        return dResult;
    }

    @Override
    public String toString() {
        // toString always uses the first pattern.
        String sFormat = DateUtil.DATE_PATTERN_1;
        return DateUtil.format3(this.calendar.getTime(), sFormat);
    }

    public String format2(String format) {
        return DateUtil.format3(this.calendar.getTime(), format);
    }
}
