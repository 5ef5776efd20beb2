/*
 * Answers yes-or-no authorization questions about jobs: whether the caller may view, run, create,
 * edit, manage, clone or report on a job, and whether an activity's job or a whole list of jobs
 * qualifies. Most checks load the Job by id through the GenericResolver and take its TYPE. They
 * pair that type with an operation in the static JOB_TYPE_STEP_MAPS table to get a permission
 * string, then ask the UserAuthenticationToken whether it holds it. Saving a new job additionally
 * consults the LicensingService. Most methods return false for an Authentication that is not a
 * UserAuthenticationToken; the activity checks and the static helpers read the current user from
 * AuthenticationInfoService instead.
 */
package com.company.product.services.job.management.facade.security;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.job.management.call.CollectReplicationStateRequest;
import com.company.product.api.services.job.management.dto.CheckReplicationStateResponse;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.PostMessageRequestDto;
import com.company.product.api.services.job.management.dto.RunRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobRetentionPolicyDto;
import com.company.product.api.services.job.management.dto.SaveJobSchedulesDto;
import com.company.product.api.services.job.management.dto.StopRequestDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.authentication.core.AuthenticationConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.utils.ValidationUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;

/**
 * The instance fields are only the three injected collaborators, and each check keeps its working
 * values in locals.
 */
@Service("JobSecurityCheckService")
public class JobSecurityCheckService {
    /**
     * Consulted only by canSave, and only for jobs without a valid id, to check license properties
     * for creating a job.
     */
    @Autowired
    private LicensingService licensingService;
    /**
     * Resolver for every persistent lookup here: Job by id, ActivityJobRun by activity id,
     * JobExecution by id, and inventory items by vid in canCollectValidDates.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Used only by canClone, to turn a stored Job into a JobDto that canSave can re-check as a new
     * job.
     */
    @Autowired
    private JobDtoConversionService jobDtoConversionService;
    /**
     * Job kinds that have no entry in JOB_TYPE_STEP_MAPS; canCreateJob(String) recognises them by
     * name and maps each to a fixed run permission.
     */
    private enum JOB_TYPE_RECOVERY_OBJECTS {
        EXPORT_BACKUP, MS_SQL, MS_AD, EXCHANGE, RTS, VIRTUAL_MOUNT, OFFICE365, NAS, FILE_LEVEL_RECOVERY;

