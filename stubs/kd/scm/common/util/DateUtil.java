/*
 * Stand-in for the shared supply-chain library: date formatting and arithmetic.
 */
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtil {

    private DateUtil() {
    }

    public static String date2str(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String date2strByLocalDateTime(Date date, String pattern) {
        return date2str(date, pattern);
    }

    public static Date string2date(String text, String pattern) {
        try {
            return text == null ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text + " is not a date of the form " + pattern, e);
        }
    }

    /** The date the given number of months earlier. */
    public static Date getPreviousMonthDate(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTime();
    }
}
