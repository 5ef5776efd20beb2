/*
 * Holds every setting of a schedule in a mutable bean whose setters return the object, so the
 * static factories build one in a single chained expression. Which fields matter depends on the
 * type: the calculation service reads the times, every, everyType, on, referenceTime and
 * effectiveDate for daily and periodic runs, and the monthly fields for monthly ones. It never
 * reads the trigger fields or the flags. clone copies the mutable parts, equals covers every field
 * but the reference time, and hashCode uses a subset of those.
 */
package com.company.product.services.util.schedule.model;

import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import java.sql.Time;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * When something runs: see {@link ScheduleConstants.ScheduleType} for the kinds. Times of day are
 * in the schedule's time zone. The runs are computed by ScheduleCalculationService from the
 * reference time (the last run, or the creation) and are not before the effective date.
 */
public class Schedule {

    /**
     * May be null; the short createPeriodical overload leaves it unset.
     */
    private String uuid;
    private String name;
    /**
     * With a null type, the calculation service returns no runs.
     */
    private ScheduleConstants.ScheduleType type;
    /**
     * The time of day of each daily, weekly or monthly run, midnight when null; for PERIODICALLY
     * it also opens the daily window and sets the anchor's time.
     */
    private Time startTime;
    /**
     * Closes a periodic window and gives each run its deadline; an end before the start lies on
     * the next day.
     */
    private Time endTime;
    /**
     * Unit and count of a periodic schedule; for DAILY and WEEKLY, every counts the weeks between
     * runs.
     */
    private ScheduleConstants.EveryType everyType;
    private Integer every;
    /**
     * A null zone is resolved by resolveTimezone.
     */
    private String timezone;
    /**
     * Days of the week, a {@link ScheduleConstants.DAY_MASK} mask.
     */
    private Integer on;
    /**
     * Anchors periodic counting when there is no effective date, and gives the time of day of a
     * periodic schedule by days that has no start time.
     */
    private DateTime referenceTime;
    private ScheduleConstants.MonthlyEveryType monthlyEveryType;
    private Integer dayOfMonth;
    /**
     * ISO day of the week, 1 (Monday) to 7 (Sunday).
     */
    private Integer dayOfWeek;
    /**
     * 1 to 12, or 0 for every month.
     */
    private Integer month;
    /**
     * Also anchors the week count and the periodic count.
     */
    private DateTime effectiveDate;
    private ScheduleConstants.TriggerRunType triggerRunType;
    /**
     * An array, so clone copies it and equals compares it element by element.
     */
    private ScheduleConstants.TriggerEvent[] triggerEvents;
    private String triggerItem;
    private Long triggerItemSchedule;
    /**
     * A silent schedule's runs are not logged.
     */
    private boolean silent;
    /**
     * The next run is computed from now instead of from the reference time.
     */
    private boolean calculateFromNow;
    /**
     * The schedule runs at once when it is added, then as scheduled.
     */
    private boolean runNow;
    /**
     * The schedule is removed after its first run.
     */
    private boolean runOnce;

    public Schedule() {
    }

    /**
     * Every "every" units from the reference time.
     */
    public static Schedule createPeriodical(String uuid, String name, ScheduleConstants.EveryType everyType, int every, DateTime referenceTime) {
        // The all-days mask keeps the periodic runs from being filtered by weekday.
        return new Schedule().setUuid(uuid).setName(name)
                .setType(ScheduleConstants.ScheduleType.PERIODICALLY)
                .setEveryType(everyType).setEvery(every)
                .setOn(ScheduleUtils.ALL_DAYS)
                .setReferenceTime(referenceTime);
    }

    /**
     * Every "every" units from now on, with no uuid of its own.
     */
    public static Schedule createPeriodical(String name, ScheduleConstants.EveryType everyType, int every) {
        // The cast picks the String overload; a bare null would match both the String and the UUID
        // overloads and not compile.
        return createPeriodical((String) null, name, everyType, every, null);
    }

