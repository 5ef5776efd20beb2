/*
 * A Lombok data holder with chained setters for one schedule's timing, trigger and retention
 * fields. Times of day use java.sql.Time, while instants use Joda DateTime. Most fields are boxed
 * and may be null, but timezoneOffsetMs is a primitive int that reads 0 until set.
 * ReportingSettingsDto, ApplySelfBackupSettingsRequest and checkScheduleConflictsWithJobs all take
 * this type.
 */
package com.company.product.api.services.schedule.dto;

import com.company.product.api.constants.ApiConstants;

import java.sql.Time;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A schedule: when it runs, what triggers it and, for job schedules, what it keeps.
 */
@Data
@Accessors(chain = true)
public class ScheduleDto {

    private Long id;

    private Boolean enabled;

    private String uuid;

    private String name;

    private ApiConstants.ScheduleType type;

    private ApiConstants.ScheduleRetentionType scheduleRetentionType;

    private Integer on;

    private String timezone;

    /**
     * Raw offset of the time zone to UTC, in milliseconds.
     */
    private int timezoneOffsetMs;

    private Time startTime;

    private Time endTime;

    private ApiConstants.EveryType everyType;

    private Integer every;

    private ApiConstants.MonthlyEveryType monthlyEveryType;

    private Integer dayOfMonth;

    private Integer dayOfWeek;

    private Integer month;

    private DateTime nextRun;

    /**
     * Time to the next run, as a text.
     */
    private Long nextRunRelative;

    private DateTime referenceTime;

    private DateTime effectiveDate;

    private ApiConstants.TriggerRunType triggerRunType;

    /**
     * An array field, so the Lombok-generated equals, hashCode and toString compare and print it
     * by its contents.
     */
    private ApiConstants.TriggerEvent[] triggerEvents;

    /**
     * Vid of the item whose run triggers this schedule.
     */
    private String triggerItem;

    private Long triggerItemSchedule;

    private String triggerItemName;

    private String triggerItemTypeName;

    private Integer customKeepSavepointCount;

    private ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE customKeepSavepointType;

    private Integer keepImmutableSavepointCount;

    private Integer position;

    private Boolean copyOneLatestOnly;
}
