/*
 * Static helpers that job management code uses to turn job model values into counts, permission
 * answers, localized labels and event activities. Most methods are switches over enum values: each
 * handled value maps to a message key resolved through Lang or to a target constant, and an
 * unhandled value throws FeatureNotSupportedException instead of returning a blank result. The
 * only outside state read here is the Spring Security context of the calling thread, which
 * hasPermissionOn consults. No method keeps state between calls, so they can be called in any
 * order.
 */
package com.company.product.services.job.management;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class JobUtils {

    /**
     * Counts the job's objects whose runtime status is RUNNING_VM and ignores every other status.
     * For example, objects with statuses RUNNING_VM, RUNNING_VM and any other status give 2, and
     * an empty object list gives 0. Each object must carry runtime info with a non-null status,
     * because switching on a null enum throws NullPointerException.
     */
    public static int countFlashBootRunningVm(Job job) {
        int runningCount = 0;
        for (JobObject jobObject : job.getObjects()) {
            JobObjectRuntimeInfo.STATUS status = jobObject.getJobObjectRuntimeInfo().getStatus();
            switch (status) {
                case RUNNING_VM:
                    runningCount++;
                    break;
                default:
                    break;
            }
        }
        return runningCount;
    }

    /**
     * Works as an OR over the list: it returns true as soon as the current token grants any one of
     * the given permissions. An empty list gives false. So does a missing authentication or one
     * that is not a UserAuthenticationToken, because instanceof is false for both.
     */
    public static boolean hasPermissionOn(List<String> permissionChecks) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof UserAuthenticationToken) {
            UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
            for (String role : permissionChecks) {
                if (auth.hasPermission(role)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the message key for the verification type and resolves it through Lang. Only the three
     * listed types have text; any other value throws rather than yielding an empty label.
     */
    public static String getVmVerificationTypeDisplayText(JobOptions.VM_VERIFICATION_TYPE vmVerificationType) {
        String key;
        switch (vmVerificationType) {
            case SCREENSHOT_VERIFICATION:
                key = "service.reporting.vm.verification.screenshot";
                break;
            case BOOT_VERIFICATION:
                key = "service.reporting.vm.verification.boot";
                break;
            case NONE:
                key = "service.reporting.vm.verification.none";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + vmVerificationType);
        }
        return Lang.get(key);
    }

    /**
     * Maps a job type to the event activity used for reporting. Most cases are one-to-one.
     * targetStorageType matters only for RECOVERY_VMS_FROM_TAPE, and both tape recovery types can
     * end in RECOVER_BACKUP_FROM_TAPE_TO_REPO. A job type without a case throws, so adding a
     * Job.TYPE constant needs a case here before such jobs can be reported.
     */
    public static EventConstants.ACTIVITY toEventActivity(Job.TYPE jobType, Job.TARGET_STORAGE_TYPE targetStorageType) {
        EventConstants.ACTIVITY activity;
        switch (jobType) {
            case REPLICATION:
                activity = EventConstants.ACTIVITY.REPLICATION;
                break;
            case REAL_TIME_REPLICATION:
                activity = EventConstants.ACTIVITY.REAL_TIME_REPLICATION;
                break;
            case BACKUP:
                activity = EventConstants.ACTIVITY.BACKUP;
                break;
            case RECOVERY_VMS:
                activity = EventConstants.ACTIVITY.RECOVER_VM;
                break;
            case BACKUP_COPY:
                activity = EventConstants.ACTIVITY.BACKUP_COPY;
                break;
            case FLASH_BOOT:
                activity = EventConstants.ACTIVITY.FLASH_BOOT;
                break;
            case REPLICA_FAILOVER:
                activity = EventConstants.ACTIVITY.FAILOVER;
                break;
            case REAL_TIME_REPLICA_FAILOVER:
                activity = EventConstants.ACTIVITY.REAL_TIME_REPLICA_FAILOVER;
                break;
            case SITE_RECOVERY:
                activity = EventConstants.ACTIVITY.SITE_RECOVERY;
                break;
            case REPLICA_FAILBACK:
                activity = EventConstants.ACTIVITY.FAILBACK;
                break;
            case RECOVERY_VMS_FROM_TAPE:
                // Only DISK selects the repository activity. Any other storage type, and a null
                // one, since == does not dereference it, selects the VM activity.
                if (Job.TARGET_STORAGE_TYPE.DISK == targetStorageType) {
                    activity = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
                } else {
                    activity = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
                }
                break;
            case RECOVERY_BACKUPS_FROM_TAPE:
                activity = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
                break;
            case RECOVERY_ORACLE_DATABASE:
                activity = EventConstants.ACTIVITY.RECOVER_BACKUP;
                break;
            case FILE_LEVEL:
                activity = EventConstants.ACTIVITY.FILE_LEVEL;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported job type: " + jobType);
        }
        return activity;
    }

    /**
     * Builds the label for what triggered a run. A null schedule means a manual run. A blank name
     * (null, empty or whitespace only, per StringUtils.isBlank) falls back to a text built from
     * the schedule's position. Otherwise the stored name is returned unchanged.
     */
    public static String renderJobScheduleName(JobScheduleProperties jobSchedule) {
        if (jobSchedule != null) {
            if (StringUtils.isBlank(jobSchedule.getScheduleName())) {
                return Lang.get("services.job.execution.schedule.position.text", jobSchedule.getPosition());
            }
            return jobSchedule.getScheduleName();
        }
        return Lang.get("services.job.execution.manual.text");
    }

    /**
     * Speed is unsupported for SITE_RECOVERY jobs, and for REPLICATION jobs only when the
     * hypervisor is AWS. For example, REPLICATION with AWS gives false, REPLICATION with any other
     * hypervisor gives true, and BACKUP with AWS gives true. Calling equals on the constants lets
     * null arguments pass without throwing; a null job type counts as supported.
     */
    public static boolean isJobSpeedSupported(ApiConstants.JOB_TYPE jobType, ApiConstants.HvType hvType) {
        return !ApiConstants.JOB_TYPE.SITE_RECOVERY.equals(jobType) && (!ApiConstants.JOB_TYPE.REPLICATION.equals(jobType) || !ApiConstants.HvType.AWS.equals(hvType));
    }

    /**
     * Each retention type returns its own label. Note that RUN_AFTER_JOB uses the AFTER_JOB key
     * rather than a key matching its name. A value with no case falls out of the switch to the
     * exception below.
     */
    public static String renderJobScheduleRetentionTypeText(JobScheduleConstants.ScheduleRetentionType type) {
        switch (type) {
            case WEEKLY:
                return Lang.get("service.rendering.WEEKLY");
            case MONTHLY:
                return Lang.get("service.rendering.MONTHLY");
            case YEARLY:
                return Lang.get("service.rendering.YEARLY");
            case PERIODIC:
                return Lang.get("service.rendering.PERIODIC");
            case RUN_AFTER_JOB:
                return Lang.get("service.rendering.AFTER_JOB");
        }
        throw new FeatureNotSupportedException("Unknown schedule retention type: " + type);
    }

    /**
     * Builds the retention sentence. With no custom keep type but a last-savepoint count, the
     * shorter text1 form is used with that count. Otherwise the custom type picks a unit word,
     * singular only when the count is exactly 1. For example, 1 with WEEKS uses the WEEK key, and
     * 3 with WEEKS uses WEEKS.
     */
    public static String renderJobScheduleRetentionText(Integer customKeepSavepointCount, JobScheduleConstants.CustomKeepSavepointType customKeepType,
                                                        Integer lastSavepointKeep) {
        if (customKeepType == null && lastSavepointKeep != null) {
            return Lang.get("service.rendering.schedule.retention.text1", lastSavepointKeep);
        }

        // A null customKeepType here, when lastSavepointKeep is also null, makes the switch throw
        // NullPointerException. Comparing customKeepSavepointCount to 1 unboxes it, so a null
        // count throws too.
        switch (customKeepType) {
            case DAYS:
                return Lang.get(
                        "service.rendering.schedule.retention.text",
                        customKeepSavepointCount,
                        Lang.get(customKeepSavepointCount == 1 ? "service.rendering.DAY" : "service.rendering.DAYS")
                );
            case WEEKS:
                return Lang.get(
                        "service.rendering.schedule.retention.text",
                        customKeepSavepointCount,
                        Lang.get(customKeepSavepointCount == 1 ? "service.rendering.WEEK" : "service.rendering.WEEKS")
                );
            case MONTHS:
                return Lang.get(
                        "service.rendering.schedule.retention.text",
                        customKeepSavepointCount,
                        Lang.get(customKeepSavepointCount == 1 ? "service.rendering.MONTH" : "service.rendering.MONTHS")
                );
            case YEARS:
                return Lang.get(
                        "service.rendering.schedule.retention.text",
                        customKeepSavepointCount,
                        Lang.get(customKeepSavepointCount == 1 ? "service.rendering.YEAR" : "service.rendering.YEARS")
                );
        }
        throw new FeatureNotSupportedException("Unknown custom keep savepoint type: " + customKeepType);
    }

    public static boolean isFailedWithFullBackup(JobExecutionStep jes) {
        return isFailedWithFullBackup(jes.getState(), jes.getFullBackup());
    }

    /**
     * True only when the step ended FAILED or STOPPED and the flag is true. A null fullBackup
     * counts as false, and the null check runs before unboxing, so it cannot throw.
     */
    public static boolean isFailedWithFullBackup(JobExecutionStep.STATE state, Boolean fullBackup) {
        return (state == JobExecutionStep.STATE.FAILED || state == JobExecutionStep.STATE.STOPPED) && fullBackup != null && fullBackup;
    }
}
