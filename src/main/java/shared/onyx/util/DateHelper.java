/*
 * Converts between Date values and fixed-format strings. Parsing takes an XML-style timestamp,
 * reads its digit fields by position, and builds a Date either in UTC or through createDate in the
 * default time zone. The formatting methods read Calendar fields and join them with fixed
 * separators. The dotted and reverse forms use the default time zone and pad2, while date2str and
 * time2str switch the Calendar to GMT and format through StringHelper.int2str.
 */
package shared.onyx.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper
{

    /**
     * Passing this to createDate leaves that field at the current time's value, since only
     * non-negative arguments are applied.
     */
    public static final int NOT_SET = -1;

    /**
     * Needs at least the 19 characters "yyyy-MM-ddTHH:mm:ss" with 'T' at index 10. Other
     * separators are not checked. A trailing 'Z' (as TrackExporterGpx writes) reads the time as
     * UTC; any other text after the seconds is ignored and the default time zone is used.
     */
    public static Date createDateFromXml(final String xmlDataTime)
    {
        if (xmlDataTime.length() < 19)
            return null;
        if (xmlDataTime.charAt(10) != 'T')
            return null;
        final int year = intFromString(xmlDataTime, 0, 4);
        final int mon = intFromString(xmlDataTime, 5, 2);
        final int day = intFromString(xmlDataTime, 8, 2);
        final int hh = intFromString(xmlDataTime, 11, 2);
        final int mm = intFromString(xmlDataTime, 14, 2);
        final int ss = intFromString(xmlDataTime, 17, 2);
        // Calendar months are zero based
        if (xmlDataTime.endsWith("Z"))
        {
            // The GMT Calendar starts from the current instant, so all six fields are set and
            // milliseconds are zeroed, leaving nothing from now.
            final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.set(year, mon - 1, day, hh, mm, ss);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }
        // The month is already converted here, and milliseconds are forced to 0, so equal strings
        // give equal Dates.
        return createDate(year, mon - 1, day, hh, mm, ss, 0);
    }

    /**
     * Starts from Calendar.getInstance(), i.e. now in the default zone, and overwrites only the
     * fields passed as zero or more; month is zero-based. Calendar is lenient by default, so
     * out-of-range values roll over into the next unit instead of failing.
     */
    public static Date createDate(final int year, final int month, final int day, final int hour, final int minute, final int second, final int millisecond)
    {
        final Calendar cal = Calendar.getInstance();
        if (year >= 0)
            cal.set(Calendar.YEAR, year);
        if (month >= 0)
            cal.set(Calendar.MONTH, month);
        if (day >= 0)
            cal.set(Calendar.DATE, day);
        if (hour >= 0)
            cal.set(Calendar.HOUR_OF_DAY, hour);
        if (minute >= 0)
            cal.set(Calendar.MINUTE, minute);
        if (second >= 0)
            cal.set(Calendar.SECOND, second);
        if (millisecond >= 0)
            cal.set(Calendar.MILLISECOND, millisecond);
        return cal.getTime();
    }

    /**
     * Prefixes a zero for values up to 9, so 7 becomes "07"; larger values, such as a four-digit
     * year, pass through unchanged.
     */
    private static String pad2(final int value)
    {
        if (value <= 9)
        {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    // TODO: ermöglichst Internationalisieung!
    public static String date2string(final Date date)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final StringBuffer sb = new StringBuffer();
        sb.append(pad2(cal.get(Calendar.DAY_OF_MONTH)));
        sb.append(".");
        sb.append(pad2(cal.get(Calendar.MONTH) + 1));
        sb.append(".");
        sb.append(pad2(cal.get(Calendar.YEAR)));
        sb.append(" ");
        sb.append(pad2(cal.get(Calendar.HOUR_OF_DAY)));
        sb.append(":");
        sb.append(pad2(cal.get(Calendar.MINUTE)));
        sb.append(":");
        sb.append(pad2(cal.get(Calendar.SECOND)));
        return sb.toString();
    }

    // TODO: ermöglichst Internationalisieung!
    public static String date2stringYear(final Date date)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final StringBuffer sb = new StringBuffer();
        sb.append(pad2(cal.get(Calendar.DAY_OF_MONTH)));
        sb.append(".");
        sb.append(pad2(cal.get(Calendar.MONTH) + 1));
        sb.append(".");
        sb.append(pad2(cal.get(Calendar.YEAR)));
        return sb.toString();
    }

    // TODO: ermöglichst Internationalisieung!
    public static String dateDay2string(final Date date)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final StringBuffer sb = new StringBuffer();
        sb.append(pad2(cal.get(Calendar.DAY_OF_MONTH)));
        sb.append(".");
        sb.append(pad2(cal.get(Calendar.MONTH) + 1));
        sb.append(".");
        sb.append(pad2(cal.get(Calendar.YEAR)));
        sb.append(" ");
        return sb.toString();
    }

    // TODO: ermöglichst Internationalisieung!
    public static String date2stringReverse(final Date date)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final StringBuffer sb = new StringBuffer();
        sb.append(pad2(cal.get(Calendar.YEAR)));
        sb.append("-");
        sb.append(pad2(cal.get(Calendar.MONTH) + 1));
        sb.append("-");

        sb.append(pad2(cal.get(Calendar.DAY_OF_MONTH)));
        sb.append(" ");
        sb.append(pad2(cal.get(Calendar.HOUR_OF_DAY)));
        sb.append(":");
        sb.append(pad2(cal.get(Calendar.MINUTE)));
        sb.append(":");
        sb.append(pad2(cal.get(Calendar.SECOND)));
        return sb.toString();
    }

    /**
     * Reads len characters as a decimal number, walking from the rightmost one with a growing
     * power of ten; 48 is the code of '0'. For "x0742" with start 1 and length 4, the result is
     * 742. Non-digit characters are not rejected; they add their code offset times the place
     * value.
     */
    private static int intFromString(final String str, final int startidx, final int len)
    {
        int result = 0;
        int base = 1;
        for (int i = startidx + len - 1; i >= startidx; i--)
        {
            result = result + (str.charAt(i) - 48) * base;
            base = base * 10;
        }
        return result;
    }

    /**
     * Uses GMT, not the default zone, so near midnight the day can differ from date2stringYear for
     * the same Date; it passes widths 4, 2 and 2 to StringHelper.int2str.
     */
    public static String date2str(final Date date, final String delimiter)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH) + 1;
        final int day = cal.get(Calendar.DAY_OF_MONTH);

        final StringBuffer sb = new StringBuffer();
        sb.append(StringHelper.int2str(year, 4));
        sb.append(delimiter);
        sb.append(StringHelper.int2str(month, 2));
        sb.append(delimiter);
        sb.append(StringHelper.int2str(day, 2));
        return sb.toString();
    }

    /**
     * Takes hour, minute and second in GMT, each passed to StringHelper.int2str with width 2, and
     * joins them with delimiter.
     */
    public static String time2str(final Date date, final String delimiter)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);
        final int hh = cal.get(Calendar.HOUR_OF_DAY);
        final int mm = cal.get(Calendar.MINUTE);
        final int ss = cal.get(Calendar.SECOND);
        final StringBuffer sb = new StringBuffer();
        sb.append(StringHelper.int2str(hh, 2));
        sb.append(delimiter);
        sb.append(StringHelper.int2str(mm, 2));
        sb.append(delimiter);
        sb.append(StringHelper.int2str(ss, 2));
        return sb.toString();
    }
}
