/*
 * Persists one scheduled or recent operation of a tenant as a row of the TenantActivities table,
 * flattening the schedule, job schedule and finished execution details into plain columns on the
 * same entity. Almost every field gets chained Lombok accessors, so setters return the entity and
 * calls can be strung together. A few properties are hand-written instead: the trigger events live
 * in one column as a SEPARATOR-joined string and are converted to and from an enum array, and four
 * nullable schedule flags read back as false when unset. isTriggerSchedule and isPeriodicSchedule
 * classify the schedule by looking at the job schedule retention type first and falling back to
 * the schedule type only when no retention type is set.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.model;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.msptenantdata.core.model.TenantDataCollectModel;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.util.ScheduleUtils;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Class which represents all upcoming operations for Tenant.
 * Upcoming operations can be any from TYPE enum class.
 */
@Entity
@Table(name = "TenantActivities")
@Access(value = AccessType.FIELD)
public class TenantAgenda implements TenantDataCollectModel {

    /**
     * These constants spell the entity's property names as used in queries; TENANT_UUID_FIELD and
     * TENANT_ID_FIELD are dotted paths through the tenant association, so renaming a field or the
     * Tenant properties means changing the matching constant too.
     */
    public static final String TENANT_FIELD = "tenant";

    public static final String TENANT_UUID_FIELD = "tenant.uuid";

    public static final String TENANT_ID_FIELD = "tenant.id";

    public static final String VID_FIELD = "vid";

    public static final String TYPE_FIELD = "type";

    public static final String RUNNING_FIELD = "running";

    /**
     * The value must match the Java field name idItemExecution, not the column name
     * IdItemExecution, since it is a property name.
     */
    public static final String ID_EXECUTION_FIELD = "idItemExecution";

    public static final String SCHEDULE_UUID_FIELD = "schUuid";

    public static final String JOB_SCHEDULE_ID_FIELD = "jobSchId";

    public static final String SCHEDULE_REPO_TYPE_FIELD = "schRepoMaintenanceType";

    /**
     * Used both to join and to split the trigger events, so no TriggerEvent name may contain a
     * semicolon or the stored string would parse into the wrong events.
     */
    private static final String SEPARATOR = ";";

    /**
     * Fields
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    @Setter
    @Accessors(chain = true)
    private Long id;

    @Basic
    @Column(name = "Vid", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String vid;

    @Basic
    @Column(name = "Type", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private TYPE type;

    @Basic
    @Column(name = "Name", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String name;

    @Column(name = "CreatedTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    @Accessors(chain = true)
    private DateTime createdTime;

    @Basic
    @Column(name = "Running", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Boolean running;

    /**
     * Loaded lazily, so reading tenant properties outside an open session can raise Hibernate's
     * lazy initialization error; toString checks for this before touching it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TenantId", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Tenant tenant;

    @Column(name = "AutoCreatedTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    @Accessors(chain = true)
    private DateTime autoCreatedTime;

    @Basic
    @Column(name = "AutoTimezoneStr", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String autoTimezoneStr;

    @Basic
    @Column(name = "SchUuid", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String schUuid;

    /**
     * Only a setter is generated here and for the next three flags; the hand-written getters below
     * turn a null column into false.
     */
    @Basic
    @Column(name = "SchSilent", nullable = true)
    @Setter
    @Accessors(chain = true)
    private Boolean schSilent;

    @Basic
    @Column(name = "SchCalculateFromNow", nullable = true)
    @Setter
    @Accessors(chain = true)
    private Boolean schCalculateFromNow;

    @Basic
    @Column(name = "SchRunNow", nullable = true)
    @Setter
    @Accessors(chain = true)
    private Boolean schRunNow;

    @Basic
    @Column(name = "SchRunOnce", nullable = true)
    @Setter
    @Accessors(chain = true)
    private Boolean schRunOnce;