    public static Schedule createPeriodical(UUID uuid, String name, ScheduleConstants.EveryType everyType, int every, DateTime referenceTime) {
        // A null UUID stays null instead of becoming a string.
        return createPeriodical(uuid == null ? null : uuid.toString(), name, everyType, every, referenceTime);
    }

    /**
     * Every "every" units from the start time of the effective date (or of the reference time).
     */
    public static Schedule createPeriodical(String uuid, String name, ScheduleConstants.EveryType everyType, Integer every, DateTime referenceTime,
                                            DateTime effectiveDate, Time startTime, String timezone) {
        // every may be null here, which makes the calculation service treat the schedule as never
        // running.
        return new Schedule().setUuid(uuid).setName(name)
                .setType(ScheduleConstants.ScheduleType.PERIODICALLY)
                .setEveryType(everyType).setEvery(every)
                .setOn(ScheduleUtils.ALL_DAYS)
                .setReferenceTime(referenceTime)
                .setEffectiveDate(effectiveDate)
                .setStartTime(startTime)
                .setTimezone(timezone);
    }

    public static Schedule createPeriodical(UUID uuid, String name, ScheduleConstants.EveryType everyType, Integer every, DateTime referenceTime,
                                            DateTime effectiveDate, Time startTime, String timezone) {
        return createPeriodical(uuid == null ? null : uuid.toString(), name, everyType, every, referenceTime, effectiveDate, startTime, timezone);
    }

    /**
     * At the start time on the days of the mask.
     */
    public static Schedule createDaily(String uuid, String name, Time startTime, Time endTime, String timezone, Integer on, DateTime referenceTime) {
        // With no effective date, runs are limited only by the requested period.
        return createDaily(uuid, name, startTime, endTime, timezone, on, referenceTime, null);
    }

    public static Schedule createDaily(String uuid, String name, Time startTime, Time endTime, String timezone, Integer on, DateTime referenceTime,
                                       DateTime effectiveDate) {
        // every 1 means every week.
        return createDaily(uuid, name, startTime, endTime, timezone, on, referenceTime, effectiveDate, 1);
    }

    /**
     * At the start time on the days of the mask, every "every" weeks.
     */
    public static Schedule createDaily(String uuid, String name, Time startTime, Time endTime, String timezone, Integer on, DateTime referenceTime,
                                       DateTime effectiveDate, Integer every) {
        // A null every becomes 1, every week.
        return new Schedule().setUuid(uuid).setName(name)
                .setType(ScheduleConstants.ScheduleType.DAILY)
                .setStartTime(startTime).setEndTime(endTime)
                .setTimezone(timezone)
                .setOn(on)
                .setEvery(every == null ? 1 : every)
                .setReferenceTime(referenceTime)
                .setEffectiveDate(effectiveDate);
    }

    /**
     * A copy; the times of day are copied too, so changing them leaves the original as it is.
     */
    public static Schedule clone(Schedule that) {
        if (that == null) {
            return null;
        }
        Schedule copy = new Schedule();
        copy.uuid = that.uuid;
        copy.name = that.name;
        copy.type = that.type;
        // java.sql.Time is mutable, so new instances keep the copy's times apart; the Joda
        // DateTime values are immutable and are shared.
        copy.startTime = that.startTime == null ? null : new Time(that.startTime.getTime());
        copy.endTime = that.endTime == null ? null : new Time(that.endTime.getTime());
        copy.everyType = that.everyType;
        copy.every = that.every;
        copy.timezone = that.timezone;
        copy.on = that.on;
        copy.referenceTime = that.referenceTime;
        copy.monthlyEveryType = that.monthlyEveryType;
        copy.dayOfMonth = that.dayOfMonth;
        copy.dayOfWeek = that.dayOfWeek;
        copy.month = that.month;
        copy.effectiveDate = that.effectiveDate;
        copy.triggerRunType = that.triggerRunType;
        // The array is copied, but its elements are shared.
        copy.triggerEvents = that.triggerEvents == null ? null : that.triggerEvents.clone();
        copy.triggerItem = that.triggerItem;
        copy.triggerItemSchedule = that.triggerItemSchedule;
        copy.silent = that.silent;
        copy.calculateFromNow = that.calculateFromNow;
        copy.runNow = that.runNow;
        copy.runOnce = that.runOnce;
        return copy;
    }

