/*
 * Builds CSV exports of job-run results: for one job it writes a single CSV from one run entry,
 * and for a group it writes a summary CSV plus one CSV per child-job run entry and packs them into
 * a zip. Both public create methods fetch JobInfoDto data from JobSummaryService, drop real-time
 * replication entries and pass each entry through collectReportJobInfo, which flattens it into a
 * ReportJobInfoDto of localized strings keyed by the LR_ constants and other resource keys.
 * collectDataForJob then lays that DTO out as a header array plus staggered rows, and toCsvDataDto
 * pads every row to the header width before CsvReportWriter writes it. Header order and cell order
 * are built in parallel, so any column change must touch both.
 */
package com.company.product.services.reporting.core.operations.jobrun.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.JobObjectSummary;
import com.company.product.api.services.job.summary.MappedItem;
import com.company.product.api.services.job.summary.dto.GroupInfoDto;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionExecutionInfo;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionItemExecutionInfo;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportJobInfoDto;
import com.company.product.services.reporting.core.dto.ReportJobRunCsvInfoDto;
import com.company.product.services.reporting.core.dto.ReportSiteRecoveryActionInfo;
import com.company.product.services.reporting.core.dto.ReportSiteRecoveryActionItemInfo;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.dto.ReportVmInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.writer.CsvReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.FileUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service and chosen for CSV output through supports; it keeps no per-call
 * state, so each create call builds its own lists and files.
 */
@Service
public class JobRunCsvDataCollector implements JobRunReportDataCollector {

    /**
     * Resolves persisted entities by id; used to load the JobExecution for a single-run report and
     * each child Job of a group.
     */
    @Autowired
    protected GenericResolver gr;

    @Autowired private JobSummaryService jobSummaryService;
    /**
     * Supplies the shared formatting used below for durations, speeds, bandwidth limits, transport
     * modes, verification status and paths, plus the backup type check.
     */
    @Autowired private CreateJobReportOperation createJobReportOperation;
    /**
     * Turns a file name and a ReportCsvSourceDataDto into files, returned in a GeneratedReport
     * keyed by output type; callers here read the CSV entry.
     */
    @Autowired private CsvReportWriter writer;
    /**
     * Supplies the screenshot-data folder for verification screenshots and the report-data folder
     * for group zip files.
     */
    @Autowired protected StorageFolderService storageFolderService;
    @Autowired protected BrandingResolver brandingResolver;
    /**
     * Looks up ReportingIntegration instances keyed by hypervisor type; one decides icons and
     * optional VM columns, and the one matching each storage builds that storage's report entry.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * Receives failures raised while zipping group reports; those failures are passed here and not
     * rethrown.
     */
    @Autowired @Qualifier("AlerterMain") private Alerter alerter;

    /**
     * Resource keys used as map keys: collectReportJobInfo stores values under them in the main
     * and per-VM property maps, and collectDataForJob reads them back by the same key, so renaming
     * one must keep both sides in step.
     */
    private final static String LR_START = "service.reporting.job.started";
    private final static String LR_FINISH = "service.reporting.job.finished";
    private final static String LR_STATUS = "service.reporting.job.status";
    private final static String LR_DURATION = "service.reporting.duration";
    private final static String LR_DATA_TRANSFER_DURATION = "service.reporting.data.transfer.duration";
    private final static String LR_TOTAL_DURATION = "service.reporting.total.duration";
    private final static String LR_AVERAGE_SPEED = "service.reporting.transferred.and.average.speed";
    /**
     * The boot and screenshot keys hold verification text both at job level and per VM;
     * collectDataForJob adds job-level columns for whichever of the two is present and a per-VM
     * column for at most one of them.
     */
    private final static String LR_BOOT_VERIFICATION = "service.reporting.vm.verification.boot";
    private final static String LR_SCREENSHOT_VERIFICATION = "service.reporting.vm.verification.screenshot";
    private final static String LR_JOB_PRIORITY = "service.reporting.job.priority";

