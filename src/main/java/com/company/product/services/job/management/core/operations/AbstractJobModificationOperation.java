/*
 * Shared helpers that let job-editing operations copy incoming DTO values onto stored job models.
 * Retention policy values go into JobOptions. Schedule lists are reconciled by id through
 * populateSchedules, which calls applySchedule for each kept or added schedule. applySchedule uses
 * isSameSchedule to decide whether a schedule's next run must be recomputed. Other helpers check
 * whether savepoint retention settings differ from what the job last ran with, or dispatch removal
 * of site recovery details to a hypervisor-specific integration. jobService and
 * integrationLocatorService come from the inherited base class.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;

import java.sql.Time;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

public abstract class AbstractJobModificationOperation extends AbstractJobManagementOperation {

    /**
     * A null dto is replaced by one that sets only RULESET mode. The global ruleset fields are
     * overwritten on every call. The "Current" copies are written only when isNew is true, so
     * editing an existing job leaves its current counts unchanged.
     */
    protected void applyRetentionPolicy(boolean isNew, JobOptions jobOptions, RetentionPolicyDto dto) {
        if (dto == null) {
            dto = new RetentionPolicyDto().setRetentionMode(ApiConstants.SAVEPOINT_RETENTION_MODE.RULESET);
        }
        // RULESET is passed as the fallback for when the DTO's mode converts to no value.
        JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode =  ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.SAVEPOINT_RETENTION_MODE.class, dto.getRetentionMode()),
                JobOptions.SAVEPOINT_RETENTION_MODE.RULESET);
        jobOptions
                .setSavepointRetentionMode(savepointRetentionMode)
                .setCopyOneLatestOnly(dto.getCopyOneLatestOnly())
                .setMaxSavepointCount(dto.getMaxCount())
                .setKeepDayCount(dto.getKeepDayCount())
                .setKeepWeekCount(dto.getKeepWeekCount())
                .setKeepMonthCount(dto.getKeepMonthCount())
                .setKeepYearCount(dto.getKeepYearCount())
                .setKeepImmutableCount(dto.getKeepImmutableCount()); // set global ruleset

        if (isNew) { // set current ruleset
            jobOptions
                    .setMaxSavepointCountCurrent(dto.getMaxCount())
                    .setKeepDayCountCurrent(dto.getKeepDayCount())
                    .setKeepWeekCountCurrent(dto.getKeepWeekCount())
                    .setKeepMonthCountCurrent(dto.getKeepMonthCount())
                    .setKeepYearCountCurrent(dto.getKeepYearCount())
                    .setKeepImmutableCountCurrent(dto.getKeepImmutableCount());
        }
    }

    /**
     * Resets a schedule to a disabled every-30-minutes pattern starting at 00:00:00 in the JVM's
     * default time zone. It clears every run, trigger and effective-date field and puts the
     * schedule at position 1.
     */
    protected void applyDefaultSchedule(JobScheduleProperties schedule) {
        schedule
                .setEnabled(false)
                .setType(null)
                .setScheduleRetentionType(JobScheduleConstants.ScheduleRetentionType.WEEKLY)
                .setScheduleName(null)
                .setEvery(30)
                .setEveryType(ScheduleConstants.EveryType.MINUTE)
                .setStartTime(new Time(0, 0, 0))
                .setEndTime(null)
                .setTimezone(TimeZone.getDefault().getID())
                .setOn(31)
                .setMonthlyEveryType(ScheduleConstants.MonthlyEveryType.LAST)
                .setDayOfMonth(1)
                .setDayOfWeek(5)
                .setMonth(0)
                .setNextRun(null)
                .setTriggerItem(null)
                .setTriggerItemSchedule(null)
                .setTriggerRunType(null)
                .setTriggerEvents(null)
                .setNextTriggeredRun(null)
                .setNextTriggeredRunType(null)
                .setPosition(1)
                .setEffectiveDate(null);
    }

    /**
     * Edits existingSchedules in place. A stored schedule is matched to a DTO by id: a match is
     * updated, and a stored schedule with no matching DTO is removed. Example: stored ids [1, 2]
     * and DTO ids [2, null] give [2 updated, new schedule].
     */
    protected void populateSchedules(List<JobScheduleProperties> existingSchedules, ScheduleDto[] newSchedules, boolean isCloneJob) {
        // update kept schedules, remove deleted ones
        Iterator<JobScheduleProperties> iterator = existingSchedules.iterator();
        while (iterator.hasNext()) {
            JobScheduleProperties existingJobSchedule = iterator.next();
            // Only the first DTO with a given id is applied. The stored schedule's id must be
            // non-null because equals is called on it. DTOs with a null id never match here.
            List<ScheduleDto> existingSchedulesDto = Arrays.stream(newSchedules).filter(c -> existingJobSchedule.getId().equals(c.getId())).collect(Collectors.toList());
            if (existingSchedulesDto.size() > 0) {
                applySchedule(false, existingJobSchedule, existingSchedulesDto.get(0));
            } else {
                // Removal goes through the iterator so the list can shrink while it is being
                // walked.
                iterator.remove();
            }
        }

        List<ScheduleDto> newSchList = Arrays.asList(newSchedules);
        // For an ordinary edit, only id-less DTOs become new schedules. When isCloneJob is true,
        // every DTO is added as a new schedule, including ones whose id matched and were updated
        // in the loop above.
        if (!isCloneJob) {
            newSchList = Arrays.stream(newSchedules).filter(c -> c.getId() == null).collect(Collectors.toList());
        }

        for (ScheduleDto dto : newSchList) {
            JobScheduleProperties newJobSchedule = new JobScheduleProperties();
            applySchedule(true, newJobSchedule, dto);
            existingSchedules.add(newJobSchedule);
        }
    }

    private void applySchedule(boolean isNew, JobScheduleProperties scheduleProperties, ScheduleDto scheduleDto) {
        // A disabled schedule, or one of type NONE, counts as on-demand and is always treated as
        // changed. Its next run is therefore cleared on every apply.
        boolean onDemand = !scheduleDto.getEnabled() || ApiConstants.ScheduleType.NONE.equals(scheduleDto.getType());
        // The comparison must run before the setters below overwrite scheduleProperties.
        // Afterwards the stored state would already equal the DTO.
        boolean hasScheduleChanged = onDemand || !isSameSchedule(scheduleProperties, scheduleDto);
        DateTime effectiveDate = scheduleDto.getEffectiveDate() != null ? scheduleDto.getEffectiveDate().toDateTime() : null;
        // Every field is overwritten from the DTO, and a null copyOneLatestOnly is stored as
        // false.
        scheduleProperties
                .setEnabled(scheduleDto.getEnabled())
                .setScheduleName(scheduleDto.getName())
                .setType(DtoHelperService.convertTo(ScheduleConstants.ScheduleType.class, scheduleDto.getType()))
                .setScheduleRetentionType(DtoHelperService.convertTo(JobScheduleConstants.ScheduleRetentionType.class, scheduleDto.getScheduleRetentionType()))
                .setEvery(scheduleDto.getEvery())
                .setEveryType(DtoHelperService.convertTo(ScheduleConstants.EveryType.class, scheduleDto.getEveryType()))
                .setStartTime(scheduleDto.getStartTime())
                .setEndTime(scheduleDto.getEndTime())
                .setTimezone(scheduleDto.getTimezone())
                .setOn(scheduleDto.getOn())
                .setMonthlyEveryType(DtoHelperService.convertTo(ScheduleConstants.MonthlyEveryType.class, scheduleDto.getMonthlyEveryType()))
                .setDayOfMonth(scheduleDto.getDayOfMonth())
                .setDayOfWeek(scheduleDto.getDayOfWeek())
                .setMonth(scheduleDto.getMonth())
                .setTriggerItem(scheduleDto.getTriggerItem())
                .setTriggerItemSchedule(scheduleDto.getTriggerItemSchedule())
                .setTriggerRunType(DtoHelperService.convertTo(ScheduleConstants.TriggerRunType.class, scheduleDto.getTriggerRunType()))
                .setTriggerEvents(DtoHelperService.convertTo(ScheduleConstants.TriggerEvent.class, scheduleDto.getTriggerEvents()))
                .setPosition(scheduleDto.getPosition())
                .setEffectiveDate(effectiveDate)
                .setCustomKeepSavepointCount(scheduleDto.getCustomKeepSavepointCount())
                .setCustomKeepSavepointType(DtoHelperService.convertTo(JobScheduleConstants.CustomKeepSavepointType.class, scheduleDto.getCustomKeepSavepointType()))
                .setKeepImmutableSavepointCount(
                    scheduleDto.getKeepImmutableSavepointCount()
                )
                .setCopyOneLatestOnly(scheduleDto.getCopyOneLatestOnly() != null ? scheduleDto.getCopyOneLatestOnly() : false);

        //reset values that not relevant for some scenarios
        if (!scheduleProperties.getEnabled() || (scheduleDto.getType() != null  && scheduleDto.getType() != ApiConstants.ScheduleType.TRIGGER) ||
            (scheduleDto.getScheduleRetentionType() != null && scheduleDto.getScheduleRetentionType() != ApiConstants.ScheduleRetentionType.RUN_AFTER_JOB)) {
            // The trigger item is cleared when the schedule is disabled, when a non-TRIGGER type
            // is given, or when a retention type other than RUN_AFTER_JOB is given. It survives
            // only on an enabled schedule whose type and retention type are each null or the
            // trigger value.
            scheduleProperties.setTriggerItem(null);
            scheduleProperties.setTriggerItemSchedule(null);
        }

        // Retention-related fields and the name are kept only while the converted type is null.
        // Any typed schedule loses them.
        if (scheduleProperties.getType() != null) { // remove all scheduled retention options
            scheduleProperties.setScheduleRetentionType(null).setCustomKeepSavepointType(null).setCustomKeepSavepointCount(null).setScheduleName(null);
        }

        // Only new or changed schedules get their next run cleared and lastUpdated stamped. An
        // unchanged schedule keeps its previously computed next run.
        if (isNew || hasScheduleChanged) {
            scheduleProperties.setNextRun(null);
            scheduleProperties.setLastUpdated(DatetimeUtils.getCurrentDatetime());
        }
    }

    /**
     * Rebuilds a DTO from the stored schedule and relies on ScheduleDto.equals, so the result
     * depends on which fields that equals compares.
     */
    private boolean isSameSchedule(JobScheduleProperties schedule, ScheduleDto scheduleDto) {
        ScheduleDto otherScheduleDto = DtoHelperService.createFromJobSchedule(schedule, true);

        return otherScheduleDto.equals(scheduleDto);
    }

    /**
     * The integration is chosen by the action's hypervisor type, and keepPhysicalItems is passed
     * through unchanged.
     */
    protected void removeActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(existingAction.getHvType());
        integration.removeSiteRecoveryActionDetails(existingAction, keepPhysicalItems);
    }

    /**
     * Returns true when the max, day, week, month or year count differs, compared null-safely, or
     * when the mode differs. keepImmutableCount and copyOneLatestOnly are not compared, so
     * changing only those gives false.
     */
    protected boolean hasEditRetentionPolicy(JobOptions jobOptions, RetentionPolicyDto retentionPolicy) {
        // The stored mode is converted to the API enum before comparison. equals is then called on
        // the converted value, so it must not be null.
        ApiConstants.SAVEPOINT_RETENTION_MODE savepointRetentionMode =  DtoHelperService.convertTo(ApiConstants.SAVEPOINT_RETENTION_MODE.class, jobOptions.getSavepointRetentionMode());
        return !Objects.equals(jobOptions.getMaxSavepointCount(), retentionPolicy.getMaxCount()) ||
                !Objects.equals(jobOptions.getKeepDayCount(), retentionPolicy.getKeepDayCount()) ||
                !Objects.equals(jobOptions.getKeepWeekCount(), retentionPolicy.getKeepWeekCount()) ||
                !Objects.equals(jobOptions.getKeepMonthCount(), retentionPolicy.getKeepMonthCount()) ||
                !Objects.equals(jobOptions.getKeepYearCount(), retentionPolicy.getKeepYearCount()) ||
                !savepointRetentionMode.equals(retentionPolicy.getRetentionMode());
    }

    /**
     * Checks run in order: an unsupported job type gives false, and missing last-run retention
     * info gives false. An explicit retentionPolicy is then compared with the job options. Failing
     * that, a job with schedule retention has its schedules compared, and any other case gives
     * false. Any throwable is wrapped in JobServiceException.
     */
    protected boolean hasChangedSavepointRetentionSettingSinceLastRun(Job job, ScheduleDto[] scheduleDtos, RetentionPolicyDto retentionPolicy) throws JobServiceException {
        try {
            if (!jobService.isSupportScheduleRetention(job.getType())) {
                return false;
            }

            if (!jobService.hasLastRunSavepointRetentionSettingInfo(job)) {
                return false;
            }

            if (retentionPolicy != null) {
                return hasEditRetentionPolicy(job.getJobOptions(), retentionPolicy);
            } else if (job.getScheduleRetention()) {
                List<JobScheduleProperties> jobSchedules = job.getJobSchedules();
                // A differing schedule count counts as a change without further checks. For
                // example, 2 stored schedules and 3 DTOs return true.
                if (scheduleDtos.length != jobSchedules.size()) {
                    return true;
                }

                for (ScheduleDto dto : scheduleDtos) {
                    // A DTO with a null or unknown id finds no stored schedule, so adding a
                    // schedule counts as a change.
                    JobScheduleProperties existJobSchedule = jobSchedules.stream()
                            .filter(sch -> sch.getId().equals(dto.getId()))
                            .findAny().orElse(null);

                    if (existJobSchedule == null) {
                        return true;
                    }

                    // A stored null custom count or custom type never counts as a change, even if
                    // the DTO now sets one.
                    boolean isChangeCustomKeepSavepointCount = existJobSchedule.getCustomKeepSavepointCount() != null
                            && !existJobSchedule.getCustomKeepSavepointCount().equals(dto.getCustomKeepSavepointCount());

                    boolean isChangeCustomKeepSavepointType = existJobSchedule.getCustomKeepSavepointType() != null
                            && !existJobSchedule.getCustomKeepSavepointType().equals(DtoHelperService.convertTo(JobScheduleConstants.CustomKeepSavepointType.class, dto.getCustomKeepSavepointType()));

                    // The retention type is compared unconditionally, so the stored schedule must
                    // have a non-null retention type here.
                    boolean isChangeScheduleRetentionType = !existJobSchedule.getScheduleRetentionType().equals(DtoHelperService.convertTo(JobScheduleConstants.ScheduleRetentionType.class, dto.getScheduleRetentionType()));

                    if (isChangeCustomKeepSavepointCount || isChangeCustomKeepSavepointType || isChangeScheduleRetentionType) {
                        return true;
                    }
                }
            }

            return false;
        } catch (Throwable t) {
            throw new  JobServiceException(t);
        }
    }
}
