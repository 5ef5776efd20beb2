/*
 * Joda-Time helpers for the current time, zone moves, day and minute conversions and Unix seconds.
 * String zone ids go through one resolver that maps null or an empty string to the JVM default
 * zone. Methods that take a DateTime return null for null.
 */
package com.company.product.utils;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * The current time and conversions between time zones and units.
 */
public final class DatetimeUtils {

    /**
     * 24 * 60 * 60 * 1000 = 86400000 milliseconds.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private DatetimeUtils() {
    }

    public static DateTime getCurrentDatetime() {
        return new DateTime();
    }

    public static DateTime getCurrentDatetimeInTz(DateTimeZone zone) {
        // A null zone means the JVM default zone.
        return new DateTime(zone == null ? DateTimeZone.getDefault() : zone);
    }

    /**
     * The current time in the zone with this id; null means the default zone.
     */
    public static DateTime getCurrentDatetimeInTz(String zoneId) {
        // An empty id also picks the default zone.
        return getCurrentDatetimeInTz(zone(zoneId));
    }

    /**
     * The current time written with a Joda-Time pattern.
     */
    public static String getCurrentDatetimeStr(String pattern) {
        return DateTimeFormat.forPattern(pattern).print(getCurrentDatetime());
    }

    public static DateTimeZone getDefaultTimezone() {
        return DateTimeZone.getDefault();
    }

    /**
     * The same instant seen in the zone with this id; null means the default zone.
     */
    public static DateTime toTimezone(DateTime dateTime, String zoneId) {
        // Keeps the instant and changes only the zone used for fields, so getMillis is unchanged.
        return dateTime == null ? null : dateTime.withZone(zone(zoneId));
    }

    public static DateTime toTimezone(DateTime dateTime, DateTimeZone zone) {
        return dateTime == null ? null : dateTime.withZone(zone);
    }

    /**
     * The same instant seen in the zone.
     */
    public static DateTime changeTimezone(DateTime dateTime, DateTimeZone zone) {
        return dateTime == null ? null : dateTime.withZone(zone);
    }

    public static DateTime changeTimezone(DateTime dateTime, String zoneId) {
        return changeTimezone(dateTime, zone(zoneId));
    }

    private static DateTimeZone zone(String zoneId) {
        // A non-empty id that Joda doesn't know makes forID throw IllegalArgumentException.
        return zoneId == null || zoneId.isEmpty() ? DateTimeZone.getDefault() : DateTimeZone.forID(zoneId);
    }

    /**
     * Whether both fall on the same calendar day, each in its own zone.
     */
    public static boolean isSameDay(DateTime first, DateTime second) {
        if (first == null || second == null) {
            return false;
        }
        // Each date takes its calendar day in its own zone: 23:30 UTC and 00:30 the next day at
        // UTC+1 are the same instant but different days, so the result is false.
        return first.toLocalDate().equals(second.toLocalDate());
    }

    /**
     * The time of day of the date, in the product's short time format.
     */
    public static String getTimeFromDate(Date date) {
        if (date == null) {
            return null;
        }
        return DateTimeFormat.forPattern(LocaleUtils.getShortTimeFormat()).print(new DateTime(date));
    }

    public static int toMinutes(int days) {
        // For example, 2 days gives 2880 minutes.
        return days * 24 * 60;
    }

    /**
     * Whole days in the minutes, rounded down.
     */
    public static int toDays(int minutes) {
        // Integer division: 2879 minutes gives 1.
        return minutes / (24 * 60);
    }

    /**
     * Whole days from the first time to the second, both in milliseconds, rounded down.
     */
    public static long getDateDifferenceDays(long fromMillis, long toMillis) {
        // Integer division truncates toward zero: 36 hours gives 1, and when the second time is 36
        // hours earlier it gives -1.
        return (toMillis - fromMillis) / MILLIS_PER_DAY;
    }

    public static long getDateDifferenceMs(DateTime from, DateTime to) {
        // Positive when to is later. A null argument throws NullPointerException.
        return to.getMillis() - from.getMillis();
    }

    /**
     * Seconds since 1970 of the date's day and time of day read in the zone with this id.
     */
    public static Long unixTime(DateTime dateTime, String zoneId) {
        if (dateTime == null) {
            return null;
        }
        // withZoneRetainFields keeps the wall-clock fields and moves the instant. 12:00 UTC read
        // in a UTC+1 zone becomes 12:00 there, which is 11:00 UTC, so the result is 3600 seconds
        // smaller.
        DateTime local = zoneId == null || zoneId.isEmpty() ? dateTime : dateTime.withZoneRetainFields(DateTimeZone.forID(zoneId));
        // Milliseconds are cut to whole seconds.
        return local.getMillis() / 1000;
    }
}
