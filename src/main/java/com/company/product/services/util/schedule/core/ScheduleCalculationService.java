/*
 * Turns a Schedule into concrete run instants. getRunDateTimes moves the requested period into the
 * schedule's zone and raises its start to the effective date. It then hands the period to one
 * generator per kind, each of which walks days or periods and passes every candidate through add,
 * which keeps only runs inside the period and caps the list. getNextRunDate either steps
 * arithmetically from the periodic anchor or scans ahead in 31-day chunks through getRunDateTimes,
 * and hasScheduleConflicts merges the run lists of two schedules. The service keeps no state
 * between calls.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Weeks;
import org.springframework.stereotype.Service;

/**
 * Computes when a schedule runs. Runs are in the schedule's time zone and never before its
 * effective date.
 * <ul>
 * <li>DAILY and WEEKLY: at the start time on the days of the mask, every "every" weeks;</li>
 * <li>PERIODICALLY: every "every" units. With a start and an end time, the runs of each day of the
 * mask go from the start to the end time; by days, at the start time every "every" days; otherwise
 * from the reference time (or the effective date) on;</li>
 * <li>MONTHLY, YEARLY and MONTHLY_YEARLY: at the start time on the day of the month (month 0 is
 * every month);</li>
 * <li>NONE and TRIGGER: never.</li>
 * </ul>
 */
@Service
public class ScheduleCalculationService {

    /**
     * The most runs returned for one period, so a schedule by seconds cannot exhaust memory.
     */
    private static final int MAX_RUNS = 100_000;
    /**
     * How far ahead a next run and a conflict are looked for.
     */
    private static final int HORIZON_DAYS = 366;

    /**
     * The first run after the reference time, null when there is none.
     */
    public DateTime getNextRunDate(Schedule schedule, DateTime nowTz, @N DateTime referenceTime) {
        DateTimeZone zone = zoneOf(schedule);
        // A missing reference time means counting from now. Either way the time is moved into the
        // schedule's zone, so later toLocalDate calls give the schedule's own calendar days.
        DateTime after = (referenceTime == null ? nowTz : referenceTime).withZone(zone);
        // Periodic schedules with no start-end window and not counted in days are stepped
        // arithmetically, which finds the next run without generating every run in between.
        if (schedule.getType() == ScheduleConstants.ScheduleType.PERIODICALLY && !hasWindow(schedule)
                && schedule.getEveryType() != ScheduleConstants.EveryType.DAY) {
            long period = periodMillis(schedule);
            // A null or non-positive every, or a null every type, gives a period of 0, and such a
            // schedule never runs.
            if (period <= 0) {
                return null;
            }
            DateTime anchor = periodicAnchor(schedule, after);
            // An anchor still ahead, such as a later effective date, is itself the first
            // candidate.
            if (anchor.isAfter(after)) {
                return firstOnDay(schedule, anchor, period, zone);
            }
            // Whole periods up to the reference time plus one, so the result is strictly after it:
            // anchor 10:00, period 15 min, after 10:15 gives 15/15+1 = 2 steps, 10:30; after 10:20
            // gives 1+1 = 2 steps, 10:30 as well.
            long steps = (after.getMillis() - anchor.getMillis()) / period + 1;
            // firstOnDay then moves forward one period at a time until the run lands on a day of
            // the mask.
            return firstOnDay(schedule, anchor.plus(steps * period), period, zone);
        }
        DateTime from = after;
        // Chunks start at 0, 31, ..., 341 days, so twelve chunks reach 372 days ahead. Each chunk
        // ends on the instant where the next one begins, and a run on that instant can be listed
        // twice; only the first one after the reference time is returned.
        for (int chunk = 0; chunk < HORIZON_DAYS; chunk += 31) {
            DateTime to = from.plusDays(31);
            // Weeks are counted from Monday here, whatever first day of week other callers pass.
            for (DateTime run : getRunDateTimes(schedule, from, to, ScheduleConstants.FIRST_DAY_OF_WEEK.MONDAY)) {
                // A run at exactly the reference time is skipped.
                if (run.isAfter(after)) {
                    return run;
                }
            }
            from = to;
        }
        // Null, for example, for an empty day mask or a month-bound run whose month lies beyond
        // the chunks.
        return null;
    }

