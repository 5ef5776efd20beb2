/*
 * Converts schedules to and from their "key=value;..." text and answers time questions about them:
 * the zone a schedule is read in, the start of a week, and whether now falls inside a schedule's
 * window. toScheduleString writes the fields through put in a fixed key order, and
 * fromScheduleString reads them back through the to* parsers, so a field added to one must be
 * added to the other under the same key. The daily and page-filter variants go through these two.
 * isOnSchedule takes the zone from the schedule's resolveTimezone and uses millisOfDay to compare
 * times of day in that zone.
 */
package com.company.product.services.util.schedule.util;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;

import java.sql.Time;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * Time zones, weeks and the text form of schedules. A schedule is kept as text in settings and
 * in the database: "key=value" pairs separated by ";", e.g.
 * "type=DAILY;start=22:00:00;on=31;tz=Europe/Berlin;every=1".
 */
public final class ScheduleUtils {

    /**
     * Every day of the week.
     */
    public static final int ALL_DAYS = 127;

    /**
     * The value of a time zone setting that means "the server's".
     */
    public static final String AUTOMATIC_DETECTION = "AUTOMATIC_DETECTION";

    /**
     * These are the two separators of the text form, and put rewrites them inside values so that
     * every pair still splits cleanly.
     */
    private static final String PAIR_SEPARATOR = ";";
    private static final String VALUE_SEPARATOR = "=";

    private ScheduleUtils() {
    }

    /**
     * The zone id to read a schedule's times in: its own when it is a known zone, the server's
     * otherwise.
     */
    public static String resolveTimezone(@N ScheduleConstants.ScheduleType type, @N String timezone) {
        // Null, empty and AUTOMATIC_DETECTION all mean the server's default zone.
        if (timezone == null || timezone.isEmpty() || AUTOMATIC_DETECTION.equals(timezone)) {
            return DateTimeZone.getDefault().getID();
        }
        try {
            // An unknown id makes forID throw IllegalArgumentException, which falls back to the
            // server's zone, while a known id comes back as Joda's id for it.
            return DateTimeZone.forID(timezone).getID();
        } catch (IllegalArgumentException e) {
            return DateTimeZone.getDefault().getID();
        }
    }

    /**
     * A disabled schedule is read in the server's zone.
     */
    public static String resolveTimezone(boolean enabled, @N ScheduleConstants.ScheduleType type, @N String timezone) {
        return enabled ? resolveTimezone(type, timezone) : DateTimeZone.getDefault().getID();
    }

    /**
     * The start (midnight) of the week that holds the date.
     */
    public static DateTime calculateFirstDayOfWeek(DateTime nowTz, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
        // Any value other than SUNDAY counts as Monday.
        int first = firstDayOfWeek == ScheduleConstants.FIRST_DAY_OF_WEEK.SUNDAY ? DateTimeConstants.SUNDAY : DateTimeConstants.MONDAY;
        DateTime day = nowTz.withTimeAtStartOfDay();
        // Steps back one day at a time, at most six steps. For example, a Wednesday with Monday
        // first goes back two days to Monday 00:00, in the date's own zone.
        while (day.getDayOfWeek() != first) {
            day = day.minusDays(1);
        }
        return day;
    }

    /**
     * True when now is on a day of the schedule and within its start and end times (an end before
     * the start reaches over midnight). A schedule without times is on all day.
     */
    public static boolean isOnSchedule(Schedule schedule) {
        DateTime nowTz = DateTime.now(DateTimeZone.forID(schedule.resolveTimezone()));
        // A null mask means every day passes the day check.
        int on = schedule.getOn() == null ? ALL_DAYS : schedule.getOn();
        LocalTime now = nowTz.toLocalTime();
        // Times of day go through millisOfDay, so 22:00:00 becomes 79,200,000 ms and compares with
        // the current time of day in the schedule's zone.
        LocalTime start = schedule.getStartTime() == null ? null : LocalTime.fromMillisOfDay(millisOfDay(schedule.getStartTime()));
        LocalTime end = schedule.getEndTime() == null ? null : LocalTime.fromMillisOfDay(millisOfDay(schedule.getEndTime()));
        DateTime day = nowTz;
        if (start != null && end != null && end.isBefore(start) && now.isBefore(end)) {
            // in the part after midnight of a window that started the day before
            day = nowTz.minusDays(1);
        }
        // Only the day's bit in the mask is tested here. With a 22:00 to 06:00 window and now
        // Tuesday 02:00, the day tested is Monday, when the window opened.
        if ((ScheduleConstants.DAY_MASK.fromIsoDayOfWeek(day.getDayOfWeek()).getValue() & on) == 0) {
            return false;
        }
        // With only a start, the window runs from the start until midnight; with only an end, or
        // with neither, every time on a matching day counts.
        if (start == null || end == null) {
            return start == null || !now.isBefore(start);
        }
        // Over midnight, a 22:00 to 06:00 window is on at 23:00 and at 05:59, and off at 06:00 and
        // at 21:59.
        if (end.isBefore(start)) {
            return !now.isBefore(start) || now.isBefore(end);
        }
        // A same-day window includes its start and excludes its end.
        return !now.isBefore(start) && now.isBefore(end);
    }

    /**
     * Milliseconds from the start of the day of a time of day.
     */
    @SuppressWarnings("deprecation")
    public static int millisOfDay(Time time) {
        // Example: 01:30:15 gives ((1*60+30)*60+15)*1000 = 5,415,000. The deprecated getters read
        // the time in the JVM's default zone.
        return ((time.getHours() * 60 + time.getMinutes()) * 60 + time.getSeconds()) * 1000;
    }

