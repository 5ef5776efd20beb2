/*
 * Checks JobSecurityCheckService's permission decisions for editing, renaming, running and data
 * consistency checks. service() returns a fresh service whose gr field resolves ids from the jobs
 * map. The map holds three jobs: 1 is file-level, 2 is replication and 3 is flash boot, and any
 * other id resolves to null. user() builds a token that holds only the named permission strings,
 * and run() builds a run request for the given ids.
 */
package com.company.product.services.job.management.facade.security;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.RunRequestDto;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JobSecurityCheckServiceTest {

    /**
     * Shared by every service() call within one test; each call puts the same three entries again,
     * so repeated calls leave it unchanged.
     */
    private final Map<Long, Job> jobs = new HashMap<>();

    private JobSecurityCheckService service() {
        JobSecurityCheckService service = new JobSecurityCheckService();
        Field field = ReflectionUtils.findField(JobSecurityCheckService.class, "gr");
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, service, new GenericResolver() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(Class<T> clazz, Long id) {
                // Ignores the requested class, so a lookup by id returns the mapped job, or null
                // for an unknown id such as 99.
                return (T) jobs.get(id);
            }
        });
        jobs.put(1L, new Job().setId(1L).setType(Job.TYPE.FILE_LEVEL));
        jobs.put(2L, new Job().setId(2L).setType(Job.TYPE.REPLICATION));
        jobs.put(3L, new Job().setId(3L).setType(Job.TYPE.FLASH_BOOT));
        return service;
    }

    private static UserAuthenticationToken user(String... permissions) {
        // A system account for a fixed tenant with no credentials and two-factor not required;
        // only the permission list varies between users.
        return new UserAuthenticationToken(BasicAccountInfo.createSystem("tenant"), "user", null, Arrays.asList(permissions),
                UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED);
    }

    private static RunRequestDto run(Long... jobIds) {
        RunRequestDto request = new RunRequestDto();
        request.setJobIds(jobIds);
        return request;
    }

    @Test
    void anyOneEditPermissionOfTheJobTypeOpensItForEditingAndFileLevelJobsUseTheBackupPermissions() {
        UserAuthenticationToken schedulesOnly = user("PERMISSION_EDIT_BACKUP_JOB_SCHEDULE");
        // A single schedule permission is enough for the type-wide edit check on backups.
        assertTrue(service().canEditBasedOnType(schedulesOnly, ApiConstants.JOB_TYPE.BACKUP));
        // Job 1 is file-level, and the backup schedule permission covers it.
        assertTrue(service().canGetJobForEditing(schedulesOnly, 1L));
        // Schedule editing for the file-level type is also granted by the backup permission.
        assertTrue(service().canEditJobSchedule(schedulesOnly, ApiConstants.JOB_TYPE.FILE_LEVEL));
        // Schedule rights do not extend to editing the target.
        assertFalse(service().canEditJobTarget(schedulesOnly, ApiConstants.JOB_TYPE.BACKUP));
        assertFalse(service().canEditBasedOnType(schedulesOnly, ApiConstants.JOB_TYPE.REPLICATION));
        // A null job type is refused.
        assertFalse(service().canEditBasedOnType(schedulesOnly, null));
        // A token of another class, carrying no authorities, is refused.
        assertFalse(service().canEditBasedOnType(new UsernamePasswordAuthenticationToken("user", "secret"), ApiConstants.JOB_TYPE.BACKUP));
    }

    @Test
    void aJobTypeWithoutAnEntryForAnActionNeverAllowsItAndARenameNeedsOptionsOrManageRights() {
        UserAuthenticationToken recoveryEditor = user("PERMISSION_EDIT_FULL_RECOVERY_JOB_SCHEDULE", "PERMISSION_EDIT_FULL_RECOVERY_JOB_OPTIONS");
        // Holding the recovery schedule permission string still does not allow schedule editing
        // for this recovery type.
        assertFalse(service().canEditJobSchedule(recoveryEditor, ApiConstants.JOB_TYPE.RECOVERY_VMS));
        // The options permission alone still opens the type for editing.
        assertTrue(service().canEditBasedOnType(recoveryEditor, ApiConstants.JOB_TYPE.RECOVERY_VMS));

        assertTrue(service().canRename(user("PERMISSION_EDIT_FLASH_BOOT_JOB_OPTIONS"), 3L));
        // The manage permission also allows a rename of flash boot job 3.
        assertTrue(service().canRename(user("PERMISSION_MANAGE_FLASH_BOOT_JOB"), 3L));
        // Schedule rights alone do not allow a rename.
        assertFalse(service().canRename(user("PERMISSION_EDIT_FLASH_BOOT_JOB_SCHEDULE"), 3L));
    }

    @Test
    void runningNeedsTheRunPermissionOfEveryJobUnlessTheUserMayRunAnyJob() {
        UserAuthenticationToken backupRunner = user("PERMISSION_START_STOP_BACKUP_JOB");
        // Job 1 is file-level, which the backup run permission covers.
        assertTrue(service().canRun(backupRunner, run(1L)));
        // Job 2 is replication, so a single job without run rights refuses the whole request.
        assertFalse(service().canRun(backupRunner, run(1L, 2L)));
        // Unknown id 99 resolves to null and refuses the request.
        assertFalse(service().canRun(backupRunner, run(1L, 99L)));
        // An empty id list is refused rather than allowed for lack of jobs.
        assertFalse(service().canRun(backupRunner, run()));

        // The run-only permission covers all three job types at once.
        assertTrue(service().canRun(user("PERMISSION_JOB__RUN_ONLY"), run(1L, 2L, 3L)));
    }

    @Test
    void aDataConsistencyCheckNeedsTargetRightsOnBothBackupAndReplication() {
        // Backup target rights alone are not enough to run the check.
        assertFalse(service().canRunDataConsistencyCheck(user("PERMISSION_EDIT_BACKUP_JOB_TARGET")));
        assertTrue(service().canRunDataConsistencyCheck(user("PERMISSION_EDIT_BACKUP_JOB_TARGET", "PERMISSION_EDIT_REPLICATION_JOB_TARGET")));
        // Enabling the check on one job needs only the target right of that job's type, and job 2
        // is replication.
        assertTrue(service().canEnableDataConsistencyCheck(user("PERMISSION_EDIT_REPLICATION_JOB_TARGET"), 2L));
        // Unknown id 99 is refused even with the right permission.
        assertFalse(service().canEnableDataConsistencyCheck(user("PERMISSION_EDIT_REPLICATION_JOB_TARGET"), 99L));
    }
}