    /**
     * Stored like TYPE, by ordinal under the JPA default, so reordering
     * SCHEDULE_REPO_MAINTENANCE_TYPE would change what existing rows mean.
     */
    @Basic
    @Column(name = "SchRepoMaintenanceType", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private SCHEDULE_REPO_MAINTENANCE_TYPE schRepoMaintenanceType;

    @Basic
    @Column(name = "SchName", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String schName;

    @Column(name = "SchReferenceTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    @Accessors(chain = true)
    private DateTime schReferenceTime;

    @Column(name = "SchEffectiveDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    @Accessors(chain = true)
    private DateTime schEffectiveDate;

    @Basic
    @Column(name = "SchType", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private ScheduleConstants.ScheduleType schType;

    @Basic
    @Column(name = "SchStartTime", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Time schStartTime;

    @Basic
    @Column(name = "SchEndTime", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Time schEndTime;

    @Basic
    @Column(name = "SchEveryType", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private ScheduleConstants.EveryType schEveryType;

    @Basic
    @Column(name = "SchTimezone", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String schTimezone;

    @Basic
    @Column(name = "SchEvery", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Integer schEvery;

    @Basic
    @Column(name = "SchTriggerItem", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String schTriggerItem;

    @Basic
    @Column(name = "SchTriggerItemSchedule", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Long schTriggerItemSchedule;

    @Column(name = "SchTriggerRunType", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private ScheduleConstants.TriggerRunType schTriggerRunType;

    /**
     * Has no generated accessors: the column holds TriggerEvent names joined by SEPARATOR, and the
     * entity exposes it only as an array through getSchTriggerEvents and setSchTriggerEvents.
     */
    @Basic
    @Column(name = "SchTriggerEvents", nullable = true)
    private String schTriggerEvents;

    @Basic
    @Column(name = "SchMonthlyEveryType", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private ScheduleConstants.MonthlyEveryType schMonthlyEveryType;

    @Basic
    @Column(name = "SchDayOfWeek", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Integer schDayOfWeek;

    @Basic
    @Column(name = "SchDayOfMonth", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Integer schDayOfMonth;

    @Basic
    @Column(name = "SchMonth", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Integer schMonth;

    @Basic
    @Column(name = "JobId", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Long jobId;

    @Basic
    @Column(name = "JobType", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Job.TYPE jobType;

    @Basic
    @Column(name = "JobSchId", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Long jobSchId;

    @Basic
    @Column(name = "JobSchEnabled", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Boolean jobSchEnabled;

    @Basic
    @Column(name = "JobSchRetentionType", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private JobScheduleConstants.ScheduleRetentionType jobSchRetentionType;

    /**
     * The field is named on while its column is JobSchOnDays, so Lombok generates getOn and setOn
     * for it.
     */
    @Basic
    @Column(name = "JobSchOnDays", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Integer on;

    @Column(name = "JobSchNextTriggeredRun", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    @Accessors(chain = true)
    private DateTime jobSchNextTriggeredRun;

    @Basic
    @Column(name = "JobSchNextTriggeredRunType", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private JobExecution.RUN_TYPE jobSchNextTriggeredRunType;

    @Column(name = "JobSchNextRun")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    @Accessors(chain = true)
    private DateTime jobSchNextRun;

    @Column(name = "JobSchPreviousNextRun")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    @Accessors(chain = true)
    private DateTime jobSchPreviousNextRun;

    @Basic
    @Column(name = "JobSchPosition", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Integer jobSchPosition;

    @Basic
    @Column(name = "JobSchCustomKeepSavepointCount", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Integer jobSchCustomKeepSavepointCount;

    @Basic
    @Column(name = "JobSchCustomKeepSavepointType", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private JobScheduleConstants.CustomKeepSavepointType jobSchCustomKeepSavepointType;

    @Basic
    @Column(name = "JobSchKeepImmutableSavepointCount", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Integer jobSchKeepImmutableSavepointCount;

    @Basic
    @Column(name = "JobSchEstimatedMillis", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Long jobSchEstimatedMillis;

    @Basic
    @Column(name = "JobSchJobEnabledForProcessing", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Boolean jobSchJobEnabledForProcessing;

    @Basic
    @Column(name = "IdItemExecution", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Long idItemExecution;

    @Basic
    @Column(name = "FinishedExecutionType", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Integer finishedExecutionType;

    @Basic
    @Column(name = "FinishedExecutionTargetVid", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String finishedExecutionTargetVid;

    @Basic
    @Column(name = "FinishedExecutionTargetSubVid", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String finishedExecutionTargetSubVid;

    @Basic
    @Column(name = "FinishedExecutionTitle", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String finishedExecutionTitle;

    @Basic
    @Column(name = "FinishedExecutionState", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Integer finishedExecutionState;

    @Column(name = "FinishedExecutionStarted")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    @Accessors(chain = true)
    private DateTime finishedExecutionStarted;

    @Column(name = "FinishedExecutionEnd")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    @Accessors(chain = true)
    private DateTime finishedExecutionEnd;

    @Column(name = "LastUpdated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    @Accessors(chain = true)
    private DateTime lastUpdated;

    /**
     * Type of upcoming operation
     */
    public enum TYPE {
        /**
         * Persisted by ordinal through the type field, so new constants belong at the end and
         * existing ones must not be reordered or removed.
         */
        JOB,
        AUTO_UPDATE,
        REPO_MAINTENANCE,
        SELF_BACKUP
    }

    public enum SCHEDULE_REPO_MAINTENANCE_TYPE {
        SELF_HEAL,
        SPACE_RECLAIM,
        VERIFICATION
    }

    /**
     * Returns null, not an empty array, when nothing is stored, so callers must check for null
     * before iterating.
     */
    public ScheduleConstants.TriggerEvent[] getSchTriggerEvents() {
        if (schTriggerEvents == null || schTriggerEvents.isEmpty()) {
            return null;
        }

        // String.split drops trailing empty pieces, so a stored value such as "X;Y;" yields two
        // events; an empty piece in the middle would reach valueOf and fail.
        final String[] events = schTriggerEvents.split(SEPARATOR);
        final ScheduleConstants.TriggerEvent[] result = new ScheduleConstants.TriggerEvent[events.length];
        // Each piece must be an exact TriggerEvent constant name; valueOf throws
        // IllegalArgumentException for anything else, so one bad stored name makes the whole
        // getter throw.
        for (int i = 0; i < events.length; ++i)
            result[i] = ScheduleConstants.TriggerEvent.valueOf(events[i]);

        return result;
    }

    /**
     * Writes the format that getSchTriggerEvents parses, with each element's string form joined by
     * SEPARATOR, and returns this so it chains like the generated setters.
     */
    public TenantAgenda setSchTriggerEvents(ScheduleConstants.TriggerEvent[] newEvents) {
        // An empty array is stored as null rather than an empty string, so the getter gives null
        // back for both null and empty input.
        if (newEvents == null || newEvents.length == 0) {
            this.schTriggerEvents = null;
        } else this.schTriggerEvents = StringUtils.join(newEvents, SEPARATOR);

        return this;
    }

    /**
     * Whether the schedule runs after another job (or is of TRIGGER type when no retention type is set).
     */
    public boolean isTriggerSchedule() {
        // The retention type takes precedence over the schedule type. If both are null, this
        // returns false.
        if (getJobSchRetentionType() != null) {
            // A non-null retention type decides alone: any value other than RUN_AFTER_JOB gives
            // false even when schType is TRIGGER.
            return getJobSchRetentionType().equals(JobScheduleConstants.ScheduleRetentionType.RUN_AFTER_JOB);
        }
        // Reached only when the retention type is null; with schType TRIGGER this gives true, and
        // with a null schType it gives false.
        return ScheduleConstants.ScheduleType.TRIGGER.equals(getSchType());
    }


    /**
     * Whether the schedule is periodic, judged by the retention type if set, otherwise by the schedule type.
     */
    public boolean isPeriodicSchedule() {
        // Like isTriggerSchedule, this puts the constant first, so a null schType returns false
        // instead of throwing.
        if (getJobSchRetentionType() != null) {
            // Reads the field directly after checking it through the getter; both give the same
            // value. For example, retention PERIODIC with schType TRIGGER gives true, while
            // retention RUN_AFTER_JOB with schType PERIODICALLY gives false.
            return JobScheduleConstants.ScheduleRetentionType.PERIODIC.equals(jobSchRetentionType);
        }
        // Used only when no retention type is set, so a row that has only the generic schedule
        // columns filled is classified by schType alone.
        return ScheduleConstants.ScheduleType.PERIODICALLY.equals(schType);
    }

    /**
     * The result comes entirely from ScheduleUtils.resolveTimezone, which receives the job
     * schedule enabled flag, the schedule type and the stored timezone string; nothing here
     * changes the timezone.
     */
    public String jobSchResolveTimezone() {
        return ScheduleUtils.resolveTimezone(jobSchEnabled, getSchType(), schTimezone);
    }

    /**
     * Never returns null, so callers can unbox the result into a primitive boolean even when the
     * column was never set.
     */
    public Boolean getSchSilent() {
        if (schSilent != null) {
            return schSilent;
        }
        return false;
    }

    /**
     * Same null-to-false rule as getSchSilent; a stored false and a missing value cannot be told
     * apart through this getter.
     */
    public Boolean getSchCalculateFromNow() {
        if (schCalculateFromNow != null) {
            return schCalculateFromNow;
        }

        return false;
    }

    /**
     * Returns false for a null column, so a row without this value behaves as if the flag were
     * off.
     */
    public Boolean getSchRunNow() {
        if (schRunNow != null) {
            return schRunNow;
        }

        return false;
    }

    /**
     * Same null-to-false rule as the other three flag getters; only a stored true makes this
     * return true.
     */
    public Boolean getSchRunOnce() {
        if (schRunOnce != null) {
            return schRunOnce;
        }

        return false;
    }

    /**
     * Prints only the id, name, created time and tenant UUID, not the many schedule and execution
     * columns, so log lines stay short.
     */
    @Override
    public String toString() {
        // The tenant is lazily fetched. A missing or uninitialized tenant prints as null, so no
        // Hibernate session is needed.
        return "TenantAgenda{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", createdTime=" + createdTime +
            ", tenantUuid=" + (tenant != null && Hibernate.isInitialized(tenant) ? tenant.getUuid() : null) +
            '}';
    }
}
