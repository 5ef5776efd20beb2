/*
 * Builds JobExecutionStepLog entries with the log helper and turns them into row DTOs through
 * JobExecutionStepLogConverter.toDto for the master tenant. Each rendered field is compared with
 * the localized labels and RenderingUtils output. The failed case checks the not-applicable
 * placeholder, the succeeded case checks sizes, host, repository and end time, and the last case
 * checks which job types the converter accepts.
 */
package com.company.product.services.aptare.facade;

import com.company.product.api.services.aptare.dto.JobExecutionStepLogDto;
import com.company.product.services.aptare.core.log.model.JobExecutionStepLog;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangCoreComponents;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JobExecutionStepLogConverterTest {

    private final JobExecutionStepLogConverter converter = new JobExecutionStepLogConverter();

    private final TenantInfo master = TenantInfo.createMasterTenant(true);

    /**
     * Every log starts at 22:00 on a +2 hour offset and lasts 3,661,000 ms, and only the last
     * state varies, so each test adds what it needs on top.
     */
    private static JobExecutionStepLog log(JobExecutionStepLog.LAST_STATE lastState) {
        DateTime start = new DateTime(2024, 5, 2, 22, 0, DateTimeZone.forOffsetHours(2));
        return new JobExecutionStepLog().setId(7L).setName("vm-web").setJobName("Nightly").setType(Job.TYPE.BACKUP)
                .setCreated(start).setStartDate(start).setDuration(3_661_000L)
                .setLastState(lastState).setCurrentState(JobExecutionStepLog.CURRENT_STATE.NONE);
    }

    @Test
    void aDailyRowShowsNotApplicableForWhatARunDidNotProduce() {
        String na = LangCoreComponents.get("common.na");
        // The failed run carries 5,000,000 bytes transferred, yet the row must still show the
        // placeholder. A value that is present is therefore hidden for a failed run, and a
        // savepoint size of -1 also renders as not applicable.
        JobExecutionStepLog failed = log(JobExecutionStepLog.LAST_STATE.FAILED).setSavepointSize(-1L).setDataTransferred(5_000_000L);

        JobExecutionStepLogDto row = converter.toDto(failed, master, true);

        assertEquals(na, row.getServerHost());
        assertEquals(na, row.getSavepointSize());
        assertEquals(na, row.getDataTransferred());
        assertEquals(na, row.getRepository());
        // 3,661,000 ms is 3,661 s, which renders as 1 hour, 01 minute, 01 second.
        assertEquals("1:01:01", row.getDuration());
        assertNull(row.getEndDate());
        // The start date comes out as epoch millis of the same instant: 22:00 at +2 hours is 20:00
        // UTC.
        assertEquals(new DateTime(2024, 5, 2, 20, 0, DateTimeZone.UTC).getMillis(), row.getStartDate());
        assertEquals(Lang.get("aptare.job.display.status.failed"), row.getLastState());
        assertEquals(Lang.get("aptare.job.display.type.backup"), row.getType());
    }

    @Test
    void aSucceededRunReportsItsSizeInGigabytesAndWhatItTransferred() {
        JobExecutionStepLog succeeded = log(JobExecutionStepLog.LAST_STATE.SUCCEEDED).setSavepointSize(3L)
                .setDataTransferred(5_000_000L).setRepository("Repo A").setServerHost("transporter-1")
                .setEndDate(new DateTime(2024, 5, 2, 21, 0, DateTimeZone.UTC));

        JobExecutionStepLogDto row = converter.toDto(succeeded, master, true);

        // The stored size 3 is rendered with the GB unit, while the transferred bytes use the
        // default prettyBytes form.
        assertEquals(RenderingUtils.prettyBytes(null, 3L, RenderingUtils.DATA_SIZE.GB), row.getSavepointSize());
        assertEquals(RenderingUtils.prettyBytes(5_000_000L), row.getDataTransferred());
        assertEquals("Repo A", row.getRepository());
        assertEquals("transporter-1", row.getServerHost());
        assertEquals(new DateTime(2024, 5, 2, 21, 0, DateTimeZone.UTC).getMillis(), row.getEndDate());
    }

    @Test
    void onlyBackupAndRecoveryRunsCanBeReported() {
        // A recovery job type gets the recovery label, while a replication type is rejected with
        // FeatureNotSupportedException instead of getting a label.
        assertEquals(Lang.get("aptare.job.display.type.recovery"),
                converter.toDto(log(JobExecutionStepLog.LAST_STATE.NONE).setType(Job.TYPE.RECOVERY_VMS), master, true).getType());
        assertThrows(FeatureNotSupportedException.class,
                () -> converter.toDto(log(JobExecutionStepLog.LAST_STATE.NONE).setType(Job.TYPE.REPLICATION), master, true));
    }
}
