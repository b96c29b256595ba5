package com.talmezo.cdiengage.common;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Date parsing for the date texts the query and evidence data carry.
 */
public class DateUtil {

    private static final Logger logger = LoggerFactory.getLogger(DateUtil.class);

    /**
     * ISO 8601: yyyy-MM-dd, optionally followed by 'T' and HH:mm, HH:mm:ss or HH:mm:ss.fraction,
     * optionally followed by a zone of Z, +hh, +hhmm or +hh:mm.
     */
    private static final Pattern ISO_PATTERN = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})"
                    + "(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?"
                    + "(Z|[+-]\\d{2}(?::?\\d{2})?)?)?$");

    /**
     * Compact form: yyyyMMdd, optionally followed by HHmmss and an optional ".fraction".
     */
    private static final Pattern COMPACT_PATTERN = Pattern.compile(
            "^(\\d{4})(\\d{2})(\\d{2})(?:(\\d{2})(\\d{2})(\\d{2})(?:\\.(\\d+))?)?$");

    /**
     * Returns the Date of an ISO 8601 text (with or without time and zone), of yyyyMMddHHmmss
     * (with an optional fraction) or of yyyyMMdd. Texts without a zone are read in the default
     * zone. Anything else, including null and impossible dates such as month 13, gives null; this
     * method never throws.
     */
    public static Date getDateFromString(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        try {
            Matcher iso = ISO_PATTERN.matcher(text);
            if (iso.matches()) {
                return buildDate(iso.group(1), iso.group(2), iso.group(3), iso.group(4),
                        iso.group(5), iso.group(6), iso.group(7), iso.group(8));
            }
            Matcher compact = COMPACT_PATTERN.matcher(text);
            if (compact.matches()) {
                return buildDate(compact.group(1), compact.group(2), compact.group(3), compact.group(4),
                        compact.group(5), compact.group(6), compact.group(7), null);
            }
        } catch (Exception e) {
            logger.error("failed to parse the date " + value);
        }
        return null;
    }

    /**
     * Missing time parts count as zero. The fraction is read as milliseconds from its first three
     * digits. A non-lenient calendar rejects out-of-range fields by throwing.
     */
    private static Date buildDate(String year, String month, String day, String hour, String minute,
                                  String second, String fraction, String zone) {
        TimeZone timeZone = TimeZone.getDefault();
        if (zone != null) {
            if (zone.equals("Z")) {
                timeZone = TimeZone.getTimeZone("UTC");
            } else {
                String digits = zone.substring(1).replace(":", "");
                String hours = digits.substring(0, 2);
                String minutes = digits.length() > 2 ? digits.substring(2) : "00";
                timeZone = TimeZone.getTimeZone("GMT" + zone.charAt(0) + hours + ":" + minutes);
            }
        }

        int millis = 0;
        if (fraction != null) {
            String ms = (fraction + "00").substring(0, 3);
            millis = Integer.parseInt(ms);
        }

        Calendar calendar = new GregorianCalendar(timeZone);
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(Calendar.YEAR, Integer.parseInt(year));
        calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        calendar.set(Calendar.HOUR_OF_DAY, hour != null ? Integer.parseInt(hour) : 0);
        calendar.set(Calendar.MINUTE, minute != null ? Integer.parseInt(minute) : 0);
        calendar.set(Calendar.SECOND, second != null ? Integer.parseInt(second) : 0);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTime();
    }
}
