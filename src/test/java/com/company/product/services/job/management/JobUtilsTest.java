/*
 * Tests small job helpers: mapping job types to event activities, rendering retention texts and
 * schedule names through Lang keys, judging a failed full backup, and deciding when the job speed
 * is shown. Each expected text is built from the same message keys, so the tests fix which key and
 * which arguments are chosen.
 */
package com.company.product.services.job.management;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants.CustomKeepSavepointType;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JobUtilsTest {

    @Test
    void aTapeRestoreIsReportedByWhereItLandsAndJobsWithoutAnActivityAreRefused() {
        // A tape recovery of VMs reports the repository activity when its target storage is DISK
        // and the VM activity when none is given.
        assertEquals(EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO,
                JobUtils.toEventActivity(Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TARGET_STORAGE_TYPE.DISK));
        assertEquals(EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM,
                JobUtils.toEventActivity(Job.TYPE.RECOVERY_VMS_FROM_TAPE, null));
        // A recovery of backups from tape lands in the repository even without a target storage
        // type.
        assertEquals(EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO,
                JobUtils.toEventActivity(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, null));
        // Other recovery types map to the plain recover backup activity; a type with no activity,
        // such as file recovery, throws FeatureNotSupportedException.
        assertEquals(EventConstants.ACTIVITY.RECOVER_BACKUP, JobUtils.toEventActivity(Job.TYPE.RECOVERY_ORACLE_DATABASE, null));
        assertThrows(FeatureNotSupportedException.class, () -> JobUtils.toEventActivity(Job.TYPE.RECOVERY_FILES, null));
    }

    @Test
    void aScheduleRetentionIsRenderedWithASingularUnitOnlyForOne() {
        // With a count and a unit, the count decides the unit's form: 1 takes the singular WEEK
        // and the third value is ignored, while 3 days take DAYS.
        assertEquals(Lang.get("service.rendering.schedule.retention.text", 1, Lang.get("service.rendering.WEEK")),
                JobUtils.renderJobScheduleRetentionText(1, CustomKeepSavepointType.WEEKS, 5));
        assertEquals(Lang.get("service.rendering.schedule.retention.text", 3, Lang.get("service.rendering.DAYS")),
                JobUtils.renderJobScheduleRetentionText(3, CustomKeepSavepointType.DAYS, null));
        // With no count and no unit, the fallback message takes the third value alone.
        assertEquals(Lang.get("service.rendering.schedule.retention.text1", 5),
                JobUtils.renderJobScheduleRetentionText(null, null, 5));
    }

    @Test
    void aRunWithoutScheduleIsManualAndAnUnnamedScheduleIsNamedByPosition() {
        // No schedule means a manual run; a blank name of spaces only falls back to the position
        // text, and a real name is shown as it is.
        assertEquals(Lang.get("services.job.execution.manual.text"), JobUtils.renderJobScheduleName(null));
        assertEquals(Lang.get("services.job.execution.schedule.position.text", 2),
                JobUtils.renderJobScheduleName(new JobScheduleProperties().setScheduleName("  ").setPosition(2)));
        assertEquals("Nightly", JobUtils.renderJobScheduleName(new JobScheduleProperties().setScheduleName("Nightly").setPosition(2)));
    }

    @Test
    void aFailedOrStoppedFullBackupCountsAsAFailedFull() {
        // Both STOPPED and FAILED count when the full flag is true; a null flag counts as false,
        // and SUCCEEDED does not count even with the flag.
        assertTrue(JobUtils.isFailedWithFullBackup(JobExecutionStep.STATE.STOPPED, true));
        assertTrue(JobUtils.isFailedWithFullBackup(JobExecutionStep.STATE.FAILED, true));
        assertFalse(JobUtils.isFailedWithFullBackup(JobExecutionStep.STATE.FAILED, null));
        assertFalse(JobUtils.isFailedWithFullBackup(JobExecutionStep.STATE.SUCCEEDED, true));
    }

    @Test
    void speedIsNotShownForSiteRecoveryNorForReplicationToAws() {
        // Site recovery hides the speed even on VMware, replication hides it only toward AWS, and
        // a backup on AWS still shows it.
        assertFalse(JobUtils.isJobSpeedSupported(ApiConstants.JOB_TYPE.SITE_RECOVERY, ApiConstants.HvType.VMWARE));
        assertFalse(JobUtils.isJobSpeedSupported(ApiConstants.JOB_TYPE.REPLICATION, ApiConstants.HvType.AWS));
        assertTrue(JobUtils.isJobSpeedSupported(ApiConstants.JOB_TYPE.REPLICATION, ApiConstants.HvType.HYPERV));
        assertTrue(JobUtils.isJobSpeedSupported(ApiConstants.JOB_TYPE.BACKUP, ApiConstants.HvType.AWS));
    }
}