    /**
     * The deadline of the run: the first time at the schedule's end time after the run, null when
     * the schedule has no end time.
     */
    public DateTime getDeadline(Schedule schedule, @N DateTime runTz) {
        if (runTz == null || schedule.getEndTime() == null) {
            return null;
        }
        // The end time is placed on the run's calendar date in the schedule's zone, not the
        // caller's.
        DateTime run = runTz.withZone(zoneOf(schedule));
        DateTime end = at(run.toLocalDate(), schedule.getEndTime(), run.getZone());
        // An end time at or before the run's time of day belongs to the next day: run 22:00 with
        // end 02:00 gives 02:00 the next day, while run 09:00 with end 17:00 gives 17:00 the same
        // day.
        return end.isAfter(run) ? end : end.plusDays(1);
    }

    /**
     * The runs from the one time to the other, both included, in order.
     */
    public List<DateTime> getRunDateTimes(Schedule schedule, DateTime fromDate, DateTime toDate, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
        List<DateTime> runs = new ArrayList<>();
        ScheduleConstants.ScheduleType type = schedule.getType();
        // A null type and every type outside HAVE_NEXT_RUN yield an empty list.
        if (type == null || !ScheduleConstants.HAVE_NEXT_RUN.contains(type)) {
            return runs;
        }
        DateTimeZone zone = zoneOf(schedule);
        DateTime from = fromDate.withZone(zone);
        DateTime to = toDate.withZone(zone);
        // After the start is raised to the effective date, a period lying wholly before that date
        // ends before its new start and comes back empty at the next check.
        if (schedule.getEffectiveDate() != null && from.isBefore(schedule.getEffectiveDate())) {
            from = schedule.getEffectiveDate().withZone(zone);
        }
        if (to.isBefore(from)) {
            return runs;
        }
        // Every type in HAVE_NEXT_RUN other than DAILY, WEEKLY and PERIODICALLY goes to the
        // monthly generator.
        switch (type) {
            case DAILY:
            case WEEKLY:
                addWeekly(schedule, from, to, firstDayOfWeek, runs);
                break;
            case PERIODICALLY:
                addPeriodical(schedule, from, to, runs);
                break;
            default:
                addMonthly(schedule, from, to, runs);
                break;
        }
        return runs;
    }

    /**
     * True when a run of the one schedule falls within the minutes of a run of the other, in the
     * year ahead.
     */
    public boolean hasScheduleConflicts(Schedule first, Schedule second, int withinMinutes, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
        if (first == null || second == null) {
            return false;
        }
        // The year is counted from the current instant, so the answer depends on when this is
        // called.
        DateTime from = DateTime.now();
        DateTime to = from.plusDays(HORIZON_DAYS);
        List<DateTime> a = getRunDateTimes(first, from, to, firstDayOfWeek);
        List<DateTime> b = getRunDateTimes(second, from, to, firstDayOfWeek);
        // Long arithmetic keeps large minute counts from overflowing int.
        long window = withinMinutes * 60_000L;
        // j only moves forward. The runs of a come in order, so each window start is later than
        // the last, and runs of b skipped for one run lie before every later window too.
        int j = 0;
        for (DateTime run : a) {
            long start = run.getMillis() - window;
            while (j < b.size() && b.get(j).getMillis() < start) {
                j++;
            }
            // With 5 minutes, a run at 10:00 and b runs at 9:50 and 9:57: 9:50 is skipped as
            // before 9:55, and 9:57 is at most 10:05, so it conflicts. With 0 minutes only equal
            // instants conflict.
            if (j < b.size() && b.get(j).getMillis() <= run.getMillis() + window) {
                return true;
            }
        }
        return false;
    }

    // kinds of schedules