        /**
         * Linear scan comparing each constant's name to the string exactly, so a case mismatch, an
         * unknown name or null gives null instead of the exception valueOf would throw.
         */
        static JOB_TYPE_RECOVERY_OBJECTS getType(String jobType) {
            return Arrays.stream(JOB_TYPE_RECOVERY_OBJECTS.values())
                    .filter(x -> x.toString().equals(jobType))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Operations a permission can be granted for, used as keys of JOB_TYPE_STEP_MAPS; the EDIT_*
     * values are the separate editor steps that canEditJob combines with OR.
     */
    private enum JOB_SUB_PERMISSION {
        VIEW, MANAGE, RUN, CREATE, EDIT_SOURCE, EDIT_TARGET, EDIT_NETWORKS, EDIT_RE_IP, EDIT_SCHEDULE, EDIT_RETENTION, EDIT_OPTIONS
    }

    /**
     * Built once at class load with double-brace initialisation, giving anonymous HashMap
     * subclasses. The outer key is the operation and the inner key the job type. A missing inner
     * entry means the operation has no permission for that type, and hasEditJobStep then denies
     * it. The shown code only reads this table.
     */
    private static final Map<JOB_SUB_PERMISSION, HashMap<Job.TYPE, String>> JOB_TYPE_STEP_MAPS =
            new HashMap<JOB_SUB_PERMISSION, HashMap<Job.TYPE, String>>() {{
                put(JOB_SUB_PERMISSION.VIEW, new HashMap<Job.TYPE, String>() {{
                    put(Job.TYPE.BACKUP, "PERMISSION_VIEW_BACKUP_JOB");
                    put(Job.TYPE.BACKUP_COPY, "PERMISSION_VIEW_BACKUP_COPY_JOB");
                    put(Job.TYPE.REPLICATION, "PERMISSION_VIEW_REPLICATION_JOB");
                    put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_VIEW_REAL_TIME_REPLICATION_JOB");
                    put(Job.TYPE.RECOVERY_VMS, "PERMISSION_VIEW_FULL_RECOVERY_JOB");
                    put(Job.TYPE.FLASH_BOOT, "PERMISSION_VIEW_FLASH_BOOT_JOB");
                    put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_VIEW_FAILOVER_TO_REPLICA_JOB");
                    // Real-time failover shares the plain failover permission, so one grant covers
                    // both types; the same sharing holds for the two tape recovery types.
                    put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_VIEW_FAILOVER_TO_REPLICA_JOB");
                    put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_VIEW_REPLICA_FAILBACK_JOB");
                    put(Job.TYPE.SITE_RECOVERY, "PERMISSION_VIEW_SITE_RECOVERY_JOB");
                    put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "PERMISSION_VIEW_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
                    put(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, "PERMISSION_VIEW_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
                    put(Job.TYPE.RECOVERY_ORACLE_DATABASE, "PERMISSION_VIEW_ORACLE_DATABASE_RECOVERY_JOB");
                    // File-level jobs reuse the backup job permissions in every operation, so
                    // granting a backup permission also grants the matching file-level one.
                    put(Job.TYPE.FILE_LEVEL, "PERMISSION_VIEW_BACKUP_JOB");
                }});
                put(JOB_SUB_PERMISSION.MANAGE, new HashMap<Job.TYPE, String>() {{
                    put(Job.TYPE.BACKUP, "PERMISSION_MANAGE_BACKUP_JOB");
                    put(Job.TYPE.BACKUP_COPY, "PERMISSION_MANAGE_BACKUP_COPY_JOB");
                    put(Job.TYPE.REPLICATION, "PERMISSION_MANAGE_REPLICATION_JOB");
                    put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_MANAGE_REAL_TIME_REPLICATION_JOB");
                    put(Job.TYPE.RECOVERY_VMS, "PERMISSION_MANAGE_FULL_RECOVERY_JOB");
                    put(Job.TYPE.FLASH_BOOT, "PERMISSION_MANAGE_FLASH_BOOT_JOB");
                    put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_MANAGE_FAILOVER_TO_REPLICA_JOB");
                    put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_MANAGE_FAILOVER_TO_REPLICA_JOB");
                    put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_MANAGE_REPLICA_FAILBACK_JOB");
                    put(Job.TYPE.SITE_RECOVERY, "PERMISSION_MANAGE_SITE_RECOVERY_JOB");
                    put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "PERMISSION_MANAGE_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
                    put(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, "PERMISSION_MANAGE_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
                    put(Job.TYPE.RECOVERY_ORACLE_DATABASE, "PERMISSION_MANAGE_ORACLE_DATABASE_RECOVERY_JOB");
                    put(Job.TYPE.FILE_LEVEL, "PERMISSION_MANAGE_BACKUP_JOB");
                }});
                put(JOB_SUB_PERMISSION.RUN, new HashMap<Job.TYPE, String>() {{
                    put(Job.TYPE.BACKUP, "PERMISSION_START_STOP_BACKUP_JOB");
                    put(Job.TYPE.BACKUP_COPY, "PERMISSION_START_STOP_BACKUP_COPY_JOB");
                    put(Job.TYPE.REPLICATION, "PERMISSION_START_STOP_REPLICATION_JOB");
                    put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_START_STOP_REAL_TIME_REPLICATION_JOB");
                    put(Job.TYPE.RECOVERY_VMS, "PERMISSION_START_STOP_FULL_RECOVERY_JOB");
                    put(Job.TYPE.FLASH_BOOT, "PERMISSION_START_STOP_FLASH_BOOT_JOB");
                    put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_START_STOP_FAILOVER_TO_REPLICA_JOB");
                    put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_START_STOP_FAILOVER_TO_REPLICA_JOB");
                    put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_START_STOP_REPLICA_FAILBACK_JOB");
                    put(Job.TYPE.SITE_RECOVERY, "PERMISSION_START_STOP_SITE_RECOVERY_JOB");
                    put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "PERMISSION_START_STOP_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
                    put(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, "PERMISSION_START_STOP_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
                    put(Job.TYPE.RECOVERY_ORACLE_DATABASE, "PERMISSION_START_STOP_ORACLE_DATABASE_RECOVERY_JOB");
                    put(Job.TYPE.FILE_LEVEL, "PERMISSION_START_STOP_BACKUP_JOB");
                }});
                put(JOB_SUB_PERMISSION.CREATE, new HashMap<Job.TYPE, String>() {{
                    put(Job.TYPE.BACKUP, "PERMISSION_CREATE_BACKUP_JOB");
                    put(Job.TYPE.BACKUP_COPY, "PERMISSION_CREATE_BACKUP_COPY_JOB");
                    put(Job.TYPE.REPLICATION, "PERMISSION_CREATE_REPLICATION_JOB");
                    put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_CREATE_REAL_TIME_REPLICATION_JOB");
                    put(Job.TYPE.RECOVERY_VMS, "PERMISSION_CREATE_FULL_RECOVERY_JOB");
                    put(Job.TYPE.FLASH_BOOT, "PERMISSION_CREATE_FLASH_BOOT_JOB");
                    put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_CREATE_FAILOVER_TO_REPLICA_JOB");
                    put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_CREATE_FAILOVER_TO_REPLICA_JOB");
                    put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_CREATE_REPLICA_FAILBACK_JOB");
                    put(Job.TYPE.SITE_RECOVERY, "PERMISSION_CREATE_SITE_RECOVERY_JOB");
                    put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "PERMISSION_CREATE_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
                    put(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, "PERMISSION_CREATE_FROM_TAPE_TO_BACKUP_RECOVERY_JOB");
                    put(Job.TYPE.RECOVERY_ORACLE_DATABASE, "PERMISSION_CREATE_ORACLE_DATABASE_RECOVERY_JOB");
                    put(Job.TYPE.FILE_LEVEL, "PERMISSION_CREATE_BACKUP_JOB");
                }});
                put(JOB_SUB_PERMISSION.EDIT_SOURCE, new HashMap<Job.TYPE, String>() {{
                    put(Job.TYPE.BACKUP, "PERMISSION_EDIT_BACKUP_JOB_SOURCE");
                    put(Job.TYPE.BACKUP_COPY, "PERMISSION_EDIT_BACKUP_COPY_JOB_SOURCE");
                    put(Job.TYPE.REPLICATION, "PERMISSION_EDIT_REPLICATION_JOB_SOURCE");
                    put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_SOURCE");
                    put(Job.TYPE.RECOVERY_VMS, "PERMISSION_EDIT_FULL_RECOVERY_JOB_SOURCE");
                    put(Job.TYPE.FLASH_BOOT, "PERMISSION_EDIT_FLASH_BOOT_JOB_SOURCE");
                    put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_SOURCE");
                    put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_SOURCE");
                    put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_SOURCE");
                    // Site recovery uses its ACTIONS permission for the source step; the
                    // EDIT_TARGET map has no site recovery entry, so its target step is always
                    // denied.
                    put(Job.TYPE.SITE_RECOVERY, "PERMISSION_EDIT_SITE_RECOVERY_JOB_ACTIONS");
                    put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_SOURCE");
                    put(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_SOURCE");
                    put(Job.TYPE.RECOVERY_ORACLE_DATABASE, "PERMISSION_EDIT_ORACLE_DATABASE_RECOVERY_JOB_SOURCE");
                    put(Job.TYPE.FILE_LEVEL, "PERMISSION_EDIT_BACKUP_JOB_SOURCE");
                }});
                put(JOB_SUB_PERMISSION.EDIT_TARGET, new HashMap<Job.TYPE, String>() {{
                    put(Job.TYPE.BACKUP, "PERMISSION_EDIT_BACKUP_JOB_TARGET");
                    put(Job.TYPE.BACKUP_COPY, "PERMISSION_EDIT_BACKUP_COPY_JOB_TARGET");
                    put(Job.TYPE.REPLICATION, "PERMISSION_EDIT_REPLICATION_JOB_TARGET");
                    put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_TARGET");
                    put(Job.TYPE.RECOVERY_VMS, "PERMISSION_EDIT_FULL_RECOVERY_JOB_TARGET");
                    put(Job.TYPE.FLASH_BOOT, "PERMISSION_EDIT_FLASH_BOOT_JOB_TARGET");
                    put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_TARGET");
                    put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_TARGET");
                    put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_TARGET");
                    put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_TARGET");
                    put(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_TARGET");
                    put(Job.TYPE.FILE_LEVEL, "PERMISSION_EDIT_BACKUP_JOB_TARGET");
                }});
                // Only replication, failover, failback and site recovery types appear under
                // networks and re-IP; for a BACKUP job these lookups return null and the check is
                // false.
                put(JOB_SUB_PERMISSION.EDIT_NETWORKS, new HashMap<Job.TYPE, String>() {{
                    put(Job.TYPE.REPLICATION, "PERMISSION_EDIT_REPLICATION_JOB_NETWORK");
                    put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_NETWORK");
                    put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_NETWORK");
                    put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_NETWORK");
                    put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_NETWORK");
                    put(Job.TYPE.SITE_RECOVERY, "PERMISSION_EDIT_SITE_RECOVERY_JOB_NETWORK");
                }});
                put(JOB_SUB_PERMISSION.EDIT_RE_IP, new HashMap<Job.TYPE, String>() {{
                    put(Job.TYPE.REPLICATION, "PERMISSION_EDIT_REPLICATION_JOB_RE_IP");
                    put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_RE_IP");
                    put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP");
                    put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP");
                    put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_RE_IP");
                    put(Job.TYPE.SITE_RECOVERY, "PERMISSION_EDIT_SITE_RECOVERY_JOB_RE_IP");
                }});
                put(JOB_SUB_PERMISSION.EDIT_SCHEDULE, new HashMap<Job.TYPE, String>() {{
                    put(Job.TYPE.BACKUP, "PERMISSION_EDIT_BACKUP_JOB_SCHEDULE");
                    put(Job.TYPE.BACKUP_COPY, "PERMISSION_EDIT_BACKUP_COPY_JOB_SCHEDULE");
                    put(Job.TYPE.REPLICATION, "PERMISSION_EDIT_REPLICATION_JOB_SCHEDULE");
                    put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_SCHEDULE");
                    put(Job.TYPE.FLASH_BOOT, "PERMISSION_EDIT_FLASH_BOOT_JOB_SCHEDULE");
                    put(Job.TYPE.SITE_RECOVERY, "PERMISSION_EDIT_SITE_RECOVERY_JOB_SCHEDULE");
                    put(Job.TYPE.FILE_LEVEL, "PERMISSION_EDIT_BACKUP_JOB_SCHEDULE");
                }});
                // Retention can be edited only for the backup, backup copy, replication and
                // real-time replication types, plus file-level through its backup alias.
                put(JOB_SUB_PERMISSION.EDIT_RETENTION, new HashMap<Job.TYPE, String>() {{
                    put(Job.TYPE.BACKUP, "PERMISSION_EDIT_BACKUP_JOB_RETENTION");
                    put(Job.TYPE.BACKUP_COPY, "PERMISSION_EDIT_BACKUP_COPY_JOB_RETENTION");
                    put(Job.TYPE.REPLICATION, "PERMISSION_EDIT_REPLICATION_JOB_RETENTION");
                    put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_RETENTION");
                    put(Job.TYPE.FILE_LEVEL, "PERMISSION_EDIT_BACKUP_JOB_RETENTION");
                }});
                put(JOB_SUB_PERMISSION.EDIT_OPTIONS, new HashMap<Job.TYPE, String>() {{
                    put(Job.TYPE.BACKUP, "PERMISSION_EDIT_BACKUP_JOB_OPTIONS");
                    put(Job.TYPE.BACKUP_COPY, "PERMISSION_EDIT_BACKUP_COPY_JOB_OPTIONS");
                    put(Job.TYPE.REPLICATION, "PERMISSION_EDIT_REPLICATION_JOB_OPTIONS");
                    put(Job.TYPE.REAL_TIME_REPLICATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_OPTIONS");
                    put(Job.TYPE.RECOVERY_VMS, "PERMISSION_EDIT_FULL_RECOVERY_JOB_OPTIONS");
                    put(Job.TYPE.FLASH_BOOT, "PERMISSION_EDIT_FLASH_BOOT_JOB_OPTIONS");
                    put(Job.TYPE.REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_OPTIONS");
                    put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_OPTIONS");
                    put(Job.TYPE.REPLICA_FAILBACK, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_OPTIONS");
                    put(Job.TYPE.SITE_RECOVERY, "PERMISSION_EDIT_SITE_RECOVERY_JOB_OPTIONS");
                    put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_OPTIONS");
                    put(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_OPTIONS");
                    put(Job.TYPE.RECOVERY_ORACLE_DATABASE, "PERMISSION_EDIT_ORACLE_DATABASE_RECOVERY_JOB_OPTIONS");
                    put(Job.TYPE.FILE_LEVEL, "PERMISSION_EDIT_BACKUP_JOB_OPTIONS");
                }});
            }};

    /**
     * Resolves the job behind an activity run and checks VIEW for its type; an invalid activity id
     * or no current user gives false.
     */
    public <T extends Long> boolean canViewActivityJob(Authentication authentication, T activityId) {
        Job job = extractJobFromActivity(authentication, activityId);
        // The permission is checked against the user returned by AuthenticationInfoService, not
        // the passed Authentication, which is only handed to extractJobFromActivity.
        return job != null
                && hasView(AuthenticationInfoService.getUserAuthentication(), job.getType());
    }

    public <T extends Long> boolean canRunActivityJob(Authentication authentication, T activityId) {
        Job job = extractJobFromActivity(authentication, activityId);
        return job != null
                && hasRunJobPermission(AuthenticationInfoService.getUserAuthentication(), job.getType());
    }

    /**
     * Stops at the first activity that fails canRunActivityJob; an empty or zero-length argument
     * list passes, because the loop never runs and true is returned.
     */
    public <T extends Long> boolean canRunListActivityJob(Authentication authentication, T... activityIds) {
        for (T activityId : activityIds) {
            if (!this.canRunActivityJob(authentication, activityId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Needs both the job-group report permission and VIEW for the job's own type.
     */
    public <T extends Long> boolean canReportJob(Authentication authentication, T id) {
        Job job = getJob(authentication, id);
        // These casts are reached only after getJob returned a job, and getJob returns null for
        // any non-user token, so the cast cannot see another Authentication type.
        return job != null
                && ((UserAuthenticationToken) authentication).hasPermission("PERMISSION_CREATE_JOB_GROUP_REPORT")
                && hasView((UserAuthenticationToken) authentication, job.getType());
    }

    /**
     * Allows collecting valid dates when the user has the report permission and, if the vid names
     * a Job, may also view that job's type.
     */
    public <T extends Long> boolean canCollectValidDates(Authentication authentication, String vid) {
        if (authentication instanceof UserAuthenticationToken) {
            if (!((UserAuthenticationToken) authentication).hasPermission("PERMISSION_CREATE_JOB_GROUP_REPORT")) {
                return false;
            }
            // An empty or null vid means no specific item, so the report permission alone is
            // enough.
            if (StringUtils.isEmpty(vid)) {
                return true;
            }

            // Any inventory item that is not a Job passes without a further type check; only Job
            // targets need VIEW for their type.
            Identifiable target = (Identifiable) InventoryUtils.get(gr, vid);
            return !(target instanceof Job)
                    || hasView((UserAuthenticationToken) authentication, ((Job) target).getType());
        }
        return false;
    }

    /**
     * A job that exists but whose type has no VIEW entry gives false, as does a non-user token or
     * an invalid id.
     */
    public <T extends Long> boolean canViewJob(Authentication authentication, T jobId) {
        Job job = getJob(authentication, jobId);
        return job != null && hasView((UserAuthenticationToken) authentication, job.getType());
    }

    /**
     * True when the user can view at least one job type; it lists the VIEW strings directly, so a
     * new entry in the VIEW map must also be added here.
     */
    public boolean canViewAnyJob(Authentication authentication) {
        if (!(authentication instanceof UserAuthenticationToken)) return false;
        return ((UserAuthenticationToken) authentication).hasAnyPermission(
                "PERMISSION_VIEW_BACKUP_JOB",
                "PERMISSION_VIEW_BACKUP_COPY_JOB",
                "PERMISSION_VIEW_REPLICATION_JOB",
                "PERMISSION_VIEW_REAL_TIME_REPLICATION_JOB",
                "PERMISSION_VIEW_FULL_RECOVERY_JOB",
                "PERMISSION_VIEW_FLASH_BOOT_JOB",
                "PERMISSION_VIEW_FAILOVER_TO_REPLICA_JOB",
                "PERMISSION_VIEW_REPLICA_FAILBACK_JOB",
                "PERMISSION_VIEW_SITE_RECOVERY_JOB",
                "PERMISSION_VIEW_FROM_TAPE_TO_BACKUP_RECOVERY_JOB",
                "PERMISSION_VIEW_ORACLE_DATABASE_RECOVERY_JOB");
    }

    /**
     * True when the user may edit options for at least one job type, independent of any particular
     * job.
     */
    public boolean canEditJobOptions(Authentication authentication) {
        if (!(authentication instanceof UserAuthenticationToken)) return false;
        return ((UserAuthenticationToken) authentication).hasAnyPermission(
                "PERMISSION_EDIT_BACKUP_JOB_OPTIONS",
                "PERMISSION_EDIT_BACKUP_COPY_JOB_OPTIONS",
                "PERMISSION_EDIT_REPLICATION_JOB_OPTIONS",
                "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_OPTIONS",
                "PERMISSION_EDIT_FULL_RECOVERY_JOB_OPTIONS",
                "PERMISSION_EDIT_FLASH_BOOT_JOB_OPTIONS",
                "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_OPTIONS",
                "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_OPTIONS",
                "PERMISSION_EDIT_SITE_RECOVERY_JOB_OPTIONS",
                "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_OPTIONS",
                "PERMISSION_EDIT_ORACLE_DATABASE_RECOVERY_JOB_OPTIONS");
    }

    /**
     * Maps the API job type to Job.TYPE and accepts when any editor step is permitted for it, as
     * canEditJob defines.
     */
    public boolean canEditBasedOnType(Authentication authentication, ApiConstants.JOB_TYPE jobType) {
        UserAuthenticationToken auth = getAuthentication(authentication);
        // A null API type becomes null here, which makes the check below false instead of failing
        // in the conversion.
        Job.TYPE type = getJobType(jobType);
        return auth != null && type != null && canEditJob(auth, type);
    }

    public boolean canEditJobSource(Authentication authentication, ApiConstants.JOB_TYPE jobType) {
        UserAuthenticationToken auth = getAuthentication(authentication);
        Job.TYPE type = getJobType(jobType);
        return auth != null && type != null && hasEditJobSourcesPermission(auth, type);
    }

    public boolean canEditJobTarget(Authentication authentication, ApiConstants.JOB_TYPE jobType) {
        UserAuthenticationToken auth = getAuthentication(authentication);
        Job.TYPE type = getJobType(jobType);
        return auth != null && type != null && hasEditJobTargetsPermission(auth, type);
    }

    /**
     * Needs the edit-target permission for both BACKUP and REPLICATION; holding only one of the
     * two gives false.
     */
    public boolean canRunDataConsistencyCheck(Authentication authentication) {
        UserAuthenticationToken auth = getAuthentication(authentication);
        return auth != null && hasEditJobTargetsPermission(auth, Job.TYPE.BACKUP)
                && hasEditJobTargetsPermission(auth, Job.TYPE.REPLICATION);
    }

    /**
     * Loads the job first and checks edit-target for its type; an unknown id gives false before
     * the authentication is examined.
     */
    public boolean canEnableDataConsistencyCheck(Authentication authentication, Long id) {
        UserAuthenticationToken auth = getAuthentication(authentication);
        Job job = gr.get(Job.class, id);
        if (job == null) {
            return false;
        }
        return auth != null && hasEditJobTargetsPermission(auth, job.getType());
    }

    public boolean canEditJobSchedule(Authentication authentication, ApiConstants.JOB_TYPE jobType) {
        UserAuthenticationToken auth = getAuthentication(authentication);
        Job.TYPE type = getJobType(jobType);
        return auth != null && type != null && hasEditJobSchedulePermission(auth, type);
    }

    /**
     * Decides whether a job DTO may be saved. An invalid id means creation: it needs the CREATE
     * permission plus a per-type license, and possibly a hypervisor license. A valid id means an
     * update: any editor step permission suffices and licensing is skipped. Example: an existing
     * BACKUP job and a user holding only PERMISSION_EDIT_BACKUP_JOB_SCHEDULE gives canEditJob
     * true, and since isNew is false every license clause is true, so the result is true.
     */
    public <T extends SaveJobRequestDto> boolean canSave(Authentication authentication, T requestDto) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        JobDto dto = requestDto.getJob();
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
        // The id alone decides new versus existing; canClone relies on this by clearing the id.
        boolean hasValidId = ValidationUtils.isValidId(dto.getId());
        boolean isNew = !hasValidId;
        boolean hvTypeAllows = true;
        boolean typeAllows = true;

        // Hypervisor licensing is checked only for new jobs that are not backup copies and have a
        // hypervisor type other than NONE; otherwise hvTypeAllows stays true.
        if (isNew && dto.getType() != ApiConstants.JOB_TYPE.BACKUP_COPY && dto.getHvType() != ApiConstants.HvType.NONE) {
            hvTypeAllows = licensingService.canDo(LicensingConstants.PROPERTY_CLASS.JOB_CAN_CREATE_FOR_HYPERVISOR,
                    DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()), false);
        }

        // Permission check before the switch: update needs any edit step, create needs CREATE,
        // both looked up for the converted type.
        Job.TYPE jt = DtoHelperService.convertTo(Job.TYPE.class, dto.getType());
        if (hasValidId) {
            typeAllows = canEditJob(auth, jt);
        } else {
            typeAllows = hasCreateJobPermission(auth, jt);
        }

        // Each case ANDs in a license property that matters only for new jobs (the !isNew
        // short-circuit). Types not listed reach default and are refused, even if the permission
        // check passed.
        switch (dto.getType()) {
            case REPLICATION:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_REPLICATION,
                        false));
                break;
            case REAL_TIME_REPLICATION:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_REAL_TIME_REPLICATION,
                        false));
            case FILE_LEVEL:
            case BACKUP:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_BACKUP,
                        false));
                break;
            case BACKUP_COPY:
                // Backup copy to tape replaces the earlier permission result: creation needs
                // PERMISSION_CREATE_JOB_BACKUP_COPY_TO_TAPE instead of the CREATE map entry, while
                // updates still use canEditJob.
                if (ApiConstants.JOB_TARGET_STORAGE_TYPE.TAPE == dto.getTargetStorageType()) {
                    typeAllows = (hasValidId ? canEditJob(auth, jt) : auth.hasPermission("PERMISSION_CREATE_JOB_BACKUP_COPY_TO_TAPE"))
                            && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_TAPE, false));
                } else {
                    typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_BACKUP_COPY,
                            false));
                }
                break;
            case RECOVERY_VMS:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_RECOVERY, false));
                break;
            case FLASH_BOOT:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_FLASH_VM_BOOT,
                        false));
                break;
            case REPLICA_FAILOVER:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_REPLICA_FAILOVER,
                        false));
                break;
            case REAL_TIME_REPLICA_FAILOVER:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_REAL_TIME_REPLICA_FAILOVER,
                        false));
                break;
            case REPLICA_FAILBACK:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_REPLICA_FAILOVER,
                        false));
                break;
            case SITE_RECOVERY:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_SITE_RECOVERY,
                        false));
                break;
            case RECOVERY_VMS_FROM_TAPE:
                // Tape recovery to a new VM uses a different license property than other tape
                // recovery targets.
                if (ApiConstants.JOB_TARGET_STORAGE_TYPE.NEW_VM == dto.getTargetStorageType()) {
                    typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_TAPE_RECOVERY_VM,
                            false));
                } else {
                    typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_TAPE, false));
                }
                break;
            case RECOVERY_BACKUPS_FROM_TAPE:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_TAPE, false));
                break;
            case RECOVERY_ORACLE_DATABASE:
                typeAllows = typeAllows && (!isNew || licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_RECOVERY, false));
                break;
            // Any job type without its own case is refused, so adding a type to the API also needs
            // a case here.
            default:
                typeAllows = false;
                break;
        }

        // Both the type check and the hypervisor license check must hold.
        return typeAllows && hvTypeAllows;
    }

    /**
     * Null-tolerant conversion from the API job type to the model type.
     */
    private Job.TYPE getJobType(ApiConstants.JOB_TYPE jobType) {
        return jobType != null ? DtoHelperService.convertTo(Job.TYPE.class, jobType) : null;
    }

    /**
     * Editing is granted when the user holds any one of the seven edit-step permissions for the
     * type; for example, retention alone is enough to pass.
     */
    private static boolean canEditJob(UserAuthenticationToken auth, Job.TYPE jt) {
        return hasEditJobSourcesPermission(auth, jt)
                || hasEditJobTargetsPermission(auth, jt)
                || hasEditJobNetworksPermission(auth, jt)
                || hasEditJobSchedulePermission(auth, jt)
                || hasEditJobRetentionPermission(auth, jt)
                || hasEditJobReIpPermission(auth, jt)
                || hasEditJobOptionsPermission(auth, jt);
    }

    /**
     * Allows a bulk destination change when the user may edit targets of either backup or backup
     * copy jobs.
     */
    public static boolean canChangeBulkJobsDestination(UserAuthenticationToken auth) {
        return hasEditJobTargetsPermission(auth, Job.TYPE.BACKUP) || hasEditJobTargetsPermission(auth, Job.TYPE.BACKUP_COPY);
    }

    /**
     * Pulls job ids from whichever supported request object is passed, then requires every job to
     * exist and be runnable by the user. An unknown request class throws
     * FeatureNotSupportedException instead of returning false.
     */
    public <T> boolean canRun(Authentication authentication, T request) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
        boolean typeAllows = false;
        Long[] jobIds;
        // Run, stop and replication-state requests carry arrays of ids, while collect-state and
        // post-message requests carry a single id that is wrapped into a one-element array.
        if (request instanceof RunRequestDto) {
            jobIds = ((RunRequestDto) request).getJobIds();
        } else if (request instanceof StopRequestDto) {
            jobIds = ((StopRequestDto) request).getJobIds();
        } else if (request instanceof CheckReplicationStateResponse) {
            jobIds = ((CheckReplicationStateResponse) request).getJobIds();
        } else if (request instanceof CollectReplicationStateRequest) {
            jobIds = new Long[]{((CollectReplicationStateRequest) request).getJobId()};
        } else if (request instanceof PostMessageRequestDto) {
            jobIds = new Long[]{((PostMessageRequestDto) request).getJobId()};
        } else {
            throw new FeatureNotSupportedException("unsupported request type");
        }
        // Ids are not pre-validated here, unlike the varargs overload; each id goes straight to
        // the resolver and a missing job gives false.
        for (Long id : jobIds) {
            Job job = gr.get(Job.class, id);
            if (job == null) {
                return false;
            }
            if (!hasRunJobPermission(auth, job.getType())) {
                return false;
            }
            typeAllows = true;
        }
        // typeAllows becomes true only inside the loop, so an empty id array yields false.
        return typeAllows;
    }

    /**
     * Same rule as the request overload, but each id must also pass ValidationUtils.isValidId; an
     * empty list gives false. Example: ids (5, 0) with job 5 runnable fails on 0 if that id is
     * invalid.
     */
    public <T extends Long> boolean canRun(Authentication authentication, T... idList) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
        boolean typeAllows = false;
        for (Long id : idList) {
            if (!ValidationUtils.isValidId(id)) {
                return false;
            }
            Job job = gr.get(Job.class, id);
            if (job == null) {
                return false;
            }
            if (!hasRunJobPermission(auth, job.getType())) {
                return false;
            }
            typeAllows = true;
        }
        return typeAllows;
    }

    /**
     * Checks enable or delete rights for a list of jobs using the current user from
     * AuthenticationInfoService; every job must exist and its type must have CREATE granted.
     */
    public <T extends Long> boolean canEnableOrDeleteListJobs(T... idList) {
        UserAuthenticationToken authentication = AuthenticationInfoService.getUserAuthentication();
        if (authentication == null) {
            return false;
        }
        for (Long id : idList) {
            Job job = gr.get(Job.class, id);
            if (job == null || !hasCreateJobPermission(authentication, job.getType())) {
                return false;
            }
        }
        // Unlike canRun, an empty list returns true here, because nothing fails inside the loop.
        return true;
    }

    /**
     * Enabling and deleting a single job are governed by the CREATE permission for its type.
     */
    public <T extends Long> boolean canEnableOrDelete(Authentication authentication, T id) {
        Job job = getJob(authentication, id);
        return job != null && hasCreateJobPermission((UserAuthenticationToken) authentication, job.getType());
    }

    /**
     * The cast is unguarded, so callers must pass a UserAuthenticationToken; a type with no CREATE
     * entry gives false.
     */
    public <T extends Job.TYPE> boolean canEnableOrDelete(Authentication authentication, T jobType) {
        return hasCreateJobPermission((UserAuthenticationToken) authentication, jobType);
    }

    /**
     * Needs the MANAGE permission for the job's type; a non-user token or an invalid id gives
     * false through getJob.
     */
    public <T extends Long> boolean canManage(Authentication authentication, T id) {
        Job job = getJob(authentication, id);
        return job != null && hasManage((UserAuthenticationToken) authentication, job.getType());
    }

    /**
     * Converts the API type and checks MANAGE; as in the type overload of canEnableOrDelete, the
     * Authentication must be a UserAuthenticationToken.
     */
    public <T extends ApiConstants.JOB_TYPE> boolean canManage(Authentication authentication, T jobType) {
        return hasManage((UserAuthenticationToken) authentication, DtoHelperService.convertTo(Job.TYPE.class, jobType));
    }

    /**
     * Renaming is allowed with either edit-options or manage rights for the job's type.
     */
    public <T extends Long> boolean canRename(Authentication authentication, T id) {
        Job job = getJob(authentication, id);
        return job != null && (
                hasEditJobOptionsPermission((UserAuthenticationToken) authentication, job.getType())
                        || hasManage((UserAuthenticationToken) authentication, job.getType())
        );
    }

    /**
     * The DTO is cast to SaveJobRetentionPolicyDto, so only that class can be passed; the job it
     * names must allow retention edits.
     */
    public <T> boolean canSaveJobRetentionPolicy(Authentication authentication, T dto) {
        Long jobId = ((SaveJobRetentionPolicyDto) dto).getJobId();
        Job job = getJob(authentication, jobId);
        return job != null && hasEditJobRetentionPermission((UserAuthenticationToken) authentication, job.getType());
    }

    /**
     * Same pattern as the retention check, using SaveJobSchedulesDto and the schedule-edit
     * permission.
     */
    public <T> boolean canSaveJobSchedules(Authentication authentication, T dto) {
        Long jobId = ((SaveJobSchedulesDto) dto).getJobId();
        Job job = getJob(authentication, jobId);
        return job != null && hasEditJobSchedulePermission((UserAuthenticationToken) authentication, job.getType());
    }

    /**
     * Loading a job into the editor needs at least one edit-step permission for its type.
     */
    public <T extends Long> boolean canGetJobForEditing(Authentication authentication, T id) {
        Job job = getJob(authentication, id);
        return job != null && canEditJob((UserAuthenticationToken) authentication, job.getType());
    }

    /**
     * Shared loader for the id-based checks. It returns null for non-user tokens and invalid ids,
     * which callers treat as a denial and which also guards their later casts.
     */
    private <T extends Long> Job getJob(Authentication authentication, T id) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return null;
        }
        if (!ValidationUtils.isValidId(id)) {
            return null;
        }
        Job job = gr.get(Job.class, id);
        // The found job is checked with ValidationUtils.assertNotNull under the message key
        // common.no.item before being returned.
        ValidationUtils.assertNotNull(job, "common.no.item");
        return job;
    }

    /**
     * Static view check for the current user, usable without an Authentication argument; no
     * current user gives false.
     */
    public static boolean hasViewByType(Job.TYPE jobType) {
        UserAuthenticationToken auth = AuthenticationInfoService.getUserAuthentication();
        return auth != null && hasView(auth, jobType);
    }

    /**
     * VIEW lookup for a type in the shared table.
     */
    public static boolean hasView(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.VIEW);
    }

    private boolean hasManage(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.MANAGE);
    }

    /**
     * PERMISSION_JOB__RUN_ONLY allows running any job type; without it the type's RUN entry
     * decides.
     */
    private boolean hasRunJobPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return auth.hasPermission("PERMISSION_JOB__RUN_ONLY")
                || hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.RUN);
    }

    /**
     * Accepts either a recovery object name or a Job.TYPE name. A string matching neither reaches
     * Job.TYPE.valueOf, which throws IllegalArgumentException, while a null string or no current
     * user gives false first.
     */
    public static boolean canCreateJob(String jobType) {
        UserAuthenticationToken auth = AuthenticationInfoService.getUserAuthentication();
        // Recovery object names are tried first, so a name defined in both enums would use the
        // fixed run permission, not the CREATE map.
        if (JOB_TYPE_RECOVERY_OBJECTS.getType(jobType) != null) {
            return auth != null && jobType != null && hasCreateJobPermission(auth, JOB_TYPE_RECOVERY_OBJECTS.getType(jobType));
        } else {
            return auth != null && jobType != null && hasCreateJobPermission(auth, Job.TYPE.valueOf(jobType));
        }
    }

    /**
     * Resolves the type by exact enum name and accepts any edit step; unknown names throw from
     * valueOf.
     */
    public static boolean canEditJob(String jobType) {
        UserAuthenticationToken auth = AuthenticationInfoService.getUserAuthentication();
        return auth != null && jobType != null && canEditJob(auth, Job.TYPE.valueOf(jobType));
    }

    /**
     * Narrows to a UserAuthenticationToken or returns null, letting callers fold the type check
     * into one null test.
     */
    private static UserAuthenticationToken getAuthentication(Authentication authentication) {
        return authentication instanceof UserAuthenticationToken ? (UserAuthenticationToken) authentication : null;
    }

    /**
     * Follows activity id to ActivityJobRun, then to JobExecution, then to Job. The authentication
     * argument is not read; the current user check decides whether a lookup happens at all.
     */
    private <T extends Long> Job extractJobFromActivity(Authentication authentication, T activityId) {
        UserAuthenticationToken auth = AuthenticationInfoService.getUserAuthentication();
        if (auth == null) {
            return null;
        }
        if (!ValidationUtils.isValidId(activityId)) {
            return null;
        }
        // The run is found through the activity alias by matching activity.id to the given id.
        ActivityJobRun ajr = gr.getSingleByAttribute(ActivityJobRun.class,
                Restriction.withAlias("activity"), "activity.id", activityId);
        JobExecution jobExecution = gr.get(JobExecution.class, ajr.getJobExecutionId());
        return jobExecution.getJob();
    }

    /**
     * Creating a recovery object is governed by a fixed run permission per kind rather than by
     * JOB_TYPE_STEP_MAPS.
     */
    private static boolean hasCreateJobPermission(UserAuthenticationToken auth, JOB_TYPE_RECOVERY_OBJECTS jobType) {
        switch (jobType) {
            case EXPORT_BACKUP:
                return auth.hasPermission("PERMISSION_RUN_BACKUP_EXPORT");
            case MS_SQL:
                return auth.hasPermission("PERMISSION_RUN_OLR_MS_SQL");
            case MS_AD:
                return auth.hasPermission("PERMISSION_RUN_OLR_MS_AD");
            case RTS:
                return auth.hasPermission("PERMISSION_RUN_FLR");
            case VIRTUAL_MOUNT:
                return auth.hasPermission("PERMISSION_RUN_DISK_MOUNT");
            case EXCHANGE:
                return auth.hasPermission("PERMISSION_RUN_OLR_MS_EXCHANGE");
            case OFFICE365:
                return auth.hasPermission("PERMISSION_RUN_OFFICE365_RECOVERY");
            // File-level recovery and NAS share the file-level recovery run permission with RTS.
            case FILE_LEVEL_RECOVERY:
            case NAS:
                return auth.hasPermission("PERMISSION_RUN_FLR");
            default:
                throw new FeatureNotSupportedException("Unsupported job type: " + jobType);
        }
    }

    /**
     * CREATE lookup, also used by the enable and delete checks.
     */
    private static boolean hasCreateJobPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.CREATE);
    }

    private static boolean hasEditJobSourcesPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.EDIT_SOURCE);
    }

    private static boolean hasEditJobTargetsPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.EDIT_TARGET);
    }

    private static boolean hasEditJobNetworksPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.EDIT_NETWORKS);
    }

    private static boolean hasEditJobReIpPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.EDIT_RE_IP);
    }

    private static boolean hasEditJobSchedulePermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.EDIT_SCHEDULE);
    }

    private static boolean hasEditJobRetentionPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.EDIT_RETENTION);
    }

    private static boolean hasEditJobOptionsPermission(UserAuthenticationToken auth, Job.TYPE jobType) {
        return hasEditJobStep(auth, jobType, JOB_SUB_PERMISSION.EDIT_OPTIONS);
    }

    /**
     * Central lookup for every permission derived from the table: it fetches the operation's map,
     * then the type's permission name, and asks the token for it. Any missing level denies instead
     * of throwing.
     */
    private static boolean hasEditJobStep(UserAuthenticationToken auth, Job.TYPE jobType, JOB_SUB_PERMISSION subPermissionType) {
        // An operation with no map at all denies the request; every JOB_SUB_PERMISSION value
        // currently has one.
        if (JOB_TYPE_STEP_MAPS.get(subPermissionType) == null) {
            return false;
        }
        String permissionName = JOB_TYPE_STEP_MAPS.get(subPermissionType).get(jobType);
        // Example: EDIT_NETWORKS with BACKUP finds no inner entry, so permissionName is null,
        // isNotEmpty is false and hasPermission is never called.
        return StringUtils.isNotEmpty(permissionName)
                && auth.hasPermission(permissionName);
    }

    /**
     * Cloning is treated as saving a new copy: the stored job is converted to a DTO and its id is
     * cleared, so canSave applies the creation rules.
     */
    public boolean canClone(Authentication authentication, Long id) {
        Job job = gr.get(Job.class, id);
        // The null id makes ValidationUtils.isValidId fail in canSave, so it applies CREATE and
        // licensing rather than the edit rules.
        JobDto jobDto = jobDtoConversionService.create(job).setId(null);
        return canSave(authentication, new SaveJobRequestDto().setJob(jobDto));
    }

    /**
     * Checks one editor step against AuthenticationConstants.jobEditablePermissionMap, which is
     * separate from JOB_SUB_PERMISSION and JOB_TYPE_STEP_MAPS, and compares raw authority strings
     * instead of calling hasPermission.
     */
    public static boolean canEdit(ApiConstants.JOB_TYPE jobType, ApiConstants.JOB_EDITOR_STEPS step) {
        Authentication auth = AuthenticationInfoService.getCurrentAuth();
        // The outer key is the API job type and the inner key the editor step; the result is the
        // permission name that must appear among the authorities.
        String editPermission = AuthenticationConstants.jobEditablePermissionMap.get(jobType).get(step);
        List<String> authorities = auth
                .getAuthorities()
                .stream()
                .map(GrantedAuthority::getAuthority)
                .collect(Collectors.toList());
        // A plain string membership test on the collected authority names, so the permission must
        // match exactly.
        return authorities.contains(editPermission);
    }
}