    /**
     * Matches only the CSV output type.
     */
    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.CSV;
    }

    /**
     * With a jobExecutionId the report covers exactly that execution; otherwise the service is
     * asked for runs between startDate and finishDate, either of which may be null. outputType and
     * sendToMail are not read here, and the output is always CSV. Any failure surfaces as
     * ReportingServiceException from the catch-all below.
     */
    @Override
    public CreateJobReportResponse create(Job job, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType, @N Long jobExecutionId, @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException {
        try {
            boolean isSiteRecovery = job.isSiteRecovery();
            List<JobInfoDto> jobInfoListAll = null;
            if (jobExecutionId != null) {
                JobExecution jobExecutionEntity = gr.get(JobExecution.class, jobExecutionId);
                // arl wraps the single JobInfoDto in a list so both branches feed the same
                // filtering and conversion path.
                jobInfoListAll = CollectionUtils.arl(jobSummaryService.createJobInfoFor(job, clientZone, jobExecutionEntity));
            } else {
                jobInfoListAll = jobSummaryService.getJobInfo(job, clientZone, startDate, finishDate, null);
            }
            // ignore Realtime replication execution Job
            List<JobInfoDto> jobInfoList = ignoreRealtimeReplicationJob(jobInfoListAll);
            // Reverses in place, so index 0 below is the last entry the service returned; the
            // filtered list is a fresh ArrayList, so the service's own list is left as it was.
            if (jobInfoList.size() > 1) {
                Collections.reverse(jobInfoList);
            }

            // If the filtered list is empty, the get(0) below throws IndexOutOfBoundsException,
            // which the catch converts to ReportingServiceException.
            List<ReportJobInfoDto> reportInfoList = new ArrayList<>(jobInfoList.size());
            for (JobInfoDto jobInfo : jobInfoList) {
                ReportJobInfoDto reportInfo = collectReportJobInfo(jobInfo, clientZone);
                reportInfoList.add(reportInfo);
            }
            // the report is created for the first job info only
            ReportJobInfoDto jobInfoDto = reportInfoList.get(0);

            // The timestamp taken here in the client zone feeds only the file name.
            DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);

            SourceDataDto data = collectInternalForJob(jobInfoDto);
            // Site recovery jobs get their own file name pattern; both patterns take only the
            // timestamp, formatted with the English timestamp format 7.
            String fileNamePatternKey = isSiteRecovery ? "service.reporting.site.recovery.file.pattern" : "service.reporting.job.file.pattern";
            String fileName = Lang.get(fileNamePatternKey, RenderingUtils.prettyDateEn(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat7En()));
            // renderFilename receives an underscore as its replacement argument, turning the
            // localized title into the name passed to the writer.
            fileName = RenderingUtils.renderFilename(fileName, "_");
            GeneratedReport report = writer.write(fileName, ReportingConstants.OUTPUT_TYPE.CSV, data);
            // Copies the writer's map into a new HashMap and wraps it in a fresh GeneratedReport
            // that carries only these target files.
            Map<ReportingConstants.OUTPUT_TYPE, File> result = new HashMap<>(report.getTargetFiles());
            // LR_STATUS is set on every path of collectReportJobInfo, with or without a last run,
            // so toString does not meet null here; the count of 1 mirrors the jobCount argument of
            // the group variant.
            String lastRunStatus = jobInfoDto.getMainProps().get(LR_STATUS).toString();
            return new CreateJobReportResponse(new GeneratedReport(result), lastRunStatus, 1);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Group reports cover only the current state: when both startDate and finishDate are given,
     * FeatureNotSupportedException is thrown and wrapped. Otherwise the result is a single zip
     * holding a group summary CSV followed by one CSV per child-job run entry, and the individual
     * CSVs are deleted after zipping.
     */
    @Override
    public CreateJobReportResponse create(@N Group group, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType, @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException {
        try {
            boolean historyMode = startDate != null && finishDate != null;
            if (historyMode) {
                // The exception is wrapped by the outer catch, so callers see
                // ReportingServiceException.
                throw new FeatureNotSupportedException("unsupported CSV format for History Job report");
            } else {
                DateTime nowTz = new DateTime().withZone(clientZone);
                // Supplies the per-hypervisor job counts, VM counts, last-run counters and
                // immediate child job ids that the rest of this method reads.
                GroupInfoDto groupInfo = jobSummaryService.getGroupInfoForReport(group, clientZone, true, null, null, true);
                List<File> targetFiles = new ArrayList<>();
                Map<ReportingConstants.OUTPUT_TYPE, File> result = new HashMap<>();

                ReportCsvSourceDataDto dataSummary = collectInternalSummaryDataForGroup(groupInfo);
                String fileNameSummary = Lang.get("service.reporting.group.file.pattern", RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat7En()));
                fileNameSummary = RenderingUtils.renderFilename(fileNameSummary, "_");
                GeneratedReport report = writer.write(fileNameSummary, outputType, dataSummary);
                // Only the CSV entry of the writer's result is kept; targetFiles collects every
                // file that goes into the zip and is later deleted.
                targetFiles.add(report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.CSV));
                // jobCount is the number of immediate child jobs, including those whose run list
                // turns out empty below.
                int jobCount = groupInfo.getImmediateChildJobIds().length;
                String lastRunStatus = getLastRunStatus(groupInfo);

                List<ReportJobInfoDto> jobInfoDtoList = new ArrayList<>();
                // Each child job is loaded by id and queried with the same dates, of which at
                // least one is null here; a child with no entries left after filtering contributes
                // no file.
                for (Long jobId : groupInfo.getImmediateChildJobIds()) {
                    Job job = gr.get(Job.class, jobId);
                    List<JobInfoDto> jobInfoListAll = jobSummaryService.getJobInfo(job, clientZone, startDate, finishDate, null);
                    // ignore Realtime replication execution Job
                    List<JobInfoDto> jobInfoList = ignoreRealtimeReplicationJob(jobInfoListAll);
                    if (!jobInfoList.isEmpty()) {
                        List<ReportJobInfoDto> jobReportInfoList = new ArrayList<>(jobInfoList.size());
                        for (JobInfoDto jobInfo : jobInfoList) {
                            ReportJobInfoDto jobReportInfo = collectReportJobInfo(jobInfo, clientZone);
                            jobReportInfoList.add(jobReportInfo);
                        }
                        jobInfoDtoList.addAll(jobReportInfoList);
                    }
                }
                // One CSV per converted run entry; each file name combines the job name with the
                // same timestamp, so all files of one group call share it.
                for (ReportJobInfoDto dto : jobInfoDtoList) {
                    SourceDataDto data = collectInternalForJob(dto);
                    // Site recovery is decided per entry from its job type and selects a
                    // group-specific file name pattern.
                    boolean isSiteRecovery = dto.getJobType().equals(ApiConstants.JOB_TYPE.SITE_RECOVERY);
                    String fileNamePatternKey = isSiteRecovery ? "service.reporting.site.recovery.group.csv.file.pattern" : "service.reporting.job.csv.file.pattern";
                    String fileName = Lang.get(fileNamePatternKey, dto.getJobName(), RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat7En()));
                    fileName = RenderingUtils.renderFilename(fileName, "_");
                    GeneratedReport jobReport = writer.write(fileName, ReportingConstants.OUTPUT_TYPE.CSV, data);
                    targetFiles.add(jobReport.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.CSV));
                }
                // The zip is created only after all CSVs exist; its name uses the group pattern
                // and the same timestamp as the summary CSV.
                File targetZipFile = createZipFile(nowTz);

                Collection<File> files = new ArrayList<>(targetFiles);
                // finish writes the zip's trailing data before try-with-resources closes the
                // stream.
                try (ZipOutputStream zos = ZipUtils.create(targetZipFile)) {
                    ZipUtils.addFilesToZip(zos, files, null, null, true, true);
                    zos.finish();
                } catch (Throwable t) {
                    // A zip failure is only passed to the alerter; the method then still returns
                    // the zip file created above.
                    alerter.error(t);
                } finally {
                    // The finally block deletes the CSV files whether zipping succeeded or not, so
                    // only the zip stays on disk from this call.
                    FileUtils.deleteFiles(targetFiles);
                }
                result.put(ReportingConstants.OUTPUT_TYPE.ZIP, targetZipFile);
                return new CreateJobReportResponse(new GeneratedReport(result), lastRunStatus, jobCount);
            }
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Bridges layout and padding: collectDataForJob produces headers and staggered rows, and
     * toCsvDataDto aligns them to the header width.
     */
    private ReportCsvSourceDataDto collectInternalForJob(ReportJobInfoDto jobInfoDto) throws ReportingServiceException {
        ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> dataToExport = collectDataForJob(jobInfoDto);
        return toCsvDataDto(dataToExport);
    }

    /**
     * Lays out one run as a header array and one row group. The first row holds the run summary;
     * each VM row starts with as many nulls as the summary row has cells before its trailing note,
     * and each storage row starts after the last VM row the same way, so the three sections sit
     * side by side in a staircase. Optional columns appear when any VM or storage carries the
     * property, and the same conditions guard both header and cell additions.
     */
    private ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> collectDataForJob(ReportJobInfoDto dto) throws ReportingServiceException {
        try {
            boolean isSiteRecovery = dto.getJobType().equals(ApiConstants.JOB_TYPE.SITE_RECOVERY);
            // Non site-recovery runs always get a priority column, holding null when the run has
            // no last run; site recovery runs get it only when collectReportJobInfo stored a
            // priority.
            boolean canShowJobPriority = !isSiteRecovery || dto.getMainProps().get(LR_JOB_PRIORITY) != null;

            List<ImmutablePair<Integer, List<String[]>>> records = new ArrayList<>();
            List<String> arrHeadersStr = new ArrayList<>();

            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.status"));
            if (canShowJobPriority) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.priority"));
            }
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.job.started"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.job.finished"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.data.and.speed"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.job.duration"));

            // Main properties are read as strings; a key missing from the map yields a null cell.
            String startedStr = (String) dto.getMainProps().get(LR_START);
            String finishedStr = (String) dto.getMainProps().get(LR_FINISH);
            String statusStr = (String) dto.getMainProps().get(LR_STATUS);
            String priorityStr = (String) dto.getMainProps().get(LR_JOB_PRIORITY);
            String duration = (String) dto.getMainProps().get(LR_DURATION);
            String averageSpeed = (String) dto.getMainProps().get(LR_AVERAGE_SPEED);
            String verificationBoot = (String) dto.getMainProps().get(LR_BOOT_VERIFICATION);
            String screenshot = (String) dto.getMainProps().get(LR_SCREENSHOT_VERIFICATION);

            String[] summaryRowTemporary; // status, [priority,] started, finished, data and speed, duration, note
            // Every summary row ends with a null note cell, which toCsvRow later moves into the
            // last header column.
            if (canShowJobPriority) {
                summaryRowTemporary = new String[]{statusStr, priorityStr, startedStr, finishedStr, averageSpeed, duration, null};
            } else {
                summaryRowTemporary = new String[]{statusStr, startedStr, finishedStr, averageSpeed, duration, null};
            }
            String[] summaryRowData;
            // Verification cells take the place of the trailing note and a new null note follows.
            // For example, with priority and both values the 7-cell temporary row becomes 9 cells:
            // the first 6 copied, then boot at index 6, screenshot at 7 and null at 8, matching
            // the two extra headers.
            if (verificationBoot != null && screenshot != null) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.verification.status"));
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.screenshot.status"));
                summaryRowData = new String[summaryRowTemporary.length + 2];
                System.arraycopy(summaryRowTemporary, 0, summaryRowData, 0, summaryRowTemporary.length);
                String[] verificationBootAndScreenshotArr = {verificationBoot, screenshot, null};
                System.arraycopy(verificationBootAndScreenshotArr, 0, summaryRowData, summaryRowTemporary.length - 1, verificationBootAndScreenshotArr.length);
            } else if (verificationBoot != null) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.verification.status"));
                summaryRowData = new String[summaryRowTemporary.length + 1];
                System.arraycopy(summaryRowTemporary, 0, summaryRowData, 0, summaryRowTemporary.length);
                String[] verificationBootArr = {verificationBoot, null};
                System.arraycopy(verificationBootArr, 0, summaryRowData, summaryRowTemporary.length - 1, verificationBootArr.length);
            } else if (screenshot != null) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.screenshot.status"));
                summaryRowData = new String[summaryRowTemporary.length + 1];
                System.arraycopy(summaryRowTemporary, 0, summaryRowData, 0, summaryRowTemporary.length);
                String[] screenshotArr = {screenshot, null};
                System.arraycopy(screenshotArr, 0, summaryRowData, summaryRowTemporary.length - 1, screenshotArr.length);
            } else {
                summaryRowData = summaryRowTemporary;
            }

            List<ReportVmInfoDto> vmInfoDtos = dto.getVmProps();
            // Each optional VM column is shown when at least one VM has a non-null value for its
            // key; VMs without it get a null cell in that column.
            boolean hasBandwidthLimitSupported = vmInfoDtos.stream()
                    .anyMatch(u -> u.getProperties().get("service.reporting.bandwidth.limit") != null);

            boolean hasTransportModeSupported = vmInfoDtos.stream()
                    .anyMatch(u -> u.getProperties().get("service.reporting.transport.mode") != null);

            boolean hasVerificationBoot = vmInfoDtos.stream()
                    .anyMatch(u -> u.getProperties().get(LR_BOOT_VERIFICATION) != null);

            boolean hasScreenshot = vmInfoDtos.stream()
                    .anyMatch(u -> u.getProperties().get(LR_SCREENSHOT_VERIFICATION) != null);

            boolean hasPoints = vmInfoDtos.stream()
                    .anyMatch(u -> u.getProperties().get("service.reporting.vm.rec.points") != null);

            boolean hasBackupType = vmInfoDtos.stream()
                    .anyMatch(u -> u.getProperties().get("service.reporting.vm.rec.last.point.backup.type") != null);

            // source vms
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.name"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.processing.status"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.data.and.speed"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.duration"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.total.duration"));

            if (hasBandwidthLimitSupported) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.bandwidth.limit"));
            }
            if (hasTransportModeSupported) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.transport.mode"));
            }
            // Boot verification wins over screenshot, so at most one per-VM verification column is
            // added, and the VM row below uses the same else-if order.
            if (hasVerificationBoot) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.verification.status"));
            } else if (hasScreenshot) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.screenshot.status"));
            }

            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.source"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.targets"));

            if (hasPoints) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.last.recovery.point"));
            }

            if (hasBackupType) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.backup.type"));
            }

            // storage
            List<ReportStorageInfoDto> storageInfoDtos = dto.getStorages();
            // A storage counts as a repository only when its type label equals the localized
            // backup repository label and its vid resolves to the BACKUP_REPOSITORY inventory
            // type.
            boolean hasRepository = storageInfoDtos.stream().anyMatch(h -> h.getStorageType().equals(Lang.get("service.reporting.storage.backup.repo"))
                    && ResourceConstants.TYPE.BACKUP_REPOSITORY.equals(InventoryTypeService.fromVid(h.getUuid()).getOne()));

            boolean hasAwsStorage = storageInfoDtos.stream().anyMatch(h -> "AWS storage" == h.getProperties().get("service.reporting.storage.type"));
            boolean hasTape = storageInfoDtos.stream().anyMatch(h -> h.getProperties().get("service.reporting.tape.type") != null);
            boolean hasTapeLocation = storageInfoDtos.stream().anyMatch(h -> h.getProperties().get("service.reporting.tape.location") != null);
            // Computed for every run but read only when the repository layout is chosen.
            List<String> storageKeys = getKeysForRepository(storageInfoDtos);

            // Storage layouts exclude each other and are checked in this order: tape, AWS,
            // repository, then a generic name-and-free-space layout; the storage row loop below
            // repeats the same order so cells line up with these headers.
            if (hasTape) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.tape.name"));
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.tape.type"));
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.tape.tapes"));
                if (hasTapeLocation) {
                    arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.tape.location"));
                }
            } else if (hasAwsStorage) {
                arrHeadersStr.add(Lang.get("aws.service.reporting.storage"));
                arrHeadersStr.add(Lang.get("aws.service.reporting.job.run.header.storage.type"));
                arrHeadersStr.add(Lang.get("aws.service.reporting.job.run.header.storage.used.space"));
                arrHeadersStr.add(Lang.get("aws.service.reporting.job.run.header.storage.region"));
                arrHeadersStr.add(Lang.get("aws.service.reporting.job.run.header.storage.bucket"));
            } else if (hasRepository) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.repository.name"));
                storageKeys.forEach(k -> arrHeadersStr.add(Lang.get(k)));
            } else if (!storageInfoDtos.isEmpty()) {
                // The generic layout titles the name column with the first non-null storage type
                // name, falling back to ReportStorageInfoDto.EMPTY, and adds that header only if
                // the result is non-null.
                String storageTypeName = storageInfoDtos.stream().filter(it -> it.getStorageTypeName() != null)
                        .findFirst().orElse(ReportStorageInfoDto.EMPTY).getStorageTypeName();
                if (storageTypeName != null) {
                    arrHeadersStr.add(storageTypeName);
                }
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.freespace"));
            }

            // From here the header count is fixed; it sets the width of every CSV row.
            String[] headers = arrHeadersStr.toArray(new String[]{});
            ReportJobRunCsvInfoDto reportJobRunCsvInfoDto = new ReportJobRunCsvInfoDto(headers, new ArrayList<>());
            // The summary row must be added first, because the VM offset below is measured from
            // the last row in the list.
            reportJobRunCsvInfoDto.getRows().add(summaryRowData);
            // leading empty cells: length of the previous row minus its trailing note
            int emptyLen = reportJobRunCsvInfoDto.getRows().get(reportJobRunCsvInfoDto.getRows().size() - 1).length - 1;
            // Example: a summary row of 7 cells gives emptyLen 6, so each VM's name lands in the
            // column right after the six summary headers and its own trailing null note follows
            // its last cell.
            for (ReportVmInfoDto vmInfoDto : vmInfoDtos) {
                // VM row layout: leading blanks, name, last-run state, data and speed, duration,
                // total duration, then the optional cells in header order and a null note.
                List<String> vmVal = addEmptyVal(emptyLen);
                vmVal.add(vmInfoDto.getName());
                vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.vm.last.run"));
                vmVal.add((String) vmInfoDto.getProperties().get(LR_AVERAGE_SPEED));
                vmVal.add((String) vmInfoDto.getProperties().get(LR_DURATION));
                vmVal.add((String) vmInfoDto.getProperties().get(LR_TOTAL_DURATION));
                if (hasBandwidthLimitSupported) {
                    vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.bandwidth.limit"));
                }
                if (hasTransportModeSupported) {
                    vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.transport.mode"));
                }
                if (hasVerificationBoot) {
                    vmVal.add((String) vmInfoDto.getProperties().get(LR_BOOT_VERIFICATION));
                } else if (hasScreenshot) {
                    vmVal.add((String) vmInfoDto.getProperties().get(LR_SCREENSHOT_VERIFICATION));
                }
                // Source and target text is HTML-unescaped for the plain CSV cell. For example,
                // &amp; becomes &.
                vmVal.add(StringEscapeUtils.unescapeHtml4((String) vmInfoDto.getProperties().get("service.reporting.vm.source")));
                vmVal.add(StringEscapeUtils.unescapeHtml4((String) vmInfoDto.getProperties().get("service.reporting.vm.target")));
                if (hasPoints) {
                    vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.vm.rec.points"));
                }
                if (hasBackupType) {
                    vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.vm.rec.last.point.backup.type"));
                }
                vmVal.add(null); //add .note for status

                String[] vmRows = vmVal.toArray(new String[]{});
                reportJobRunCsvInfoDto.getRows().add(vmRows);
            }
            // leading empty cells: length of the previous row minus its trailing note
            emptyLen = reportJobRunCsvInfoDto.getRows().get(reportJobRunCsvInfoDto.getRows().size() - 1).length - 1;
            // Storage rows are offset by the last VM row's length minus its note, or by the
            // summary row's when there are no VMs; they get no trailing note cell, so toCsvRow
            // places their last cell in the final column.
            for (ReportStorageInfoDto storageInfoDto : storageInfoDtos) {
                List<String> storageList = addEmptyVal(emptyLen);
                storageList.add(storageInfoDto.getName());
                // Cell order mirrors the storage headers chosen above, starting with the storage
                // name in the first storage column.
                if (hasTape) {
                    storageList.add((String) storageInfoDto.getProperties().get("service.reporting.tape.type"));
                    // String.valueOf is used because the tapes value is not cast to String like
                    // the other cells.
                    storageList.add(String.valueOf(storageInfoDto.getProperties().get("service.reporting.tape")));
                    if (hasTapeLocation) {
                        storageList.add((String) storageInfoDto.getProperties().get("service.reporting.tape.location"));
                    }
                } else if (hasAwsStorage) {
                    storageList.add((String) storageInfoDto.getProperties().get("service.reporting.storage.type"));
                    storageList.add((String) storageInfoDto.getProperties().get("service.reporting.storage.used"));
                    storageList.add((String) storageInfoDto.getProperties().get("aws.service.reporting.pc.region"));
                    storageList.add((String) storageInfoDto.getProperties().get("aws.service.reporting.storage.bucket"));
                } else if (hasRepository) {
                    // Repository rows follow storageKeys, so each key appears in header and row in
                    // the same order, with null for a storage lacking that key.
                    storageKeys.forEach(k -> storageList.add((String) storageInfoDto.getProperties().get(k)));
                } else if (!storageInfoDtos.isEmpty()) {
                    storageList.add((String) storageInfoDto.getProperties().get("service.reporting.storage.free"));
                }
                String[] storageRows = storageList.toArray(new String[]{});
                reportJobRunCsvInfoDto.getRows().add(storageRows);
            }

            // All rows go into one group whose column count is the full header width, so
            // toCsvDataDto uses offset 0 for every row.
            List<String[]> rows = new ArrayList<>(reportJobRunCsvInfoDto.getRows());
            records.add(new ImmutablePair<>(headers.length, rows));

            return new ImmutablePair<>(headers, records);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Returns the fixed repository property keys, in this list's order, for which at least one
     * storage has a non-null value. For example, if storages only carry status and used, the
     * result is status then used.
     */
    private List<String> getKeysForRepository(List<ReportStorageInfoDto> storageInfoDtos) {
        List<String> storageKeys = Arrays.asList(
                "service.reporting.storage.status",
                "service.reporting.storage.free",
                "service.reporting.storage.used",
                "service.reporting.storage.type",
                "service.reporting.storage.account",
                "service.reporting.storage.saving.space",
                "service.reporting.storage.bucket",
                "service.reporting.storage.container"
        );
        return storageKeys.stream()
                .filter(k -> storageInfoDtos.stream()
                        .anyMatch(i -> i.getProperties().get(k) != null))
                .collect(Collectors.toList());
    }

    /**
     * Flattens one JobInfoDto into localized display strings: a main property map for the run, one
     * ReportVmInfoDto per job object, report storage entries from the matching integration, and
     * site recovery action and item timings. Dates are shown in clientZone. Without a last run the
     * main map holds only the no-runs status, but VM, storage and action data are still collected.
     */
    private ReportJobInfoDto collectReportJobInfo(
            final JobInfoDto ji,
            final DateTimeZone clientZone
    ) throws JobSummaryServiceException, StorageFolderServiceException, MalformedURLException, ReportingServiceException {
        boolean isSiteRecovery = ji.getJobType().equals(ApiConstants.JOB_TYPE.SITE_RECOVERY);
        // A RUN-type site recovery skips the RTO check further down; only other run types are
        // judged against the objective.
        boolean isRunSiteRecovery = isSiteRecovery && ApiConstants.SITE_RECOVERY_RUN_TYPE.RUN.equals(ji.getLrSiteRecoveryRunType());

        // main job info
        ReportJobInfoDto dto = new ReportJobInfoDto();
        // The hypervisor prefix selects hypervisor-specific variants of the status resource keys.
        String hvTypePrefix = CreateJobReportOperation.getHvTypePrefix(ji.getHvType());
        // Set only on the non site-recovery path when a job object has a verification state and
        // the verification type is not NONE; it then also controls the screenshot folder, per-VM
        // verification text and screenshot links.
        boolean hasVmVerification = false;

        dto.setJobType(ji.getJobType());

        dto.setId(ji.getId());
        dto.setJobName(ji.getName());

        // Kept outside the last-run branch because the screenshot name below reuses it; it is read
        // only when hasVmVerification is true, which needs a last run, so it is set whenever used.
        String lrFinishDate = null;
        if (ji.isHasLastRun()) {
            String lrStatus;
            // Waiting and running states count as success here; the failed, stopped and skipped
            // texts are filled with four counts, actions for site recovery and VMs otherwise, in
            // the order succeeded or OK, failed, stopped, skipped.
            switch (ji.getLrState()) {
                case WAITING_DEMAND:
                case WAITING_SCHEDULE:
                case RUNNING:
                case OK:
                    lrStatus = Lang.get("service.reporting.success");
                    break;
                case FAILED:
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(hvTypePrefix + "service.csv.reporting.failed",
                                ji.getLrActionSucceed(), ji.getLrActionFailed(), ji.getLrActionStopped(), ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(hvTypePrefix + "service.csv.reporting.failed",
                                ji.getLrVmOk(), ji.getLrVmFailed(), ji.getLrVmStopped(), ji.getLrVmSkipped());
                    }
                    break;
                case STOPPED:
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.stopped",
                                ji.getLrActionSucceed(), ji.getLrActionFailed(), ji.getLrActionStopped(), ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.stopped",
                                ji.getLrVmOk(), ji.getLrVmFailed(), ji.getLrVmStopped(), ji.getLrVmSkipped());
                    }
                    break;
                case SKIPPED:
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.skipped",
                                ji.getLrActionSucceed(), ji.getLrActionFailed(), ji.getLrActionStopped(), ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.skipped",
                                ji.getLrVmOk(), ji.getLrVmFailed(), ji.getLrVmStopped(), ji.getLrVmSkipped());
                    }
                    break;
                // Any other state falls back to the not-available label.
                default:
                    lrStatus = Lang.get("common.na");
                    break;
            }

            // LinkedHashMap keeps the properties in insertion order.
            Map<Object, Object> mainProps = new LinkedHashMap<>();

            // Priority is never null after this line: a missing value becomes the not-available
            // label.
            String lrJobPriority = ji.getLrJobPriority() == null ? Lang.get("common.na") : String.valueOf(ji.getLrJobPriority());
            // getLrDate is dereferenced directly, so a run marked as having a last run must carry
            // a start date; a missing finish date becomes the not-available label.
            String lrStartDate = RenderingUtils.prettyDate(ji.getLrDate().withZone(clientZone), LocaleUtils.getTimestampFormat3());
            lrFinishDate = ji.getLrFinishDate() == null ? Lang.get("common.na") : RenderingUtils.prettyDate(ji.getLrFinishDate().withZone(clientZone), LocaleUtils.getTimestampFormat3());
            String durationStr = createJobReportOperation.getDurationStr(ji.getLrDurationMs());
            // Non site-recovery runs store status, priority, optional verification, start, finish,
            // transferred data with speed and duration, in that insertion order.
            if (!isSiteRecovery) {
                mainProps.put(LR_STATUS, lrStatus);
                mainProps.put(LR_JOB_PRIORITY, lrJobPriority);

                // Stops at the first object that has a verification state while the job's
                // verification type is not NONE.
                for (JobObjectInfoDto joDto : ji.getObjects()) {
                    if (joDto.getVerificationState() != null
                            && !ApiConstants.VM_VERIFICATION_TYPE.NONE.equals(ji.getVmVerificationType())) {
                        hasVmVerification = true;
                        break;
                    }
                }
                // Boot and screenshot verification store the same job-level status text under
                // different keys, so collectDataForJob can pick the matching column header.
                if (hasVmVerification) {
                    String lastVerification = createJobReportOperation.getJobVerificationStatus(ji, true);
                    if (ApiConstants.VM_VERIFICATION_TYPE.BOOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                        mainProps.put(LR_BOOT_VERIFICATION, lastVerification);
                    } else if (ApiConstants.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                        mainProps.put(LR_SCREENSHOT_VERIFICATION, lastVerification);
                    }
                }

                mainProps.put(LR_START, lrStartDate);
                mainProps.put(LR_FINISH, lrFinishDate);

                // Job-level data and speed use the run totals, while per-VM values below use the
                // uncompressed transferred amount.
                String transferredAndAvgSpeedStr = createJobReportOperation.getTransferredAndAvgSpeedStr(ji.getLrData(), ji.getLrSpeed());
                mainProps.put(LR_AVERAGE_SPEED, transferredAndAvgSpeedStr);

                mainProps.put(LR_DURATION, durationStr);
            } else {
                // Site recovery runs also store the run type label; anything other than RUN is
                // shown as a test run.
                String siteRecoveryRunType = ApiConstants.SITE_RECOVERY_RUN_TYPE.RUN.equals(ji.getLrSiteRecoveryRunType()) ?
                        Lang.get("service.reporting.site.recovery.run.type.run") : Lang.get("service.reporting.site.recovery.run.type.test");
                mainProps.put("service.reporting.site.recovery.run.type", siteRecoveryRunType);
                mainProps.put(LR_STATUS, lrStatus);
                mainProps.put(LR_START, lrStartDate);
                mainProps.put(LR_FINISH, lrFinishDate);
                mainProps.put(LR_DURATION, durationStr);

                // Priority is stored only when SiteRecoveryActionUtils reports that the actions
                // support job priority; otherwise collectDataForJob omits the priority column for
                // this run.
                if (SiteRecoveryActionUtils.hasActionSupportJobPriority(ji.getActions())
                        && lrJobPriority != null) {
                    mainProps.put(LR_JOB_PRIORITY, lrJobPriority);
                }

                // The objective is turned into milliseconds and compared with the run duration.
                // For example, 2 with type HOUR gives 2 * 60 * 60 * 1000 = 7,200,000 ms, so a
                // 90-minute run of 5,400,000 ms gets the passed text; any type other than HOUR is
                // read as minutes.
                if (!isRunSiteRecovery && ji.getLrRecoveryTimeObjective() != null) {
                    Integer lrRecoveryTimeObjective = ji.getLrRecoveryTimeObjective();
                    String rtoTimeStr;
                    long rtoDurationMs;
                    if (ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE.HOUR.equals(ji.getLrRecoveryTimeObjectiveType())) {
                        rtoTimeStr = Lang.get("service.rendering.E_HR", lrRecoveryTimeObjective);
                        rtoDurationMs = lrRecoveryTimeObjective * 60 * 60 * 1000;
                    } else {
                        rtoTimeStr = Lang.get("service.rendering.E_MIN", lrRecoveryTimeObjective);
                        rtoDurationMs = lrRecoveryTimeObjective * 60 * 1000;
                    }

                    String rtoStr;
                    // A duration equal to the objective counts as passed.
                    if (ji.getLrDurationMs() <= rtoDurationMs) {
                        rtoStr = Lang.get("service.reporting.site.recovery.rto.passed.pattern", rtoTimeStr);
                    } else {
                        rtoStr = Lang.get("service.reporting.site.recovery.rto.failed.pattern", rtoTimeStr);
                    }
                    mainProps.put("service.reporting.site.recovery.rto", rtoStr);
                }
            }

            dto.setMainProps(mainProps);
        } else {
            String lrStatus = Lang.get("service.reporting.no.runs");
            // Without a last run the map contains only the status, so every other main column
            // reads null.
            dto.setMainProps(CollectionUtils.map(LR_STATUS, lrStatus));
        }

        // job source vms
        List<ReportVmInfoDto> sourceVms = new ArrayList<>(4);
        List<JobObjectInfoDto> jobObjects = ji.getObjects();

        // The folder is requested only when verification is on; otherwise it stays null and is not
        // read, since screenshot paths are built only under the same flag.
        final File screenshotDir = hasVmVerification ? storageFolderService.getFolder("screenshot-data") : null;
        // One integration is chosen for the job's hypervisor type; it provides icon names and
        // decides whether bandwidth limit, transport mode and template checks apply to each
        // object.
        ReportingIntegration reportingIntegration =
                integrationLocatorService.getIntegrations(ReportingIntegration.class)
                        .get(DtoHelperService.convertTo(CommonConstants.HvType.class, ji.getHvType()));

        // Each job object becomes one ReportVmInfoDto whose properties collectDataForJob reads
        // back later.
        for (JobObjectInfoDto joDto : jobObjects) {
            Map<String, Object> properties = new LinkedHashMap<>(5);
            // The summary for this object and its last-run step supplies the source and target
            // mapped items used for names, paths, savepoints and icons.
            JobObjectSummary joSummaryDto = (JobObjectSummary) jobSummaryService.getSummaryInfo(
                    ji.getVid(),
                    joDto.getVid(),
                    joDto.getLrStepVid()
            );
            final MappedItem sourceDto = joSummaryDto.getSource();
            final MappedItem targetDto = joSummaryDto.getTarget();

            String runStr = com.company.product.services.i18n.RenderingUtils.getRunStateDescription(joDto.getLrState());

            // Icon name and position depend on the source's vid and subtype plus the object's
            // last-run state, with the integration resolving the icon name.
            Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getIconAndPos(
                    com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24,
                    sourceDto.getVid(),
                    sourceDto.getSubType(),
                    joDto.getLrState(),
                    reportingIntegration::getIconNameFor);

            properties.put("service.reporting.vm.last.run", runStr);

            String durationStr = createJobReportOperation.getDurationStr(joDto.getLrDuration());
            String totalDurationStr = createJobReportOperation.getDurationStr(joDto.getLrTotalDuration());
            String transferredAndAvgSpeedStr = createJobReportOperation.getTransferredAndAvgSpeedStr(joDto.getLrDataTransferredUncompressed(), joDto.getLrSpeed());
            String bandwidthLimit = createJobReportOperation.getBandwidthLimitStr(joDto.getLrBandwidthLimit());
            properties.put(LR_AVERAGE_SPEED, transferredAndAvgSpeedStr);
            properties.put(LR_DURATION, durationStr);
            properties.put(LR_TOTAL_DURATION, totalDurationStr);
            // Bandwidth limit and transport mode are stored only when the integration supports
            // them, which is what makes collectDataForJob add those columns.
            if (reportingIntegration.isBandwidthLimitSupported()) {
                properties.put("service.reporting.bandwidth.limit", bandwidthLimit);
            }
            if (reportingIntegration.isTransportModeSupported(ji.getJobType(), joDto)) {
                properties.put("service.reporting.transport.mode", createJobReportOperation.getTransportModesStr(joDto.getLrTransporterModes()));
            }

            if (hasVmVerification) {
                // Template sources are flagged so the verification status text can account for
                // them.
                boolean isVmTemplate = reportingIntegration.isSourceVmTemplate(joDto);
                // last verification state of this vm
                String verificationStr = createJobReportOperation.getVmVerificationStatus(joDto.getLrState(), joDto.getVerificationState(), true, isVmTemplate);
                if (ApiConstants.VM_VERIFICATION_TYPE.BOOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                    properties.put(LR_BOOT_VERIFICATION, verificationStr);
                } else if (ApiConstants.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                    properties.put(LR_SCREENSHOT_VERIFICATION, verificationStr);
                }
            }

            // Paths are stored as rendered; collectDataForJob HTML-unescapes them for the CSV
            // cell.
            properties.put("service.reporting.vm.source", createJobReportOperation.renderPathValue(sourceDto));
            properties.put("service.reporting.vm.target", createJobReportOperation.renderPathValue(targetDto));

            // Java precedence groups this as ((target timestamp present && state present) || state
            // is FAILED) ? target : source. So a failed object always takes the target timestamp,
            // even when it is null, and an object with no state falls back to the source
            // timestamp.
            DateTime lastSavePoint = null != targetDto.getLastSavepointTimestamp() && null != joDto.getLrState() ||
                    ApiConstants.JOB_OBJECT_STATE.FAILED == joDto.getLrState() ? targetDto.getLastSavepointTimestamp() : sourceDto.getLastSavepointTimestamp();

            // Recovery point data is collected only for replication, backup, backup copy and
            // file-level jobs; other job types add neither key, so these columns do not appear for
            // them.
            if (ApiConstants.JOB_TYPE.REPLICATION == ji.getJobType() || ApiConstants.JOB_TYPE.BACKUP == ji.getJobType() ||
                    ApiConstants.JOB_TYPE.BACKUP_COPY == ji.getJobType() || ApiConstants.JOB_TYPE.FILE_LEVEL == ji.getJobType()) {
                String recPointsStr;
                String lastPointBackupTypeStr;
                // Point text needs both a savepoint timestamp and a positive target savepoint
                // count; for example, count 3 with a known timestamp yields the points pattern
                // with 3 and the date in format 9, while count 0 yields the empty text and the
                // no-data backup type.
                if (null != lastSavePoint && 0 < targetDto.getSavepointCount()) {
                    recPointsStr = Lang.get("service.reporting.vm.rec.points.pattern",
                            targetDto.getSavepointCount(),
                            RenderingUtils.prettyDate(lastSavePoint.withZone(clientZone), LocaleUtils.getTimestampFormat9()));
                    lastPointBackupTypeStr = targetDto.getLocalizedLastSavepointBackupType();
                } else {
                    recPointsStr = Lang.get("service.reporting.vm.rec.points.empty");
                    lastPointBackupTypeStr = Lang.get("service.reporting.no.data");
                }
                properties.put("service.reporting.vm.rec.points", recPointsStr);
                // The target is cast to MappedItemDto to read its parent vid; the backup type is
                // stored only when showBackupType allows it and the text is non-null.
                boolean showBackupType = createJobReportOperation.showBackupType(((MappedItemDto) targetDto).getParentVid(), ji.getJobType());
                if (showBackupType && lastPointBackupTypeStr != null) {
                    properties.put("service.reporting.vm.rec.last.point.backup.type", lastPointBackupTypeStr);
                }
            }

            String screenshotPath = null;
            String screenshotId = null;
            String screenshotName = null;
            // Each screenshot gets a random UUID id and a file URL into the screenshot folder;
            // toURL is why this method declares MalformedURLException.
            if (hasVmVerification && joDto.getScreenshotName() != null) {
                screenshotId = UUID.randomUUID().toString();
                screenshotPath = new File(screenshotDir, joDto.getScreenshotName()).toURI().toURL().toExternalForm();
                // The screenshot title uses the source name and the run's finish date text.
                screenshotName = Lang.get("service.reporting.vm.screenshot.name", joDto.getSourceName(), lrFinishDate);
            }

            // The VM entry keeps the last savepoint time and a state converted from the object's
            // last-run state alongside the display properties.
            sourceVms.add(new ReportVmInfoDto(
                    joDto.getVid(),
                    sourceDto.getName(),
                    iconInfo.getOne(),
                    iconInfo.getTwo(),
                    properties,
                    screenshotPath,
                    screenshotName,
                    screenshotId,
                    lastSavePoint,
                    DtoHelperService.convertTo(ReportVmInfoDto.STATE.class, joDto.getLrState())
            ));
        }
        dto.setVmProps(sourceVms);

        // storages for report
        Collection<StorageInfoDto> storages = ji.getStorages();
        // Stays an immutable empty list when the job has no storages; collectDataForJob only reads
        // it.
        List<ReportStorageInfoDto> reportStoragesInfoDtos = Collections.emptyList();

        if (!storages.isEmpty()) {
            reportStoragesInfoDtos = new ArrayList<>();
            for (StorageInfoDto storageInfoDto : storages) {
                // Each storage is handled by the integration of its own hypervisor type, taken
                // from its vid rather than from the job; a null result leaves that storage out of
                // the report.
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(storageInfoDto.getVid());
                ReportStorageInfoDto reportStoragesInfoDto = integrationLocatorService.getIntegrations(ReportingIntegration.class)
                        .get(typeInfo.getHvType()).getReportStorageInfo(storageInfoDto);
                if (reportStoragesInfoDto != null) {
                    reportStoragesInfoDtos.add(reportStoragesInfoDto);
                }
            }
        }
        dto.setStorages(reportStoragesInfoDtos);

        // collect SiteRecovery data
        Collection<SiteRecoveryActionExecutionInfo> lrActionExecutions = ji.getLrActionExecutions();
        List<ReportSiteRecoveryActionInfo> reportSiteRecoveryActionInfos = new ArrayList<>();
        // Action executions may be null, in which case an empty action list is stored.
        if (lrActionExecutions != null) {
            for (SiteRecoveryActionExecutionInfo actionExecution : lrActionExecutions) {
                // States become resource keys by lowercasing the enum name; for example, FAILED
                // becomes service.reporting.site.recovery.item.status.failed.
                String state = actionExecution.getState().name();
                String started = null;
                String finished = null;
                String duration = null;

                // Times are rendered only for timestamps that are present; the duration is
                // finished minus started in milliseconds, so a start of 10:00:00 and a finish of
                // 10:02:30 give 150,000 ms before getDurationStr formats it.
                if (actionExecution.getStarted() != null) {
                    started = DatetimeUtils.getTimeFromDate(actionExecution.getStarted().toDate());
                }
                if (actionExecution.getFinished() != null) {
                    finished = DatetimeUtils.getTimeFromDate(actionExecution.getFinished().toDate());
                    duration = createJobReportOperation.getDurationStr(actionExecution.getFinished().getMillis() - actionExecution.getStarted().getMillis());
                }

                ReportSiteRecoveryActionInfo reportSiteRecoveryActionInfo = new ReportSiteRecoveryActionInfo()
                        .setName(SiteRecoveryActionUtils.getActionName(actionExecution.getActionType()))
                        .setState("service.reporting.site.recovery.item.status." + state.toLowerCase())
                        .setStarted(started)
                        .setFinished(finished)
                        .setDuration(duration);

                List<SiteRecoveryActionItemExecutionInfo> actionItemExecutions = actionExecution.getActionItemExecutions();
                if (actionItemExecutions != null) {
                    List<ReportSiteRecoveryActionItemInfo> reportSiteRecoveryActionItemInfos = new ArrayList<>(actionItemExecutions.size());
                    // The action's local variables are reused and reset to null for each item so
                    // an item without timestamps does not inherit earlier values.
                    for (SiteRecoveryActionItemExecutionInfo actionItemExecution : actionItemExecutions) {
                        state = actionItemExecution.getState().name();
                        started = null;
                        finished = null;
                        duration = null;

                        if (actionItemExecution.getStarted() != null) {
                            started = DatetimeUtils.getTimeFromDate(actionItemExecution.getStarted().toDate());
                        }
                        if (actionItemExecution.getFinished() != null) {
                            finished = DatetimeUtils.getTimeFromDate(actionItemExecution.getFinished().toDate());
                            duration = createJobReportOperation.getDurationStr(actionItemExecution.getFinished().getMillis() - actionItemExecution.getStarted().getMillis());
                        }

                        ReportSiteRecoveryActionItemInfo reportSiteRecoveryActionItemInfo = new ReportSiteRecoveryActionItemInfo()
                                .setName(actionItemExecution.getItemName())
                                .setState("service.reporting.site.recovery.item.status." + state.toLowerCase())
                                .setStarted(started)
                                .setFinished(finished)
                                .setDuration(duration);

                        reportSiteRecoveryActionItemInfos.add(reportSiteRecoveryActionItemInfo);
                    }
                    // Items are attached only when the item list is non-null; otherwise setItems
                    // is not called.
                    reportSiteRecoveryActionInfo.setItems(reportSiteRecoveryActionItemInfos);
                }
                reportSiteRecoveryActionInfos.add(reportSiteRecoveryActionInfo);
            }
        }
        dto.setActionProps(reportSiteRecoveryActionInfos);

        return dto;
    }

    /**
     * Same two-step path as for a job: build headers and rows, then pad rows through toCsvDataDto.
     */
    private ReportCsvSourceDataDto collectInternalSummaryDataForGroup(GroupInfoDto groupInfoDto) throws ReportingServiceException {
        ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> dataToExport = collectSummaryDataForGroup(groupInfoDto);
        return toCsvDataDto(dataToExport);
    }

    /**
     * Produces a single-row table: each header added is paired with a value added to datas in the
     * same step, so the two lists keep equal length. Per hypervisor type, a job-type column
     * appears only when its count is above zero. Every listed job type must have an entry in each
     * per-type map, because a missing one makes intValue throw and the catch wraps it as
     * ReportingServiceException.
     */
    private ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> collectSummaryDataForGroup(GroupInfoDto groupInfoDto) throws ReportingServiceException {
        try {
            List<ImmutablePair<Integer, List<String[]>>> records = new ArrayList<>();

            List<String> headersStr = new ArrayList<>();
            List<String> datas = new ArrayList<>();

            headersStr.add(Lang.get("service.reporting.job.run.header.group.job.last.run.info"));
            // The first column holds the same last-run text that create returns for the group.
            datas.add(String.valueOf(getLastRunStatus(groupInfoDto)));

            Map<ApiConstants.HvType, Map<ApiConstants.JOB_TYPE, Integer>> jobCountMap = groupInfoDto.getJobCount();
            // Iteration follows the key order of the map from GroupInfoDto, which fixes the order
            // of these columns.
            for (ApiConstants.HvType hvType : jobCountMap.keySet()) {
                // The prefix picks hypervisor-specific labels for most job-type columns.
                String hvTypePrefix = CreateJobReportOperation.getHvTypePrefix(hvType);

                Map<ApiConstants.JOB_TYPE, Integer> jobTypeCountMap = jobCountMap.get(hvType);

                Integer backupJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.BACKUP);
                if (backupJobCount.intValue() > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.backup.jobs"));
                    datas.add(String.valueOf(backupJobCount));
                }

                Integer replicationJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REPLICATION);
                if (replicationJobCount.intValue() > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.replication.jobs"));
                    datas.add(String.valueOf(replicationJobCount));
                }

                Integer recoveryJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.RECOVERY_VMS);
                if (recoveryJobCount.intValue() > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.recovery.jobs"));
                    datas.add(String.valueOf(recoveryJobCount));
                }

                Integer recoveryJobTapeCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.RECOVERY_VMS_FROM_TAPE);
                if (recoveryJobTapeCount.intValue() > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.recovery.tape.jobs"));
                    datas.add(String.valueOf(recoveryJobTapeCount));
                }

                Integer recoveryBackupFromJobJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.RECOVERY_BACKUPS_FROM_TAPE);
                if (recoveryBackupFromJobJobCount.intValue() > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.recovery.tape.jobs"));
                    datas.add(String.valueOf(recoveryBackupFromJobJobCount));
                }

                Integer replicaFailoverJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REPLICA_FAILOVER);
                if (replicaFailoverJobCount.intValue() > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.replica.failover.jobs"));
                    datas.add(String.valueOf(replicaFailoverJobCount));
                }

                Integer realtimeReplicaFailoverJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REAL_TIME_REPLICA_FAILOVER);
                if (realtimeReplicaFailoverJobCount.intValue() > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.realtime.replica.failover.jobs"));
                    datas.add(String.valueOf(realtimeReplicaFailoverJobCount));
                }

                Integer replicaFailbackJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REPLICA_FAILBACK);
                if (replicaFailbackJobCount.intValue() > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.replica.failback.jobs"));
                    datas.add(String.valueOf(replicaFailbackJobCount));
                }

                Integer flashVmBootJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.FLASH_BOOT);
                if (flashVmBootJobCount.intValue() > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.flash.boot.jobs"));
                    datas.add(String.valueOf(flashVmBootJobCount));
                }

                // Backup copy and site recovery labels carry no hypervisor prefix, so with several
                // hypervisor types these columns repeat under the same heading.
                Integer backupCopyJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.BACKUP_COPY);
                if (backupCopyJobCount.intValue() > 0) {
                    headersStr.add(Lang.get("service.reporting.group.backup.copy.jobs"));
                    datas.add(String.valueOf(backupCopyJobCount));
                }

                Integer siteRecoveryJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.SITE_RECOVERY);
                if (siteRecoveryJobCount.intValue() > 0) {
                    headersStr.add(Lang.get("service.reporting.group.site.recovery.jobs"));
                    datas.add(String.valueOf(siteRecoveryJobCount));
                }

                Integer oracleDatabaseRecoveryJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.RECOVERY_ORACLE_DATABASE);
                if (oracleDatabaseRecoveryJobCount.intValue() > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.recovery.jobs"));
                    datas.add(String.valueOf(oracleDatabaseRecoveryJobCount));
                }
            }

            // The source VM count adds regular VMs and VM templates; for example, 10 VMs and 2
            // templates give 12.
            headersStr.add(Lang.get("service.reporting.group.source.vms"));
            datas.add(String.valueOf(groupInfoDto.getVmCount() + groupInfoDto.getVmTemplateCount()));

            String[] headers = headersStr.toArray(new String[]{});
            String[] summary = datas.toArray(new String[]{});

            List<String[]> rows = new ArrayList<>();
            rows.add(summary);

            // One group spans all headers, so toCsvRow copies the row unchanged apart from its
            // last cell, which lands in the last column where it already is.
            records.add(new ImmutablePair<>(headers.length, rows));
            return new ImmutablePair<>(headers, records);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Builds the group's last-run text from its four job counters. When exactly one counter is
     * non-zero a dedicated all-OK, all-failed, all-stopped or all-skipped text is used; otherwise
     * parts are joined with comma separators. For example, OK 3, failed 1, stopped 0 and skipped 2
     * give the failed part, a separator, the OK part, then a separator and the skipped part. If
     * there was a last run but all counters are zero, nothing is appended and the not-available
     * label is returned.
     */
    private String getLastRunStatus(GroupInfoDto gi) {
        StringBuilder lastRunStatusStr = new StringBuilder();
        if (gi.isHasLastRun()) {
            int lastRunOK = gi.getLrJobOk(),
                    lastRunFailed = gi.getLrJobFailed(),
                    lastRunStopped = gi.getLrJobStopped(),
                    lastRunSkipped = gi.getLrJobSkipped();
            String separator = ", ";
            if (lastRunOK > 0 && lastRunStopped == 0 && lastRunFailed == 0 && lastRunSkipped == 0)
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_OK", lastRunOK));
            else if (lastRunFailed > 0 && lastRunOK == 0 && lastRunStopped == 0 && lastRunSkipped == 0)
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_FAILED", lastRunFailed));
            else if (lastRunStopped > 0 && lastRunOK == 0 && lastRunFailed == 0 && lastRunSkipped == 0)
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_STOPPED", lastRunStopped));
            else if (lastRunSkipped > 0 && lastRunOK == 0 && lastRunFailed == 0 && lastRunStopped == 0)
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_SKIPPED", lastRunSkipped));
            else {
                if (lastRunFailed > 0) {
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_FAILED", lastRunFailed));
                    lastRunStatusStr.append(separator);
                }
                if (lastRunStopped > 0) {
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_STOPPED", lastRunStopped));
                }
                // A separator before OK is added only after a stopped part, since the failed part
                // already appends its own trailing separator.
                if (lastRunOK > 0) {
                    if (lastRunStopped > 0)
                        lastRunStatusStr.append(separator);
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_OK", lastRunOK));
                }
                if (lastRunSkipped > 0) {
                    lastRunStatusStr.append(separator);
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_SKIPPED", lastRunSkipped));
                }
            }
        } else {
            // Without any last run the group gets a fixed label and none of the counters are read.
            lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN5_1"));
        }
        return lastRunStatusStr.length() > 0 ? lastRunStatusStr.toString() : Lang.get("common.na");
    }

    /**
     * Pads every row to the header width and puts the header row first. Each row group is laid out
     * from offset, which grows by that group's column count, so a second group would start after
     * the first group's columns; the collectors here always produce one group, so offset stays 0.
     */
    private ReportCsvSourceDataDto toCsvDataDto(ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> dataToExport) {
        String[] headers = dataToExport.getOne();
        List<ImmutablePair<Integer, List<String[]>>> values = dataToExport.getTwo();

        List<String[]> records = new ArrayList<>();
        int offset = 0;
        for (ImmutablePair<Integer, List<String[]>> columnCountAndRows : values) {
            // sync count of columns in headers and rows
            List<String[]> toCsvRows = columnCountAndRows.getTwo();
            for (String[] row : toCsvRows) {
                String[] csvRow = toCsvRow(row, headers.length, offset);
                records.add(csvRow);
            }
            offset += columnCountAndRows.getOne();
        }
        // Headers are inserted at index 0 after the rows so the written file starts with them.
        records.add(0, headers);

        return new ReportCsvSourceDataDto(records);
    }

    /**
     * Names the zip with the group file pattern and the given time, then asks
     * CommonUtils.createUniqueFile for a .zip file under the report-data folder.
     */
    public File createZipFile(DateTime dateTime) throws IOException, StorageFolderServiceException {
        String title = Lang.get("service.reporting.group.file.pattern", RenderingUtils.prettyDateEn(dateTime, LocaleUtils.getTimestampFormat7En()));
        String fileName = RenderingUtils.renderFilename(title, "_");
        File targetDir = storageFolderService.getFolder("report-data");

        return CommonUtils.createUniqueFile(targetDir, fileName, ".zip");
    }

    /**
     * Spreads a row over numOfColumn cells: all cells but the last go to the columns from offset
     * onward, and the last cell, the note, always goes to the final column; columns in between
     * stay null. For example, with 12 headers, offset 0 and a 9-cell VM row, columns 0 to 7 get
     * the row's first 8 cells, columns 8 to 10 stay null and column 11 gets the trailing note.
     */
    private String[] toCsvRow(String[] value, int numOfColumn, int offset) {
        String[] csvRow = new String[numOfColumn];
        for (int i = 0; i < numOfColumn; i++) {
            if (i >= offset && i < value.length + offset -1) {
                csvRow[i] = value[i - offset];
            }else if (i == numOfColumn -1) {
                csvRow[i] = value[value.length -1]; //add note in the last column
            }
        }
        return csvRow;
    }

    /**
     * Returns a mutable list of len nulls so row cells can be appended after the leading blanks;
     * len 0 gives an empty list.
     */
    private List<String> addEmptyVal(int len) {
        List<String> arrRsl = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            arrRsl.add(null);
        }
        return arrRsl;
    }

    /**
     * Copies into a new list, keeping order, every entry whose job type is not
     * REAL_TIME_REPLICATION; the copy also lets callers reverse it without touching the service's
     * list.
     */
    private List<JobInfoDto> ignoreRealtimeReplicationJob(List<JobInfoDto> jobInfoListAll) {
        List<JobInfoDto> result = new ArrayList<>();
        for (JobInfoDto jobInfoDto: jobInfoListAll) {
            if (jobInfoDto.getJobType() != ApiConstants.JOB_TYPE.REAL_TIME_REPLICATION) {
                result.add(jobInfoDto);
            }
        }
        return result;
    }
}