    private void addWeekly(Schedule schedule, DateTime from, DateTime to, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek, List<DateTime> runs) {
        // A null mask counts as 0, which matches no day, so the schedule then yields nothing.
        int on = schedule.getOn() == null ? 0 : schedule.getOn();
        // A null every or one below 1 means every week.
        int every = schedule.getEvery() == null || schedule.getEvery() < 1 ? 1 : schedule.getEvery();
        // Weeks are counted from the week holding the effective date, else the reference time,
        // else the period start. With every 2, weeks 0, 2, 4 from that week run and the others are
        // skipped.
        LocalDate anchorWeek = weekStart(anchorDate(schedule, from), firstDayOfWeek);
        for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
            if (!isOn(on, day)) {
                continue;
            }
            // The absolute value lets weeks before the anchor week follow the same rhythm.
            if (every > 1 && Math.abs(Weeks.weeksBetween(anchorWeek, weekStart(day, firstDayOfWeek)).getWeeks()) % every != 0) {
                continue;
            }
            // add drops a run that falls before from, such as an earlier time on the first day, or
            // after to; a false return means the cap is reached.
            if (!add(at(day, schedule, from.getZone()), from, to, runs)) {
                return;
            }
        }
    }

    private void addPeriodical(Schedule schedule, DateTime from, DateTime to, List<DateTime> runs) {
        long period = periodMillis(schedule);
        if (period <= 0) {
            return;
        }
        DateTimeZone zone = from.getZone();
        // Here a null mask means every day, unlike in addWeekly.
        int on = schedule.getOn() == null ? ScheduleUtils.ALL_DAYS : schedule.getOn();
        if (schedule.getEveryType() == ScheduleConstants.EveryType.DAY) {
            // periodMillis returned more than 0, so every is at least 1 and the modulo is defined.
            int every = schedule.getEvery();
            LocalDate anchor = anchorDate(schedule, from);
            for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
                // Runs fall on days that are a multiple of every days from the anchor date, before
                // or after it; the day mask is not checked here.
                if (Math.abs(Days.daysBetween(anchor, day).getDays()) % every != 0) {
                    continue;
                }
                // Without a start time, a reference time gives the time of day; otherwise the
                // start time, or midnight, is used.
                DateTime run = schedule.getStartTime() == null && schedule.getReferenceTime() != null
                        ? day.toDateTime(schedule.getReferenceTime().withZone(zone).toLocalTime(), zone)
                        : at(day, schedule, zone);
                if (!add(run, from, to, runs)) {
                    return;
                }
            }
            return;
        }
        if (hasWindow(schedule)) {
            // Starting one day early lets a window that began the day before and crosses midnight
            // still contribute its runs after from.
            for (LocalDate day = from.toLocalDate().minusDays(1); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
                if (!isOn(on, day)) {
                    continue;
                }
                DateTime start = at(day, schedule, zone);
                DateTime end = at(day, schedule.getEndTime(), zone);
                // An end before the start marks a window across midnight: 22:00 to 02:00 ends on
                // the next day.
                if (end.isBefore(start)) {
                    end = end.plusDays(1);
                }
                // Both ends of the window are included: start 09:00, end 10:00 and period 30 min
                // give 09:00, 09:30 and 10:00.
                for (DateTime run = start; !run.isAfter(end); run = run.plus(period)) {
                    if (!add(run, from, to, runs)) {
                        return;
                    }
                }
            }
            return;
        }
        DateTime anchor = periodicAnchor(schedule, from);
        DateTime run = anchor;
        if (anchor.isBefore(from)) {
            // Ceiling division gives the first run at or after from. With anchor 10:00 and period
            // 15 min, from 10:20 gives (20+14)/15 = 2 steps, so 10:30; from 10:15 gives 29/15 = 1
            // step, so 10:15.
            long steps = (from.getMillis() - anchor.getMillis() + period - 1) / period;
            run = anchor.plus(steps * period);
        }
        for (; !run.isAfter(to); run = run.plus(period)) {
            // Runs on days outside the mask are skipped, but the count still advances, so the
            // rhythm from the anchor is kept.
            if (isOn(on, run.toLocalDate()) && !add(run, from, to, runs)) {
                return;
            }
        }
    }

    private void addMonthly(Schedule schedule, DateTime from, DateTime to, List<DateTime> runs) {
        // A null month means every month.
        int month = schedule.getMonth() == null ? 0 : schedule.getMonth();
        // Starting on the first of from's month finds that month's run even when its day lies
        // before from; add filters such a run out.
        LocalDate first = from.toLocalDate().withDayOfMonth(1);
        for (LocalDate monthStart = first; !monthStart.isAfter(to.toLocalDate()); monthStart = monthStart.plusMonths(1)) {
            if (month != 0 && monthStart.getMonthOfYear() != month) {
                continue;
            }
            LocalDate day = dayInMonth(schedule, monthStart);
            if (day != null && !add(at(day, schedule, from.getZone()), from, to, runs)) {
                return;
            }
        }
    }

    private static LocalDate dayInMonth(Schedule schedule, LocalDate monthStart) {
        // A null type counts as a fixed day of the month.
        ScheduleConstants.MonthlyEveryType everyType = schedule.getMonthlyEveryType() == null
                ? ScheduleConstants.MonthlyEveryType.DAY : schedule.getMonthlyEveryType();
        int lastDay = monthStart.dayOfMonth().getMaximumValue();
        if (everyType == ScheduleConstants.MonthlyEveryType.DAY) {
            int dayOfMonth = schedule.getDayOfMonth() == null ? 1 : schedule.getDayOfMonth();
            // Clamped into the month: day 31 in a 30-day month gives the 30th, and day 0 or below
            // gives the 1st.
            return monthStart.withDayOfMonth(Math.max(1, Math.min(dayOfMonth, lastDay)));
        }
        // ISO weekday as Joda's getDayOfWeek returns it; a null means Monday.
        int dayOfWeek = schedule.getDayOfWeek() == null ? DateTimeConstants.MONDAY : schedule.getDayOfWeek();
        if (everyType == ScheduleConstants.MonthlyEveryType.LAST) {
            // Walks back from the month's last day to the weekday, at most six steps.
            LocalDate day = monthStart.withDayOfMonth(lastDay);
            while (day.getDayOfWeek() != dayOfWeek) {
                day = day.minusDays(1);
            }
            return day;
        }
        LocalDate day = monthStart;
        while (day.getDayOfWeek() != dayOfWeek) {
            day = day.plusDays(1);
        }
        // Takes the month's first such weekday and adds as many weeks as the type's enum ordinal,
        // so the order of the constants in MonthlyEveryType decides which week is picked.
        return day.plusWeeks(everyType.ordinal());
    }

    // helpers

    private static DateTimeZone zoneOf(Schedule schedule) {
        // forID throws for an id Joda does not know, so every public method fails for such a
        // schedule.
        return DateTimeZone.forID(schedule.resolveTimezone());
    }

    private static boolean hasWindow(Schedule schedule) {
        return schedule.getStartTime() != null && schedule.getEndTime() != null;
    }

    private static boolean isOn(int on, LocalDate day) {
        // The ISO weekday is mapped to its DAY_MASK bit and tested against the mask; a mask of 0
        // matches no day.
        return (ScheduleConstants.DAY_MASK.fromIsoDayOfWeek(day.getDayOfWeek()).getValue() & on) != 0;
    }

    private static long periodMillis(Schedule schedule) {
        // 0 stands for no period, and every caller then produces no runs.
        if (schedule.getEvery() == null || schedule.getEvery() <= 0 || schedule.getEveryType() == null) {
            return 0;
        }
        switch (schedule.getEveryType()) {
            case SECOND:
                // Multiplying by a long keeps large counts from overflowing int.
                return schedule.getEvery() * 1000L;
            case MINUTE:
                return schedule.getEvery() * 60_000L;
            case HOUR:
                return schedule.getEvery() * 3_600_000L;
            default:
                // Every other unit, DAY included, counts as fixed 86 400 000 ms days, which do not
                // stretch or shrink with daylight saving changes.
                return schedule.getEvery() * 86_400_000L;
        }
    }

    /**
     * Where the runs of a periodical schedule count from: the start time of the effective date,
     * the effective date, or the reference time.
     */
    private static DateTime periodicAnchor(Schedule schedule, DateTime fallback) {
        DateTimeZone zone = fallback.getZone();
        if (schedule.getEffectiveDate() != null) {
            DateTime effective = schedule.getEffectiveDate().withZone(zone);
            // With a start time, the anchor is the effective date's calendar day at that time,
            // which may fall before or after the effective instant.
            return schedule.getStartTime() == null ? effective : at(effective.toLocalDate(), schedule, zone);
        }
        if (schedule.getReferenceTime() != null) {
            return schedule.getReferenceTime().withZone(zone);
        }
        // With neither date, the given time is the anchor.
        return fallback;
    }

    private static DateTime firstOnDay(Schedule schedule, DateTime run, long period, DateTimeZone zone) {
        int on = schedule.getOn() == null ? ScheduleUtils.ALL_DAYS : schedule.getOn();
        // A mask of 0 never matches, so null is returned instead of stepping.
        if (on == 0) {
            return null;
        }
        DateTime result = run;
        // Bounded to MAX_RUNS steps.
        for (int i = 0; i < MAX_RUNS && !isOn(on, result.withZone(zone).toLocalDate()); i++) {
            result = result.plus(period);
        }
        return result;
    }

    private static LocalDate anchorDate(Schedule schedule, DateTime fallback) {
        if (schedule.getEffectiveDate() != null) {
            // Same precedence as periodicAnchor, but only the calendar date in the zone of
            // fallback.
            return schedule.getEffectiveDate().withZone(fallback.getZone()).toLocalDate();
        }
        if (schedule.getReferenceTime() != null) {
            return schedule.getReferenceTime().withZone(fallback.getZone()).toLocalDate();
        }
        return fallback.toLocalDate();
    }

    private static LocalDate weekStart(LocalDate day, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
        // Any value other than SUNDAY means Monday.
        int first = firstDayOfWeek == ScheduleConstants.FIRST_DAY_OF_WEEK.SUNDAY ? DateTimeConstants.SUNDAY : DateTimeConstants.MONDAY;
        LocalDate result = day;
        // At most six steps back.
        while (result.getDayOfWeek() != first) {
            result = result.minusDays(1);
        }
        return result;
    }

    /**
     * The start time of the schedule on the day (midnight without a start time).
     */
    private static DateTime at(LocalDate day, Schedule schedule, DateTimeZone zone) {
        return schedule.getStartTime() == null ? day.toDateTimeAtStartOfDay(zone) : at(day, schedule.getStartTime(), zone);
    }

    /**
     * The wall-clock time of day on the day, also on a day when daylight saving time begins or ends.
     */
    private static DateTime at(LocalDate day, Time time, DateTimeZone zone) {
        // The wall time is built as the day's UTC-midnight millis plus the time's millis of day,
        // then convertLocalToUTC finds that local time's instant in the zone; non-strict mode
        // keeps a time inside a spring-forward gap from throwing.
        return new DateTime(zone.convertLocalToUTC(
                day.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() + ScheduleUtils.millisOfDay(time), false), zone);
    }

    /**
     * Adds the run when it is within the period; false when no more runs may be added.
     */
    private static boolean add(DateTime run, DateTime from, DateTime to, List<DateTime> runs) {
        if (run.isBefore(from) || run.isAfter(to)) {
            // Returning true lets the loops go on past candidates outside the period.
            return true;
        }
        runs.add(run);
        // Returns false once the list holds MAX_RUNS runs, which stops the calling generator.
        return runs.size() < MAX_RUNS;
    }
}