    /**
     * The time zone the times of day are read in: the schedule's own, or the server's when it has
     * none.
     */
    public String resolveTimezone() {
        // ScheduleUtils receives the type as well as the zone.
        return ScheduleUtils.resolveTimezone(type, timezone);
    }

    public boolean isPeriodic() {
        return type == ScheduleConstants.ScheduleType.PERIODICALLY;
    }

    public boolean isTrigger() {
        return type == ScheduleConstants.ScheduleType.TRIGGER;
    }

    /**
     * Only ever sets the flag; setRunOnce can also clear it.
     */
    public Schedule runOnce() {
        this.runOnce = true;
        return this;
    }

    public Schedule beSilent() {
        this.silent = true;
        return this;
    }

    /**
     * The runs are logged.
     */
    public Schedule beChatty() {
        this.silent = false;
        return this;
    }

    /**
     * The schedule also runs at once when it is added.
     */
    public Schedule runNow() {
        this.runNow = true;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public Schedule setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getName() {
        return name;
    }

    public Schedule setName(String name) {
        this.name = name;
        return this;
    }

    public ScheduleConstants.ScheduleType getType() {
        return type;
    }

    public Schedule setType(ScheduleConstants.ScheduleType type) {
        this.type = type;
        return this;
    }

    public Time getStartTime() {
        return startTime;
    }

    public Schedule setStartTime(Time startTime) {
        this.startTime = startTime;
        return this;
    }

    public Time getEndTime() {
        return endTime;
    }

    public Schedule setEndTime(Time endTime) {
        this.endTime = endTime;
        return this;
    }

    public ScheduleConstants.EveryType getEveryType() {
        return everyType;
    }

    public Schedule setEveryType(ScheduleConstants.EveryType everyType) {
        this.everyType = everyType;
        return this;
    }

    public Integer getEvery() {
        return every;
    }

    public Schedule setEvery(Integer every) {
        this.every = every;
        return this;
    }

    public String getTimezone() {
        return timezone;
    }

    public Schedule setTimezone(String timezone) {
        this.timezone = timezone;
        return this;
    }

    public Integer getOn() {
        return on;
    }

    public Schedule setOn(Integer on) {
        this.on = on;
        return this;
    }

    public DateTime getReferenceTime() {
        return referenceTime;
    }

    public Schedule setReferenceTime(DateTime referenceTime) {
        this.referenceTime = referenceTime;
        return this;
    }

    public ScheduleConstants.MonthlyEveryType getMonthlyEveryType() {
        return monthlyEveryType;
    }

    public Schedule setMonthlyEveryType(ScheduleConstants.MonthlyEveryType monthlyEveryType) {
        this.monthlyEveryType = monthlyEveryType;
        return this;
    }

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public Schedule setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
        return this;
    }

    public Integer getDayOfWeek() {
        return dayOfWeek;
    }

    public Schedule setDayOfWeek(Integer dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
        return this;
    }

    public Integer getMonth() {
        return month;
    }

    public Schedule setMonth(Integer month) {
        this.month = month;
        return this;
    }

    public DateTime getEffectiveDate() {
        return effectiveDate;
    }

    /**
     * The effective date, to the second (milliseconds are dropped).
     */
    public Schedule setEffectiveDate(DateTime effectiveDate) {
        // Two effective dates within the same second thus compare equal, and a run at the whole
        // second, such as 10:00:00 against 10:00:00.750, is not dropped by getRunDateTimes as
        // lying before the effective date.
        this.effectiveDate = effectiveDate == null ? null : effectiveDate.withMillisOfSecond(0);
        return this;
    }

    /**
     * The effective date as it is given.
     */
    public Schedule setEffectiveDateRaw(DateTime effectiveDate) {
        // Keeps the milliseconds, so a run at the whole second of that time falls just before it
        // and is dropped.
        this.effectiveDate = effectiveDate;
        return this;
    }

