/*
 * Tests RecoveryPointSizeReportCsvDataCollector without a database. collect builds a report
 * response for one job and places a ReportingDao that returns it into the collector's reportingDao
 * field by reflection. It then runs collectData for job 7 in UTC. The rows come back as string
 * arrays: a header row, a summary row, then a row for each backup object followed by one row per
 * recovery point. Each kind of row fills its own columns and leaves null elsewhere. Whether the
 * point size and type columns appear depends on the backups' data storage types.
 */
package com.company.product.services.reporting.core.operations.recoverypointsize.collector;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepository.DATA_STORAGE_TYPE;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportRecoveryPointInfoDto.BackupObjectInfoDto;
import com.company.product.services.reporting.core.dto.ReportRecoveryPointInfoDto.JobInfoDto;
import com.company.product.services.reporting.core.dto.ReportRecoveryPointInfoDto.SavepointInfoDto;
import com.company.product.services.reporting.core.operations.ReportingDao;
import com.company.product.services.reporting.core.operations.recoverypointsize.call.RecoveryPointSizeReportDataResponse;
import com.company.product.utils.RenderingUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RecoveryPointSizeReportCsvDataCollectorTest {

    /**
     * These bound the reported period in UTC. START always reaches collectData, while END is only
     * the default finish that collect passes on.
     */
    private static final DateTime START = new DateTime(2024, 3, 1, 0, 0, DateTimeZone.UTC);
    private static final DateTime END = new DateTime(2024, 3, 31, 0, 0, DateTimeZone.UTC);

    /**
     * Each backup object sits in a repository named Repo with the given storage type, belongs to
     * job Daily, has a total size of 2048 and holds the given points in order.
     */
    private static BackupObjectInfoDto backupObject(String name, DATA_STORAGE_TYPE storageType, SavepointInfoDto... savepoints) {
        BackupRepository repository = new BackupRepository();
        repository.setName("Repo");
        repository.setDataStorageType(storageType);
        BackupObject backupObject = new BackupObject().setName(name).setRepository(repository);
        backupObject.setCondition(Hierarchical.CONDITION.NORMAL);
        return new BackupObjectInfoDto(backupObject, "Daily", false).setTotalSizes(2048L).setSavepointInfos(Arrays.asList(savepoints));
    }

    private static List<String[]> collect(Long totalSize, BackupObjectInfoDto... backupObjects) throws Exception {
        return collect(END, totalSize, backupObjects);
    }

    /**
     * The response always reports 3 points and the given total size, whatever points the backups
     * hold, so the summary shows 3 even when there is only one point.
     */
    private static List<String[]> collect(DateTime finish, Long totalSize, BackupObjectInfoDto... backupObjects) throws Exception {
        RecoveryPointSizeReportDataResponse response = new RecoveryPointSizeReportDataResponse()
                .setJobInfoDtos(List.of(new JobInfoDto().setJobName("Daily").setBackupObjectInfos(Arrays.asList(backupObjects))))
                .setTotalPoints(3).setTotalSize(totalSize);
        RecoveryPointSizeReportCsvDataCollector collector = new RecoveryPointSizeReportCsvDataCollector();
        // The field is found by name, so it must stay named reportingDao. The anonymous
        // ReportingDao returns the same response for any job id and period.
        Field dao = ReflectionUtils.findField(RecoveryPointSizeReportCsvDataCollector.class, "reportingDao");
        ReflectionUtils.makeAccessible(dao);
        ReflectionUtils.setField(dao, collector, new ReportingDao() {
            @Override
            public RecoveryPointSizeReportDataResponse getInfoReportForJob(Long id, DateTime start, DateTime finish) {
                return response;
            }
        });
        // collectData's result is cast to ReportCsvSourceDataDto to reach its rows.
        return ((ReportCsvSourceDataDto) collector.collectData(7L, ResourceConstants.TYPE.JOB, DateTimeZone.UTC, START, finish)).getRows();
    }

    private static SavepointInfoDto savepoint(String name) {
        // Every point has size 1024, type Full, schedule S1 and protected-until P, so only the
        // name tells points apart.
        return new SavepointInfoDto().setName(name).setStatus("ok").setSize(1024L).setType("Full").setScheduleName("S1").setProtectedUntil("P");
    }

    @Test
    void aSummaryRowThenEachBackupAndItsPointsFillTheirOwnColumns() throws Exception {
        List<String[]> rows = collect(4096L, backupObject("vm-1", DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS, savepoint("d1")));

        // Four rows: the header, the summary, vm-1 and its one point.
        assertEquals(4, rows.size());
        // A backup with INCREMENTAL_WITH_FULL_BACKUPS keeps all 15 columns, from the start date at
        // index 0 to protected until at index 14.
        assertEquals(15, rows.get(0).length);
        assertEquals(Lang.get("service.reporting.recovery.point.header.start.date"), rows.get(0)[0]);
        assertEquals(Lang.get("service.reporting.recovery.point.header.protected.until"), rows.get(0)[14]);
        // The summary row holds the total points at index 2 and the formatted total size at index
        // 3.
        assertEquals("3", rows.get(1)[2]);
        assertEquals(RenderingUtils.prettyBytes(4096L), rows.get(1)[3]);
        // The backup row fills indexes 4 to 8: the job name, the object name, the repository, a 0
        // and the formatted total size.
        assertArrayEquals(new String[]{null, null, null, null, "Daily", "vm-1", "Repo", "0", RenderingUtils.prettyBytes(2048L), null, null, null, null, null, null}, rows.get(2));
        // The point row fills indexes 9 to 14: name, status, size, type, schedule and protected
        // until.
        assertArrayEquals(new String[]{null, null, null, null, null, null, null, null, null, "d1", "ok", RenderingUtils.prettyBytes(1024L), "Full", "S1", "P"}, rows.get(3));
    }

    @Test
    void sizeAndTypeColumnsAreLeftOutWhenNoBackupCanShowThem() throws Exception {
        List<String[]> rows = collect(null, backupObject("vm-1", DATA_STORAGE_TYPE.FOREVER_INCREMENTAL, savepoint("d1")));

        // With only FOREVER_INCREMENTAL backups, the point size and type columns are dropped: 15
        // minus 2 gives 13. Schedule and protected until move to indexes 11 and 12.
        assertEquals(13, rows.get(0).length);
        // A null total size shows as the not-available text, and so does the backup's size for
        // this storage type.
        assertEquals(Lang.get("common.na"), rows.get(1)[3]);
        assertEquals(Lang.get("common.na"), rows.get(2)[8]);
        assertEquals("S1", rows.get(3)[11]);
        assertEquals("P", rows.get(3)[12]);
    }

    @Test
    void aMixedReportLeavesTheSizeOfABackupThatHidesItEmpty() throws Exception {
        // vm-1 can show sizes and vm-2 cannot, so all 15 columns stay. vm-1 has no points, so
        // vm-2's row follows straight after it at index 3 and its point at index 4.
        List<String[]> rows = collect(1L, backupObject("vm-1", DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS),
                backupObject("vm-2", DATA_STORAGE_TYPE.FOREVER_INCREMENTAL, savepoint("d2")));

        assertEquals(15, rows.get(0).length);
        assertEquals("vm-2", rows.get(3)[5]);
        // In a mixed report, the point of the backup that hides sizes leaves its size and type
        // cells null instead of filling them with the not-available text.
        assertArrayEquals(new String[]{"d2", "ok", null, null, "S1", "P"}, Arrays.copyOfRange(rows.get(4), 9, 15));
    }

    @Test
    void aPeriodWithoutAnEndIsReportedWithTheEndNotAvailable() throws Exception {
        // A null finish is passed for the period's end.
        List<String[]> rows = collect(null, 4096L, backupObject("vm-1", DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS, savepoint("d1")));

        // The start date is formatted with the DATELONG3 pattern, and the missing end shows as not
        // available.
        assertEquals(RenderingUtils.prettyDate(START, CommonConstants.LONG_DATE_FORMAT.DATELONG3.getValue()), rows.get(1)[0]);
        assertEquals(Lang.get("common.na"), rows.get(1)[1]);
        assertEquals("vm-1", rows.get(2)[5]);
    }

    @Test
    void onlyJobsAndGroupsCanBeReported() {
        // collectData throws ReportingServiceException for a VHOST resource; this collector has no
        // DAO set, so no report response is involved.
        assertThrows(ReportingServiceException.class, () -> new RecoveryPointSizeReportCsvDataCollector()
                .collectData(7L, ResourceConstants.TYPE.VHOST, DateTimeZone.UTC, START, END));
    }
}
