/*
 * Stores one schedule of a job in the JobScheduleProperties table: whether it is enabled, its
 * schedule and retention kinds, calendar and time-of-day fields, timezone, trigger details,
 * computed run times and savepoint retention counts. isPeriodic and isTrigger classify the
 * schedule by checking the retention type first and falling back to the schedule type only when no
 * retention type is set. Timezone resolution goes through ScheduleUtils using the enabled flag and
 * the schedule type, so enabled must be set before those calls. Trigger events are kept in one
 * column as names joined by a semicolon and turned back into enum values on read. Most setters
 * return this for chaining.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;

import java.sql.Time;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "JobScheduleProperties")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobScheduleProperties implements Identifiable {

    /**
     * Joins trigger event names in the triggerEvents column, and the getter splits on the same
     * string, so a name that contained it would not round-trip.
     */
    private static final String SEPARATOR = ";";

    /**
     * Each of these strings equals the name of the field it refers to, so each must be renamed
     * together with its field.
     */
    public static final String JOB_FIELD = "job";
    public static final String NEXT_TRIGGERED_RUN_FIELD = "nextTriggeredRun";
    public static final String SCHEDULE_RETENTION_TYPE_FIELD = "scheduleRetentionType";
    public static final String TRIGGER_ITEM_SCHEDULE_FIELD = "triggerItemSchedule";
    public static final String LAST_UPDATED_FIELD = "lastUpdated";
    public static final String ENABLED_FIELD = "enabled";

    /**
     * Identity-generated key, so it stays null until the entity is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Non-null column. It is also unboxed in resolveTimezone and getCurrentTimeInJobTz, which
     * throw NullPointerException while it is null.
     */
    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;

    @Basic
    @Column(name = "ScheduleType", nullable = true)
    private ScheduleConstants.ScheduleType type;

    @Basic
    @Column(name = "ScheduleRetentionType", nullable = true)
    private JobScheduleConstants.ScheduleRetentionType scheduleRetentionType;

    @Basic
    @Column(name = "ScheduleName", nullable = true)
    private String scheduleName;

    @Basic
    @Column(name = "MonthlyEveryType", nullable = true)
    private ScheduleConstants.MonthlyEveryType monthlyEveryType;

    @Basic
    @Column(name = "DayOfWeek", nullable = true)
    private Integer dayOfWeek;

    @Basic
    @Column(name = "DayOfMonth", nullable = true)
    private Integer dayOfMonth;

    @Basic
    @Column(name = "Month", nullable = true)
    private Integer month;

    @Basic
    @Column(name = "StartTime", nullable = true)
    private Time startTime;

    @Basic
    @Column(name = "EndTime", nullable = true)
    private Time endTime;

    @Basic
    @Column(name = "EveryType", nullable = true)
    private ScheduleConstants.EveryType everyType;

    /**
     * Non-null column holding the stored zone name. resolveTimezone passes this value to
     * ScheduleUtils together with enabled and type rather than returning it directly.
     */
    @Basic
    @Column(name = "TimezoneName", nullable = false)
    private String timezone;

    @Basic
    @Column(name = "OnDays", nullable = true)
    private Integer on;

    @Basic
    @Column(name = "Every", nullable = true)
    private Integer every;

    @Basic
    @Column(name = "TriggerItem", nullable = true)
    private String triggerItem;

    @Basic
    @Column(name = "TriggerItemSchedule", nullable = true)
    private Long triggerItemSchedule;

    @Basic
    @Column(name = "TriggerRunType", nullable = true)
    private ScheduleConstants.TriggerRunType triggerRunType;

    /**
     * Semicolon-joined enum names, or null when there are no events; go through getTriggerEvents
     * and setTriggerEvents rather than reading the raw string.
     */
    @Basic
    @Column(name = "TriggerEvents", nullable = true)
    private String triggerEvents;

    /**
     * This column and the other DateTime columns are converted by the custom Hibernate type named
     * on the annotation.
     */
    @Column(name = "NextTriggeredRun", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime nextTriggeredRun;

    @Basic
    @Column(name = "NextTriggeredRunType", nullable = true)
    private JobExecution.RUN_TYPE nextTriggeredRunType;

    @Column(name = "nextRun")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime nextRun;

    @Column(name = "PreviousNextRun")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime previousNextRun;

    @Basic
    @Column(name = "Position", nullable = true)
    private Integer position;

    @Column(name = "EffectiveDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime effectiveDate;

    @Basic
    @Column(name = "CustomKeepSavepointType", nullable = true)
    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

    @Basic
    @Column(name = "CustomKeepSavepointCount", nullable = true)
    private Integer customKeepSavepointCount;

    @Basic
    @Column(name = "CopyOneLatestOnly", nullable = true)
    private Boolean copyOneLatestOnly;

    @Basic
    @Column(name = "KeepImmutableSavepointCount", nullable = true)
    private Integer keepImmutableSavepointCount;

    /**
     * Read-only link to the owning job: JobId is never written from this field, and the job loads
     * lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobId", nullable = false, insertable = false, updatable = false)
    private Job job;

    @Column(name = "LastUpdated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastUpdated;

    public JobScheduleProperties() {
    }

    // constructor is used for cloning objects
    public JobScheduleProperties(JobScheduleProperties that) {
        // Copies only id, type, the times, everyType, timezone, on, every, the next-run fields,
        // the trigger fields and position. Fields such as enabled, scheduleName,
        // scheduleRetentionType, the monthly and calendar fields, previousNextRun, effectiveDate,
        // lastUpdated, the savepoint settings and job stay null in the copy, so resolveTimezone on
        // a copy throws until setEnabled is called. Values are shared by reference, so both
        // objects point at the same Time instances.
        this.id = that.id;
        this.type = that.type;
        this.startTime = that.startTime;
        this.endTime = that.endTime;
        this.everyType = that.everyType;
        this.timezone = that.timezone;
        this.on = that.on;
        this.every = that.every;
        this.nextRun = that.nextRun;
        this.nextTriggeredRun = that.nextTriggeredRun;
        this.nextTriggeredRunType = that.nextTriggeredRunType;
        this.triggerItem = that.triggerItem;
        this.triggerItemSchedule = that.triggerItemSchedule;
        this.triggerRunType = that.triggerRunType;
        this.triggerEvents = that.triggerEvents;
        this.position = that.position;
    }

    /**
     * Resolves the effective zone the same way as resolveTimezone and returns the current time in
     * that zone, so enabled must be non-null.
     */
    public DateTime getCurrentTimeInJobTz() {
        return DatetimeUtils.getCurrentDatetimeInTz(ScheduleUtils.resolveTimezone(enabled.booleanValue(), this.getType(), timezone));
    }

    /**
     * Nothing is cached: each call asks ScheduleUtils again using the current enabled, type and
     * timezone values.
     */
    public String resolveTimezone() {
        return ScheduleUtils.resolveTimezone(enabled.booleanValue(), this.getType(), timezone);
    }
    
    /**
     * The retention type decides when it is set. A schedule whose retention type is set but is not
     * PERIODIC counts as not periodic even if its type is PERIODICALLY. Otherwise type is
     * compared, and a null type gives false.
     */
    public boolean isPeriodic() {        
        if (this.getScheduleRetentionType() != null) {
            return JobScheduleConstants.ScheduleRetentionType.PERIODIC.equals(this.scheduleRetentionType);
        }
        return ScheduleConstants.ScheduleType.PERIODICALLY.equals(this.type);
    }
    
    /**
     * Uses the same precedence as isPeriodic, but the fallback calls equals on getType(). With
     * both the retention type and type null, this throws NullPointerException instead of returning
     * false.
     */
    public boolean isTrigger() {
        if (this.getScheduleRetentionType() != null) {
            return this.getScheduleRetentionType().equals(JobScheduleConstants.ScheduleRetentionType.RUN_AFTER_JOB);
        }
        
        return this.getType().equals(ScheduleConstants.ScheduleType.TRIGGER);
    }

    @Override
    public Long getId() {
        return this.id;
    }

    /**
     * Uses the id as the name, so an unsaved entity with a null id yields the string "null".
     */
    @Override
    public String getName() {
        return String.valueOf(this.id);
    }

    public DateTime getNextRun() {
        return nextRun;
    }

    public JobScheduleProperties setNextRun(DateTime nextRun) {
        this.nextRun = nextRun;
        return this;
    }

    public DateTime getNextTriggeredRun() {
        return nextTriggeredRun;
    }

    public JobScheduleProperties setNextTriggeredRun(DateTime nextTriggeredRun) {
        this.nextTriggeredRun = nextTriggeredRun;
        return this;
    }

    public DateTime getPreviousNextRun() {
        return previousNextRun;
    }

    public JobScheduleProperties setPreviousNextRun(DateTime previousNextRun) {
        this.previousNextRun = previousNextRun;
        return this;
    }

    /**
     * Unlike the other setters it returns void, so it cannot be chained.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public JobScheduleProperties setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
        return this;
    }

    public ScheduleConstants.ScheduleType getType() {
        return this.type;
    }

    public JobScheduleProperties setType(ScheduleConstants.ScheduleType type) {
        this.type = type;
        return this;
    }

    public JobScheduleConstants.ScheduleRetentionType getScheduleRetentionType() {
        return this.scheduleRetentionType;
    }

    public JobScheduleProperties setScheduleRetentionType(JobScheduleConstants.ScheduleRetentionType scheduleRetentionType) {
        this.scheduleRetentionType = scheduleRetentionType;
        return this;
    }

    public Time getStartTime() {
        return startTime;
    }

    public JobScheduleProperties setStartTime(Time startTime) {
        this.startTime = startTime;
        return this;
    }

    public Time getEndTime() {
        return endTime;
    }

    public JobScheduleProperties setEndTime(Time endTime) {
        this.endTime = endTime;
        return this;
    }

    public ScheduleConstants.EveryType getEveryType() {
        return everyType;
    }

    public JobScheduleProperties setEveryType(ScheduleConstants.EveryType everyType) {
        this.everyType = everyType;
        return this;
    }

    public JobScheduleProperties setTimezone(String timezone) {
        this.timezone = timezone;
        return this;
    }

    public Integer getOn() {
        return on;
    }

    public JobScheduleProperties setOn(Integer on) {
        this.on = on;
        return this;
    }

    public Integer getEvery() {
        return every;
    }

    public JobScheduleProperties setEvery(Integer every) {
        this.every = every;
        return this;
    }

    public ScheduleConstants.MonthlyEveryType getMonthlyEveryType() {
        return monthlyEveryType;
    }

    public JobScheduleProperties setMonthlyEveryType(ScheduleConstants.MonthlyEveryType monthlyEveryType) {
        this.monthlyEveryType = monthlyEveryType;
        return this;
    }

    public Integer getDayOfWeek() {
        return dayOfWeek;
    }

    public JobScheduleProperties setDayOfWeek(Integer dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
        return this;
    }

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public JobScheduleProperties setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
        return this;
    }

    public Integer getMonth() {
        return month;
    }

    public JobScheduleProperties setMonth(Integer month) {
        this.month = month;
        return this;
    }

    public String getTimezone() {
        return timezone;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public JobScheduleProperties setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getTriggerItem() {
        return triggerItem;
    }

    public JobScheduleProperties setTriggerItem(String triggerItem) {
        this.triggerItem = triggerItem;
        return this;
    }

    public Long getTriggerItemSchedule() {
        return triggerItemSchedule;
    }

    public JobScheduleProperties setTriggerItemSchedule(Long triggerItemSchedule) {
        this.triggerItemSchedule = triggerItemSchedule;
        return this;
    }

    public ScheduleConstants.TriggerRunType getTriggerRunType() {
        return triggerRunType;
    }

    public JobScheduleProperties setTriggerRunType(ScheduleConstants.TriggerRunType triggerRunType) {
        this.triggerRunType = triggerRunType;
        return this;
    }

    /**
     * A null or empty column gives null, not an empty array. Each piece must be an exact constant
     * name, or valueOf throws IllegalArgumentException. A stored value holding two names separated
     * by a semicolon yields a two-element array in stored order.
     */
    public ScheduleConstants.TriggerEvent[] getTriggerEvents() {
        if (triggerEvents == null || triggerEvents.isEmpty()) {
            return null;
        }
        String[] events = triggerEvents.split(SEPARATOR);
        ScheduleConstants.TriggerEvent[] result = new ScheduleConstants.TriggerEvent[events.length];
        for (int i = 0; i < events.length; i++) {
            result[i] = ScheduleConstants.TriggerEvent.valueOf(events[i]);
        }
        return result;
    }

    /**
     * Null and zero-length arrays both store null, so an empty array reads back as null.
     */
    public JobScheduleProperties setTriggerEvents(ScheduleConstants.TriggerEvent[] newEvents) {
        if (newEvents == null || newEvents.length == 0) {
            triggerEvents = null;
            return this;
        }

        // StringUtils.join writes each element's toString, and the getter parses those strings
        // with valueOf. The two stay symmetric only while that toString returns the constant name.
        triggerEvents = StringUtils.join(newEvents, SEPARATOR);
        return this;
    }

    public Integer getPosition() {
        return position;
    }

    public JobScheduleProperties setPosition(Integer position) {
        this.position = position;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public JobExecution.RUN_TYPE getNextTriggeredRunType() {
        return nextTriggeredRunType;
    }

    public JobScheduleProperties setNextTriggeredRunType(JobExecution.RUN_TYPE nextTriggeredRunType) {
        this.nextTriggeredRunType = nextTriggeredRunType;
        return this;
    }

    public DateTime getEffectiveDate() {
        return effectiveDate;
    }

    public JobScheduleProperties setEffectiveDate(DateTime effectiveDate) {
        this.effectiveDate = effectiveDate;
        return this;
    }

    public Integer getCustomKeepSavepointCount() {
        return customKeepSavepointCount;
    }

    public JobScheduleProperties setCustomKeepSavepointCount(Integer customKeepSavepointCount) {
        this.customKeepSavepointCount = customKeepSavepointCount;
        return this;
    }

    public JobScheduleConstants.CustomKeepSavepointType getCustomKeepSavepointType() {
        return customKeepSavepointType;
    }

    public JobScheduleProperties setCustomKeepSavepointType(JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType) {
        this.customKeepSavepointType = customKeepSavepointType;
        return this;
    }

    public Integer getKeepImmutableSavepointCount() {
        return keepImmutableSavepointCount;
    }

    public JobScheduleProperties setKeepImmutableSavepointCount(Integer keepImmutableSavepointCount) {
        this.keepImmutableSavepointCount = keepImmutableSavepointCount;
        return this;
    }

    public Boolean getCopyOneLatestOnly() {
        return copyOneLatestOnly;
    }

    public JobScheduleProperties setCopyOneLatestOnly(Boolean copyOneLatestOnly) {
        this.copyOneLatestOnly = copyOneLatestOnly;
        return this;
    }

    public DateTime getLastUpdated() {
        return lastUpdated;
    }

    public JobScheduleProperties setLastUpdated(DateTime lastUpdated) {
        this.lastUpdated = lastUpdated;
        return this;
    }

    /**
     * True only when both count and type are set and the count is positive. For example, count 0
     * with a type set gives false, and so does count 3 with no type.
     */
    public boolean hasCustomRetentionSettingInfo() {
        return customKeepSavepointCount != null
                && customKeepSavepointType != null
                && customKeepSavepointCount.intValue() > 0;
    }

    /**
     * Omits job, so printing does not load the lazy association. It also leaves out lastUpdated,
     * nextTriggeredRun, nextTriggeredRunType and copyOneLatestOnly.
     */
    @Override
    public String toString() {
        return "JobScheduleProperties{" +
                "id=" + id +
                ", scheduleName=" + scheduleName +
                ", enabled=" + enabled +
                ", type=" + type +
                ", monthlyEveryType=" + monthlyEveryType +
                ", dayOfWeek=" + dayOfWeek +
                ", dayOfMonth=" + dayOfMonth +
                ", month=" + month +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", everyType=" + everyType +
                ", timezone='" + timezone + '\'' +
                ", on=" + on +
                ", every=" + every +
                ", triggerItem='" + triggerItem + '\'' +
                ", triggerItemSchedule='" + triggerItemSchedule + '\'' +
                ", triggerRunType=" + triggerRunType +
                ", triggerEvents='" + triggerEvents + '\'' +
                ", nextRun=" + nextRun +
                ", previousNextRun=" + previousNextRun +
                ", position=" + position +
                ", effectiveDate=" + effectiveDate +
                ", scheduleRetentionType=" + scheduleRetentionType +
                ", customKeepSavepointCount=" + customKeepSavepointCount +
                ", CustomKeepSavepointType=" + customKeepSavepointType +
                ", keepImmutableSavepointCount=" + keepImmutableSavepointCount +
                '}';
    }
}