    public ScheduleConstants.TriggerRunType getTriggerRunType() {
        return triggerRunType;
    }

    public Schedule setTriggerRunType(ScheduleConstants.TriggerRunType triggerRunType) {
        this.triggerRunType = triggerRunType;
        return this;
    }

    public ScheduleConstants.TriggerEvent[] getTriggerEvents() {
        return triggerEvents;
    }

    public Schedule setTriggerEvents(ScheduleConstants.TriggerEvent[] triggerEvents) {
        this.triggerEvents = triggerEvents;
        return this;
    }

    public String getTriggerItem() {
        return triggerItem;
    }

    public Schedule setTriggerItem(String triggerItem) {
        this.triggerItem = triggerItem;
        return this;
    }

    public Long getTriggerItemSchedule() {
        return triggerItemSchedule;
    }

    public Schedule setTriggerItemSchedule(Long triggerItemSchedule) {
        this.triggerItemSchedule = triggerItemSchedule;
        return this;
    }

    public boolean isSilent() {
        return silent;
    }

    public Schedule setSilent(Boolean silent) {
        // A null Boolean counts as false, as in the other Boolean setters.
        this.silent = silent != null && silent;
        return this;
    }

    public boolean isCalculateFromNow() {
        return calculateFromNow;
    }

    public Schedule setCalculateFromNow(Boolean calculateFromNow) {
        this.calculateFromNow = calculateFromNow != null && calculateFromNow;
        return this;
    }

    public boolean isRunNow() {
        return runNow;
    }

    public Schedule setRunNow(Boolean runNow) {
        this.runNow = runNow != null && runNow;
        return this;
    }

    public boolean isRunOnce() {
        return runOnce;
    }

    public Schedule setRunOnce(Boolean runOnce) {
        this.runOnce = runOnce != null && runOnce;
        return this;
    }

    /**
     * Two schedules are equal when they run at the same times; the reference time, which moves
     * with each run, is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Schedule)) {
            return false;
        }
        Schedule that = (Schedule) o;
        // Names and flags count too, so two schedules with the same runs but different names
        // differ. The effective dates are compared with isEqual, so the same instant in two zones
        // counts as equal.
        return silent == that.silent && calculateFromNow == that.calculateFromNow && runNow == that.runNow && runOnce == that.runOnce
                && Objects.equals(uuid, that.uuid)
                && Objects.equals(name, that.name)
                && type == that.type
                && Objects.equals(startTime, that.startTime)
                && Objects.equals(endTime, that.endTime)
                && everyType == that.everyType
                && Objects.equals(every, that.every)
                && Objects.equals(timezone, that.timezone)
                && Objects.equals(on, that.on)
                && monthlyEveryType == that.monthlyEveryType
                && Objects.equals(dayOfMonth, that.dayOfMonth)
                && Objects.equals(dayOfWeek, that.dayOfWeek)
                && Objects.equals(month, that.month)
                && (effectiveDate == null ? that.effectiveDate == null : that.effectiveDate != null && effectiveDate.isEqual(that.effectiveDate))
                && triggerRunType == that.triggerRunType
                && Arrays.equals(triggerEvents, that.triggerEvents)
                && Objects.equals(triggerItem, that.triggerItem)
                && Objects.equals(triggerItemSchedule, that.triggerItemSchedule);
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal schedules hash alike. The effective
        // date is left out because isEqual ignores the zone while DateTime.hashCode does not.
        return Objects.hash(uuid, name, type, startTime, endTime, everyType, every, timezone, on, monthlyEveryType, dayOfMonth, dayOfWeek, month);
    }

    @Override
    public String toString() {
        // Leaves out the monthly, trigger and most flag fields; runOnce appears only when it is
        // set.
        return "Schedule{" +
                "uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", every=" + every + " " + everyType +
                ", on=" + on +
                ", timezone='" + timezone + '\'' +
                ", referenceTime=" + referenceTime +
                ", effectiveDate=" + effectiveDate +
                (runOnce ? ", runOnce" : "") +
                '}';
    }
}
