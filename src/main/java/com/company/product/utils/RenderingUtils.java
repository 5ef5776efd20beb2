/*
 * Static helpers that turn times, durations, byte sizes, bit rates, percentages, yes/no values and
 * file names into display text. Time patterns use the product locale from Lang or US English. All
 * numbers pass through the private number helpers, which round half up to two decimals and take
 * the decimal separator from LocaleUtils or from given symbols. Byte sizes pick a DATA_SIZE unit
 * in steps of 1024 and bit rates a BIT_UNITS entry in steps of 1000. The pattern variants put the
 * result into {0} with MessageFormat, where apostrophes in the pattern quote text.
 */
package com.company.product.utils;

import com.company.product.services.i18n.Lang;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Writes times, durations, sizes, speeds and yes/no values for people to read. The rendering of
 * inventory items, schedules and secrets is inherited from
 * {@link com.company.product.services.i18n.RenderingUtils}, so both are reached under this name.
 */
public class RenderingUtils extends com.company.product.services.i18n.RenderingUtils {

    /**
     * Units of data, each 1024 times the one before.
     */
    public enum DATA_SIZE {
        /**
         * Declared smallest first, which the unit search in prettyBytes relies on: the last unit
         * it reaches wins.
         */
        B(1L),
        KB(1L << 10),
        MB(1L << 20),
        GB(1L << 30),
        TB(1L << 40),
        PB(1L << 50);

        private final long bytes;

        DATA_SIZE(long bytes) {
            this.bytes = bytes;
        }

        public long getBytes() {
            return bytes;
        }
    }

    /**
     * The index equals the number of divisions by 1000 in prettyBiPS; the last entry caps it, so
     * larger rates stay in Tbit/s.
     */
    private static final String[] BIT_UNITS = {"bit/s", "Kbit/s", "Mbit/s", "Gbit/s", "Tbit/s"};

    /* ---------------------------------------------------------------------------------------------
     * Times
     * ------------------------------------------------------------------------------------------- */

    /**
     * The time written with the pattern in the product's language; no time means now.
     */
    public static String prettyDate(DateTime dateTime, String pattern) {
        // A malformed pattern fails with IllegalArgumentException from Joda; the locale sets the
        // month and day names.
        return DateTimeFormat.forPattern(pattern).withLocale(Lang.getLocale())
                .print(dateTime == null ? DatetimeUtils.getCurrentDatetime() : dateTime);
    }

    /**
     * Like prettyDate, in English.
     */
    public static String prettyDateEn(DateTime dateTime, String pattern) {
        return DateTimeFormat.forPattern(pattern).withLocale(Locale.US)
                .print(dateTime == null ? DatetimeUtils.getCurrentDatetime() : dateTime);
    }

    /**
     * The day of the time in the short date format.
     */
    public static String dateStrShortRelated(DateTime dateTime) {
        // The pattern comes from LocaleUtils, so the layout follows the product's settings; no
        // time gives today.
        return prettyDate(dateTime, LocaleUtils.getShortDateFormat());
    }

    /**
     * Milliseconds from the second time to the first: negative for a time in the past.
     */
    public static Long msRelative(DateTime dateTime, DateTime now) {
        // Either time missing gives null rather than 0, so callers can tell unknown from equal.
        // For example, 10:00:05 against 10:00:00 gives 5000.
        if (dateTime == null || now == null) {
            return null;
        }
        return dateTime.getMillis() - now.getMillis();
    }

    /* ---------------------------------------------------------------------------------------------
     * Durations
     * ------------------------------------------------------------------------------------------- */

    /**
     * A duration in days, hours, minutes and seconds, such as "1h 2m 3s"; units ahead of the
     * first one that is not 0 are left out.
     */
    public static String prettySeconds(long seconds) {
        if (seconds < 0) {
            // A negative duration is written as its positive form after a minus: -61 gives "-1m
            // 1s".
            return "-" + prettySeconds(-seconds);
        }
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        StringBuilder result = new StringBuilder();
        if (days > 0) {
            result.append(days).append("d ");
        }
        // Once a larger unit shows, every smaller one shows too, even at 0: 3723 gives "1h 2m 3s"
        // and 86400 gives "1d 0h 0m 0s".
        if (days > 0 || hours > 0) {
            result.append(hours).append("h ");
        }
        if (days > 0 || hours > 0 || minutes > 0) {
            result.append(minutes).append("m ");
        }
        return result.append(secs).append("s").toString();
    }

