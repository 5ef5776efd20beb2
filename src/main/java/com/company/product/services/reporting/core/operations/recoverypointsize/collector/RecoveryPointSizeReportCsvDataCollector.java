/*
 * Builds the recovery point size report as CSV rows for a single job or a group of jobs. The
 * public collectData serves only the CSV output type (see supports). It fetches the report data
 * from ReportingDao, and the private collectData turns it into a header array plus one block of
 * rows as wide as that header. Rows come in three kinds that share one column layout: a summary
 * row in cells 0 to 3, one row per backup object in cells 4 to 8, and one row per recovery point
 * from cell 9 on, with every unused cell left null. collectInternal copies each row into a
 * header-wide array and puts the header row first; the size and type columns appear only when at
 * least one backup object asks for them.
 */
package com.company.product.services.reporting.core.operations.recoverypointsize.collector;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.RecoveryPointInfoDto;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportRecoveryPointInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.operations.ReportingDao;
import com.company.product.services.reporting.core.operations.recoverypointsize.call.RecoveryPointSizeReportDataResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecoveryPointSizeReportCsvDataCollector implements RecoveryPointSizeReportDataCollector {

    @Autowired
    private ReportingDao reportingDao;

    /**
     * Only CSV matches; PDF and HTML are taken by RecoveryPointSizeReportPdfHtmlDataCollector,
     * whose supports accepts exactly those two.
     */
    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.CSV;
    }

    @Override
    public SourceDataDto collectData(Long id, ResourceConstants.TYPE type, DateTimeZone clientZone, @N DateTime startDate, @N DateTime finishDate) throws ReportingServiceException {
        try {
            // The zone moves from third to last argument here. Errors from the private collectData
            // arrive already wrapped in ReportingServiceException and are wrapped a second time
            // below.
            return collectInternal(id, type, startDate, finishDate, clientZone);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    private ReportCsvSourceDataDto collectInternal(Long id, ResourceConstants.TYPE type, @N DateTime startDate, @N DateTime finishDate, DateTimeZone clientZone) throws ReportingServiceException {
        // The pair's first value is the header row. The second is a list of (column count, rows)
        // blocks, and the private collectData always returns exactly one block.
        ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> dataToExport = collectData(id, type, startDate, finishDate, clientZone);
        final String[] headers = dataToExport.getOne();
        final List<ImmutablePair<Integer, List<String[]>>> values = dataToExport.getTwo();
        List<String[]> records = new ArrayList<>();
        // offset is the column where the current block's rows start, and it grows by each block's
        // column count. With the single block built here it stays 0 while rows are copied, so
        // every row keeps its column positions.
        int offset = 0;
        for (ImmutablePair<Integer, List<String[]>> columnCountAndRows : values) {
            List<String[]> toCsvRows = columnCountAndRows.getTwo();
            for (String[] row : toCsvRows) {
                String[] csvRow = toCsvRow(row, headers.length, offset);
                records.add(csvRow);
            }
            offset += columnCountAndRows.getOne();
        }
        // Inserted at index 0 after the loop so the header row precedes the summary, backup object
        // and recovery point rows.
        records.add(0, headers);
        return new ReportCsvSourceDataDto(records);
    }

    private ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> collectData(Long id, ResourceConstants.TYPE type, @N DateTime startDate, @N DateTime finishDate, DateTimeZone clientZone) throws ReportingServiceException {
        try {
            RecoveryPointSizeReportDataResponse dataResponse;
            // GROUP uses getInfoReportForJobs and JOB uses getInfoReportForJob. Any other type,
            // null included, throws FeatureNotSupportedException, which is wrapped below. Null
            // start or finish dates are passed to the DAO as they are.
            if (ResourceConstants.TYPE.GROUP == type) {
                dataResponse = reportingDao.getInfoReportForJobs(id, startDate, finishDate);
            } else if (ResourceConstants.TYPE.JOB == type) {
                dataResponse = reportingDao.getInfoReportForJob(id, startDate, finishDate);
            } else {
                throw new FeatureNotSupportedException("unsupported type: " + type);
            }
            long countPoints = dataResponse.getTotalPoints();
            Long totalSize = dataResponse.getTotalSize();
            List<ReportRecoveryPointInfoDto.JobInfoDto> jobInfoDtoList = dataResponse.getJobInfoDtos();

            // A null total size, start date or finish date becomes the localized not-available
            // text. Dates are shifted into the client's zone before being formatted with the
            // DATELONG3 pattern.
            String totalSizeStr = totalSize != null ? RenderingUtils.prettyBytes(totalSize) : Lang.get("common.na");
            final String dateLong3Format = CommonConstants.LONG_DATE_FORMAT.DATELONG3.getValue();
            final String startTime = startDate != null ? RenderingUtils.prettyDate(startDate.withZone(clientZone), dateLong3Format) : Lang.get("common.na");
            final String endTime = finishDate != null ? RenderingUtils.prettyDate(finishDate.withZone(clientZone), dateLong3Format) : Lang.get("common.na");

            // Decided across all jobs before any row is built, because the headers and every row
            // share one width: 13 columns with neither optional column, 14 with one, and 15 with
            // both.
            boolean isTypeColumnVisible = isTypeColumnVisible(jobInfoDtoList);
            boolean isSizeColumnVisible = isSizeColumnVisible(jobInfoDtoList);

            List<ImmutablePair<Integer, List<String[]>>> records = new ArrayList<>();

            String[] headers = getHeaders(isTypeColumnVisible, isSizeColumnVisible);
            int numOfColumns = headers.length;

            // Rows accumulate in output order: the summary row first, then for each backup object
            // its own row followed by its recovery point rows.
            RecoveryPointInfoDto recoveryPointSizeInfoDto = new RecoveryPointInfoDto(headers, new ArrayList<>());

            String[] spInfoTotal = getReportSummary(numOfColumns, startTime, endTime, countPoints, totalSizeStr);
            recoveryPointSizeInfoDto.getRows().add(spInfoTotal);

            for (ReportRecoveryPointInfoDto.JobInfoDto jobInfo : jobInfoDtoList) {
                // A job with a null backup object list adds no rows, and neither does one with an
                // empty list.
                if (jobInfo.getBackupObjectInfos() == null) {
                    continue;
                }
                for (ReportRecoveryPointInfoDto.BackupObjectInfoDto bo : jobInfo.getBackupObjectInfos()) {
                    String[] boInfo = getBackupObjectInfo(numOfColumns, jobInfo, bo);
                    recoveryPointSizeInfoDto.getRows().add(boInfo);

                    for (ReportRecoveryPointInfoDto.SavepointInfoDto sp : bo.getSavepointInfos()) {
                        String[] spInfo = getSavepointInfo(numOfColumns, isTypeColumnVisible, isSizeColumnVisible, bo, sp);
                        recoveryPointSizeInfoDto.getRows().add(spInfo);
                    }
                }
            }

            // Copied into a new list and stored as one block whose column count equals the header
            // count.
            List<String[]> rows = new ArrayList<>(recoveryPointSizeInfoDto.getRows());
            records.add(new ImmutablePair<>(numOfColumns, rows));

            return new ImmutablePair<>(headers, records);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    // Shifts the row values by offset; the row's last value always goes into the last column.
    private String[] toCsvRow(String[] value, int numOfColumn, int offset) {
        // Cells that no branch assigns stay null.
        String[] csvRow = new String[numOfColumn];
        for (int i = 0; i < numOfColumn; ++i) {
            // Cells from offset up to offset + value.length - 2 take the row's values in order,
            // and the last value goes to the final cell. For example, with 8 columns, offset 2 and
            // a 4-value row, cells 2 to 4 get value[0] to value[2], cell 7 gets value[3], and
            // cells 0, 1, 5 and 6 stay null. With offset 0 and a row as wide as the headers, the
            // row is copied unchanged.
            if (i >= offset && i < value.length + offset - 1) {
                csvRow[i] = value[i - offset];
            } else if (i == numOfColumn - 1) {
                csvRow[i] = value[value.length - 1];
            }
        }
        return csvRow;
    }

    private boolean isTypeColumnVisible(List<ReportRecoveryPointInfoDto.JobInfoDto> jobInfoDtos) {
        // True when any backup object of any job has showRecoveryPointType set. Jobs with a null
        // or empty backup object list are filtered out first, and an empty job list gives false.
        return jobInfoDtos.stream()
                .map(ReportRecoveryPointInfoDto.JobInfoDto::getBackupObjectInfos)
                .filter(CollectionUtils::isNotNullAndNotEmpty)
                .flatMap(Collection::stream)
                .anyMatch(ReportRecoveryPointInfoDto.BackupObjectInfoDto::showRecoveryPointType);
    }

    private boolean isSizeColumnVisible(List<ReportRecoveryPointInfoDto.JobInfoDto> jobInfoDtos) {
        // This is the same scan as isTypeColumnVisible, but on isShowTotalSize, and it decides
        // whether the size column exists.
        return jobInfoDtos.stream()
                .map(ReportRecoveryPointInfoDto.JobInfoDto::getBackupObjectInfos)
                .filter(CollectionUtils::isNotNullAndNotEmpty)
                .flatMap(Collection::stream)
                .anyMatch(ReportRecoveryPointInfoDto.BackupObjectInfoDto::isShowTotalSize);
    }

    private String[] getHeaders(boolean isTypeColumnVisible, boolean isSizeColumnVisible) {
        // The order here fixes the cell indices that the row builders write: 0 to 3 summary, 4 to
        // 8 backup object, and 9 onward recovery point. Size comes before type, as in
        // getSavepointInfo, and schedule and protected-until are always the last two columns.
        List<String> headerLst = new ArrayList<>();
        headerLst.add(Lang.get("service.reporting.recovery.point.header.start.date"));
        headerLst.add(Lang.get("service.reporting.recovery.point.header.end.date"));
        headerLst.add(Lang.get("service.reporting.recovery.point.header.points.total"));
        headerLst.add(Lang.get("service.reporting.recovery.point.header.size.total"));
        headerLst.add(Lang.get("service.reporting.recovery.point.header.jobname"));
        headerLst.add(Lang.get("service.reporting.recovery.point.header.vmName"));
        headerLst.add(Lang.get("service.reporting.recovery.point.header.repository"));
        headerLst.add(Lang.get("service.reporting.recovery.point.header.points"));
        headerLst.add(Lang.get("service.reporting.recovery.point.header.totalSize"));
        headerLst.add(Lang.get("service.reporting.recovery.point.header.date"));
        headerLst.add(Lang.get("service.reporting.recovery.point.header.status"));
        if (isSizeColumnVisible) {
            headerLst.add(Lang.get("service.reporting.recovery.point.header.size"));
        }
        if (isTypeColumnVisible) {
            headerLst.add(Lang.get("service.reporting.recovery.point.header.type"));
        }
        headerLst.add(Lang.get("service.reporting.recovery.point.header.schedule"));
        headerLst.add(Lang.get("service.reporting.recovery.point.header.protected.until"));

        return headerLst.toArray(new String[0]);
    }

    private String[] getReportSummary(int numOfColumns, String startTime, String endTime, long totalPoints, String totalSizeStr) {
        // Only cells 0 to 3 are filled, so the summary takes its own line with the rest left null.
        String[] record = new String[numOfColumns];
        record[0] = startTime;
        record[1] = endTime;
        record[2] = String.valueOf(totalPoints);
        record[3] = totalSizeStr;
        return record;
    }

    private String[] getBackupObjectInfo(int numOfColumns, ReportRecoveryPointInfoDto.JobInfoDto jobInfo, ReportRecoveryPointInfoDto.BackupObjectInfoDto backupObjectInfo) {
        // Fills cells 4 to 8 from the job and the backup object, and leaves the summary and
        // recovery point cells null.
        String[] record = new String[numOfColumns];
        record[4] = jobInfo.getJobName();
        record[5] = backupObjectInfo.getBackupName();
        record[6] = backupObjectInfo.getRepositoryName();
        record[7] = String.valueOf(backupObjectInfo.getPoints());
        record[8] = backupObjectInfo.getTotalSizesStr();
        return record;
    }

    private String[] getSavepointInfo(int numOfColumns, boolean isTypeColumnVisible, boolean isSizeColumnVisible, ReportRecoveryPointInfoDto.BackupObjectInfoDto backupObjectInfoDto, ReportRecoveryPointInfoDto.SavepointInfoDto savepointInfoDto) {
        String[] record = new String[numOfColumns];
        record[9] = savepointInfoDto.getName();
        record[10] = savepointInfoDto.getStatus();
        // index starts after the status cell and advances only for the optional columns that are
        // present, so schedule and protected-until land in the last two cells. For example, with
        // size shown and type hidden (14 columns), size goes in cell 11, schedule in 12 and
        // protected-until in 13.
        int index = 11;
        if (isSizeColumnVisible) {
            // When the column exists because another backup object wants it but this one does not,
            // the cell is null.
            record[index++] = backupObjectInfoDto.isShowTotalSize() ? savepointInfoDto.getSizeStr() : null;
        }
        if (isTypeColumnVisible) {
            // The same per-object rule as the size cell, using showRecoveryPointType.
            record[index++] = backupObjectInfoDto.showRecoveryPointType() ? savepointInfoDto.getType() : null;
        }
        record[index++] = savepointInfoDto.getScheduleName();
        record[index] = savepointInfoDto.getProtectedUntil();
        return record;
    }

}
