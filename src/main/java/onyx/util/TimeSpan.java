/*
 * Holds a duration as a count and a TimeUnit. Text such as "1h30m" is parsed into a chain of parts
 * linked through next, and toMillis adds up every part of that chain.
 */
package onyx.util;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeSpan {

    /**
     * Matches digits followed by one or two lowercase letters, and find skips any characters that
     * lie between matches.
     */
    private static Pattern timeSpanAndUnit = Pattern.compile("([0-9]*)([a-z]{1,2})");

    private long count;
    private TimeUnit unit;
    private TimeSpan next;

    public TimeSpan(long count, TimeUnit unit) {
        this.count = count;
        this.unit = unit;
    }

    public TimeSpan(String spec) {
        fromString(spec, this);
    }

    public long toMillis() {
        long total = 0;
        TimeSpan cur = this;
        while (cur != null) {
            total += cur.unit.toMillis(cur.count);
            cur = cur.next;
        }
        return total;
    }

    /**
     * Fills target from the first match and appends each further match as a new node. For "1h30m",
     * target is 1 HOURS and next is 30 MINUTES, so toMillis gives 3,600,000 + 1,800,000 =
     * 5,400,000. A unit with no digits makes Integer.valueOf throw, and text with no match at all
     * throws a RuntimeException.
     */
    private static TimeSpan fromString(String spec, TimeSpan target) {
        Matcher matcher = timeSpanAndUnit.matcher(spec);

        int findCount = 0;
        TimeSpan cur = target;
        while (matcher.find()) {
            long count = Integer.valueOf(matcher.group(1));
            TimeUnit timeUnit = toUnit(matcher.group(2));
            if (findCount == 0) {
                target.count = count;
                target.unit = timeUnit;
            } else {
                cur.next = new TimeSpan(count, timeUnit);
                cur = cur.next;
            }
            findCount++;
        }
        if (findCount == 0) {
            throw new RuntimeException("Not a valid TimeSpan '" + spec + "'");
        }

        return target;
    }

    /**
     * Only ms, s, m, h and d are accepted, so a two-letter match such as "mm" throws.
     */
    private static TimeUnit toUnit(String unitName) {
        if (unitName.equals("ms")) {
            return TimeUnit.MILLISECONDS;
        } else if (unitName.equals("s")) {
            return TimeUnit.SECONDS;
        } else if (unitName.equals("m")) {
            return TimeUnit.MINUTES;
        } else if (unitName.equals("h")) {
            return TimeUnit.HOURS;
        } else if (unitName.equals("d")) {
            return TimeUnit.DAYS;
        }
        throw new RuntimeException("Unsupported time unit '" + unitName + "'!");
    }
}