    public static String toScheduleString(@N Schedule schedule) {
        if (schedule == null) {
            return null;
        }
        // The LinkedHashMap keeps the key order fixed, so equal schedules give equal text. Null
        // fields are left out, enums are written by name, times as hh:mm:ss and the two dates as
        // epoch milliseconds, giving for example "type=DAILY;start=22:00:00;on=31".
        Map<String, String> values = new LinkedHashMap<>();
        put(values, "uuid", schedule.getUuid());
        put(values, "name", schedule.getName());
        put(values, "type", schedule.getType());
        put(values, "start", schedule.getStartTime());
        put(values, "end", schedule.getEndTime());
        put(values, "everyType", schedule.getEveryType());
        put(values, "every", schedule.getEvery());
        put(values, "tz", schedule.getTimezone());
        put(values, "on", schedule.getOn());
        put(values, "monthly", schedule.getMonthlyEveryType());
        put(values, "dayOfMonth", schedule.getDayOfMonth());
        put(values, "dayOfWeek", schedule.getDayOfWeek());
        put(values, "month", schedule.getMonth());
        put(values, "effective", schedule.getEffectiveDate() == null ? null : schedule.getEffectiveDate().getMillis());
        put(values, "reference", schedule.getReferenceTime() == null ? null : schedule.getReferenceTime().getMillis());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (sb.length() > 0) {
                sb.append(PAIR_SEPARATOR);
            }
            sb.append(entry.getKey()).append(VALUE_SEPARATOR).append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * The schedule of a text made by {@link #toScheduleString}; null for an empty text.
     */
    public static Schedule fromScheduleString(@N String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        Map<String, String> values = new LinkedHashMap<>();
        // A piece without "=", or with an empty key, is dropped. Only the first "=" splits a pair,
        // and a repeated key keeps its last value.
        for (String pair : text.split(PAIR_SEPARATOR)) {
            int i = pair.indexOf(VALUE_SEPARATOR);
            if (i > 0) {
                values.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
            }
        }
        // A malformed value throws here. An unknown enum name or a bad time fails in valueOf with
        // IllegalArgumentException, and a bad number fails with NumberFormatException.
        Schedule schedule = new Schedule()
                .setUuid(values.get("uuid"))
                .setName(values.get("name"))
                .setType(toEnum(ScheduleConstants.ScheduleType.class, values.get("type")))
                .setStartTime(toTime(values.get("start")))
                .setEndTime(toTime(values.get("end")))
                .setEveryType(toEnum(ScheduleConstants.EveryType.class, values.get("everyType")))
                .setEvery(toInteger(values.get("every")))
                .setTimezone(values.get("tz"))
                .setOn(toInteger(values.get("on")))
                .setMonthlyEveryType(toEnum(ScheduleConstants.MonthlyEveryType.class, values.get("monthly")))
                .setDayOfMonth(toInteger(values.get("dayOfMonth")))
                .setDayOfWeek(toInteger(values.get("dayOfWeek")))
                .setMonth(toInteger(values.get("month")));
        Long effective = toLong(values.get("effective"));
        // Epoch milliseconds come back as a DateTime in the JVM's default zone.
        schedule.setEffectiveDateRaw(effective == null ? null : new DateTime(effective));
        Long reference = toLong(values.get("reference"));
        schedule.setReferenceTime(reference == null ? null : new DateTime(reference));
        // A text without a type reads as DAILY.
        if (schedule.getType() == null) {
            schedule.setType(ScheduleConstants.ScheduleType.DAILY);
        }
        return schedule;
    }

    /**
     * A daily schedule as text: its days, times and zone.
     */
    public static String toDailyScheduleString(@N Schedule schedule) {
        if (schedule == null) {
            return null;
        }
        // Only the type, times, zone, days and every are copied, so the uuid, name, monthly fields
        // and both dates never reach this text.
        Schedule daily = new Schedule()
                .setType(schedule.getType() == null ? ScheduleConstants.ScheduleType.DAILY : schedule.getType())
                .setStartTime(schedule.getStartTime())
                .setEndTime(schedule.getEndTime())
                .setTimezone(schedule.getTimezone())
                .setOn(schedule.getOn())
                .setEvery(schedule.getEvery());
        return toScheduleString(daily);
    }

    public static Schedule fromDailyScheduleString(@N String text) {
        Schedule schedule = fromScheduleString(text);
        // A missing "on" becomes 0 here, meaning no days set, where fromScheduleString leaves it
        // null. isOnSchedule reads null as every day and 0 as no day.
        if (schedule != null && schedule.getOn() == null) {
            schedule.setOn(0);
        }
        return schedule;
    }

    /**
     * The schedule given by a page filter, in the same text form.
     */
    public static Schedule fromUiScheduleString(@N String text) {
        return fromScheduleString(text);
    }

    private static void put(Map<String, String> values, String key, Object value) {
        if (value != null) {
            String text = value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
            // A ";" in a value becomes "," and "=" becomes ":", so a name such as "a;b" is read
            // back as "a,b"; reading does not undo this rewrite.
            values.put(key, text.replace(PAIR_SEPARATOR, ",").replace(VALUE_SEPARATOR, ":"));
        }
    }

    private static <E extends Enum<E>> E toEnum(Class<E> type, String value) {
        // An empty value and a missing value both read as null.
        return value == null || value.isEmpty() ? null : Enum.valueOf(type, value);
    }

    private static Integer toInteger(String value) {
        return value == null || value.isEmpty() ? null : Integer.valueOf(value);
    }

    private static Long toLong(String value) {
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    private static Time toTime(String value) {
        return value == null || value.isEmpty() ? null : Time.valueOf(value);
    }
}
