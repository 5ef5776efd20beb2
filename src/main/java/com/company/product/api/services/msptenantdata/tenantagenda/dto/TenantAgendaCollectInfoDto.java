/*
 * Carries one collected agenda entry. Fields fall into prefixed groups, auto, sch, jobSch and
 * finishedExecution, plus shared ones such as vid, type, name and lastUpdated. All are boxed or
 * references, so any of them can be null.
 */
package com.company.product.api.services.msptenantdata.tenantagenda.dto;

import com.company.product.api.constants.ApiConstants;

import java.sql.Time;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An agenda entry as a tenant collects it for its MSP: a job schedule, a repository maintenance,
 * self backup or auto update, or a finished execution.
 */
@Data
@Accessors(chain = true)
public class TenantAgendaCollectInfoDto {

    /**
     * TenantAgendaDeletableDto declares an enum with the same constants, so the two must stay
     * matched by name.
     */
    public enum TYPE {
        JOB,
        AUTO_UPDATE,
        REPO_MAINTENANCE,
        SELF_BACKUP
    }

    /**
     * Also mirrored by name in TenantAgendaDeletableDto.
     */
    public enum SCHEDULE_REPO_MAINTENANCE_TYPE {
        SELF_HEAL,
        SPACE_RECLAIM,
        VERIFICATION
    }

    /**
     * Used only by jobSchNextTriggeredRunType in this class.
     */
    public enum JOB_RUN_TYPE {
        ALL,
        NOT_PROCESSED_ON_LAST_RUN,
        SPECIFIC
    }

    private String vid;

    private TYPE type;

    private String name;

    private DateTime createdTime;

    private Boolean running;

    private DateTime autoCreatedTime;

    private String autoTimezoneStr;

    private String schUuid;

    private Boolean schSilent;

    private Boolean schCalculateFromNow;

    private Boolean schRunNow;

    private Boolean schRunOnce;

    private SCHEDULE_REPO_MAINTENANCE_TYPE schRepoMaintenanceType;

    private String schName;

    private DateTime schReferenceTime;

    private DateTime schEffectiveDate;

    private ApiConstants.ScheduleType schType;

    /**
     * java.sql.Time holds only a time of day, so schStartTime and schEndTime carry no date.
     */
    private Time schStartTime;

    private Time schEndTime;

    private ApiConstants.EveryType schEveryType;

    private String schTimezone;

    private Integer schEvery;

    private String schTriggerItem;

    private Long schTriggerItemSchedule;

    private ApiConstants.TriggerRunType schTriggerRunType;

    /**
     * An array, so one schedule can carry several trigger events.
     */
    private ApiConstants.TriggerEvent[] schTriggerEvents;

    private ApiConstants.MonthlyEveryType schMonthlyEveryType;

    private Integer schDayOfWeek;

    private Integer schDayOfMonth;

    private Integer schMonth;

    private Long jobId;

    private ApiConstants.JOB_TYPE jobType;

    private Long jobSchId;

    private Boolean jobSchEnabled;

    private ApiConstants.ScheduleRetentionType jobSchRetentionType;

    private Integer on;

    private DateTime jobSchNextTriggeredRun;

    private JOB_RUN_TYPE jobSchNextTriggeredRunType;

    private DateTime jobSchNextRun;

    private DateTime jobSchPreviousNextRun;

    private Integer jobSchPosition;

    private Integer jobSchCustomKeepSavepointCount;

    private ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE jobSchCustomKeepSavepointType;

    private Integer jobSchKeepImmutableSavepointCount;

    private Long jobSchEstimatedMillis;

    private Boolean jobSchJobEnabledForProcessing;

    /**
     * Also carried by TenantAgendaDeletableDto, next to vid and jobSchId.
     */
    private Long idItemExecution;

    /**
     * Ordinal of the type of the finished execution.
     */
    private Integer finishedExecutionType;

    private String finishedExecutionTargetVid;

    private String finishedExecutionTargetSubVid;

    private String finishedExecutionTitle;

    /**
     * Ordinal of the state of the finished execution.
     */
    private Integer finishedExecutionState;

    private DateTime finishedExecutionStarted;

    private DateTime finishedExecutionEnd;

    private DateTime lastUpdated;
}