    /**
     * The duration between the two times, in whole seconds.
     */
    public static String prettySeconds(DateTime start, DateTime end) {
        // Long division cuts toward zero: 1999 ms gives "1s" and -1500 ms gives "-1s".
        return prettySeconds((end.getMillis() - start.getMillis()) / 1000);
    }

    /**
     * A duration in milliseconds: "250ms" below a second, else as prettySeconds.
     */
    public static String prettyMilliseconds(long milliseconds) {
        // 999 gives "999ms" and -999 gives "-999ms"; 1500 drops its remainder and gives "1s".
        if (Math.abs(milliseconds) < 1000) {
            return milliseconds + "ms";
        }
        return prettySeconds(milliseconds / 1000);
    }

    /**
     * A duration in milliseconds as hours, minutes and seconds: "1:02:03".
     */
    public static String prettyDuration(Long milliseconds) {
        if (milliseconds == null) {
            return "";
        }
        long seconds = Math.abs(milliseconds) / 1000;
        // Hours do not wrap into days: 90,000,000 ms gives "25:00:00", and -61,000 ms gives
        // "-0:01:01".
        return (milliseconds < 0 ? "-" : "") + String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * Whether the time from start to end stayed within the expected milliseconds.
     */
    public static boolean expectedDuration(DateTime start, DateTime end, long expectedMilliseconds) {
        // An elapsed time equal to the expectation counts as within it; an end before the start is
        // negative and so within any non-negative expectation.
        return end.getMillis() - start.getMillis() <= expectedMilliseconds;
    }

    /* ---------------------------------------------------------------------------------------------
     * Sizes and speeds
     * ------------------------------------------------------------------------------------------- */

    /**
     * A size in bytes in the largest unit that keeps it at 1 or more, with up to two decimals:
     * "1.5 GB". No size gives an empty text.
     */
    public static String prettyBytes(Number bytes) {
        if (bytes == null) {
            return "";
        }
        double value = bytes.doubleValue();
        DATA_SIZE unit = DATA_SIZE.B;
        // Every unit is checked and the last one the size reaches is kept: 1536 reaches B and KB
        // but not MB, giving 1536 / 1024 = "1.5 KB". A size below 1, such as 0, stays in B.
        for (DATA_SIZE candidate : DATA_SIZE.values()) {
            if (Math.abs(value) >= candidate.getBytes()) {
                unit = candidate;
            }
        }
        return number(value / unit.getBytes()) + " " + unit.name();
    }

    /**
     * A size given in the unit, written as prettyBytes does and put into the pattern's {0} when
     * there is a pattern.
     */
    public static String prettyBytes(String pattern, Number value, DATA_SIZE unit) {
        // The value is turned into bytes as a double first, so the unit is chosen afresh: 1536 in
        // MB is 1536 × 2^20 bytes, written "1.5 GB".
        String text = value == null ? "" : prettyBytes(value.doubleValue() * unit.getBytes());
        return pattern == null ? text : MessageFormat.format(pattern, text);
    }

    /**
     * A size in bytes written as prettyBytes does, put into the pattern's {0} when there is a
     * pattern.
     */
    public static String prettyBytes(String pattern, Number bytes) {
        String text = prettyBytes(bytes);
        // A missing size still fills the pattern, with an empty text: "Size: {0}" gives "Size: ".
        return pattern == null ? text : MessageFormat.format(pattern, text);
    }

    /**
     * Like prettyBytes(pattern, bytes), with the number written with the given symbols rather than
     * the product's settings.
     */
    public static String prettyBytes(String pattern, Number bytes, DecimalFormatSymbols symbols) {
        String text = "";
        if (bytes != null) {
            double value = bytes.doubleValue();
            DATA_SIZE unit = DATA_SIZE.B;
            for (DATA_SIZE candidate : DATA_SIZE.values()) {
                if (Math.abs(value) >= candidate.getBytes()) {
                    unit = candidate;
                }
            }
            // This is the same unit search as prettyBytes(Number); only the symbols differ, so a
            // comma separator gives "1,5 KB".
            text = number(value / unit.getBytes(), symbols) + " " + unit.name();
        }
        return pattern == null ? text : MessageFormat.format(pattern, text);
    }

    public static String prettyGBytes(Number gigabytes) {
        // 0.5 GB becomes 2^29 bytes and is written "512 MB".
        return prettyBytes(null, gigabytes, DATA_SIZE.GB);
    }

    public static String prettyMb(Number megabytes) {
        // 2048 MB becomes 2^31 bytes and is written "2 GB".
        return prettyBytes(null, megabytes, DATA_SIZE.MB);
    }

    /**
     * A speed in bits per second in the largest unit (of 1000) that keeps it at 1 or more:
     * "12.5 Mbit/s".
     */
    public static String prettyBiPS(Number bitsPerSecond) {
        if (bitsPerSecond == null) {
            return "";
        }
        double value = bitsPerSecond.doubleValue();
        int unit = 0;
        // 12,500,000 is divided twice, to 12.5 in Mbit/s.
        while (Math.abs(value) >= 1000 && unit < BIT_UNITS.length - 1) {
            value /= 1000;
            unit++;
        }
        return number(value) + " " + BIT_UNITS[unit];
    }

    /**
     * A speed given in bytes per second, written in bits per second and put into the pattern's
     * {0} when there is a pattern.
     */
    public static String prettySpeedToBiPSFromBytePS(String pattern, Number bytesPerSecond) {
        // A byte is 8 bits: 1,562,500 B/s gives 12,500,000 bit/s, written "12.5 Mbit/s".
        String text = bytesPerSecond == null ? "" : prettyBiPS(bytesPerSecond.doubleValue() * 8);
        return pattern == null ? text : MessageFormat.format(pattern, text);
    }

    /**
     * A percentage with up to two decimals: "12.5%".
     */
    public static String percentToStr(double percent) {
        return number(percent) + "%";
    }

    /**
     * The part's share of the total as a percentage; a total of 0 gives "0%".
     */
    public static String percentToStr(Number part, Number total) {
        // A missing part or total, or a total of 0, gives "0%" instead of dividing; 1 of 8 gives
        // 12.5, written "12.5%".
        if (part == null || total == null || total.doubleValue() == 0) {
            return percentToStr(0);
        }
        return percentToStr(part.doubleValue() * 100 / total.doubleValue());
    }

    private static String number(double value) {
        return number(value, LocaleUtils.getDecimalFormatSymbols());
    }

    private static String number(double value, DecimalFormatSymbols symbols) {
        // "0.##" drops trailing zeros and grouping is off: 3.0 gives "3", 2.50 gives "2.5" and
        // 12345.6 gives "12345.6".
        DecimalFormat format = new DecimalFormat("0.##", symbols);
        format.setGroupingUsed(false);
        // BigDecimal.valueOf uses the double's shortest decimal text, so 1.005 rounds half up to
        // 1.01; NaN or an infinite value throws NumberFormatException here.
        return format.format(BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP));
    }

    /* ---------------------------------------------------------------------------------------------
     * Other values
     * ------------------------------------------------------------------------------------------- */

    public static String prettyBoolean(boolean value) {
        // Both methods use the same keys; this one looks them up in the product's language, and
        // prettyBooleanEnglish looks them up in English.
        return Lang.get(value ? "common.yes" : "common.no");
    }

    public static String prettyBooleanEnglish(boolean value) {
        return Lang.getEnglish(value ? "common.yes" : "common.no");
    }

    /**
     * The text as a file name: each character that can't stand in a file name on Windows or Unix
     * (path separators, reserved signs and control characters) is replaced.
     */
    public static String renderFilename(String name, String replacement) {
        if (name == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            // "a/b: c " with "_" becomes "a_b_ c": two signs are replaced, then the trailing blank
            // is trimmed. The replacement may be any text, and one made of blanks is trimmed too
            // when it lands at an end.
            if ("\\/:*?\"<>|".indexOf(c) >= 0 || Character.isISOControl(c)) {
                result.append(replacement);
            } else {
                result.append(c);
            }
        }
        return result.toString().trim();
    }
}
