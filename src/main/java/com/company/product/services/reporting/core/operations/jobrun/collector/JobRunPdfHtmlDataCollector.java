/*
 * Builds the data behind PDF and HTML job reports and passes it to the report writer. It covers
 * four layouts: a single job run, a job's history over a date range, a site recovery run, and a
 * group of jobs. create loads run summaries from JobSummaryService and drops real-time replication
 * entries. It then turns each run into a ReportJobInfoDto through collectReportJobInfo, which
 * gathers the header, status properties, per-object rows, storages, site recovery actions and
 * alarm events. History mode, chosen when both dates are set, also sums totals, counts outcomes,
 * computes per-VM statistics and lays the runs out as a weekly calendar. The group path calls
 * collectReportGroupInfo, which repeats the per-run collection for each immediate child job; the
 * results go into a TemplatingContext that is rendered with a named template into a file named
 * after the current client-zone time.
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
import com.company.product.dto.Pair;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.event.mining.call.GetJobAlarmsRequest;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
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
import com.company.product.services.reporting.core.dto.EventDto;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ReportCalendarViewDto;
import com.company.product.services.reporting.core.dto.ReportGroupInfoDto;
import com.company.product.services.reporting.core.dto.ReportJobExecutionByWeekDto;
import com.company.product.services.reporting.core.dto.ReportJobExecutionItemLineDto;
import com.company.product.services.reporting.core.dto.ReportJobGeneralInfoDto;
import com.company.product.services.reporting.core.dto.ReportJobInfoDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportSiteRecoveryActionInfo;
import com.company.product.services.reporting.core.dto.ReportSiteRecoveryActionItemInfo;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.dto.ReportVmInfoDto;
import com.company.product.services.reporting.core.dto.ReportVmStatsInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.writer.PdfHtmlReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.HtmlUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-request state: every field is an injected service, and each call builds its own
 * lists, maps and templating context.
 */
@Service
public class JobRunPdfHtmlDataCollector implements JobRunReportDataCollector {
    @Autowired
    protected GenericResolver gr;
    @Autowired
    private JobSummaryService jobSummaryService;
    @Autowired
    private EventDataMiningService eventDataMiningService;
    @Autowired
    private CreateJobReportOperation createJobReportOperation;
    @Autowired
    private PdfHtmlReportWriter writer;
    @Autowired
    protected StorageFolderService storageFolderService;
    @Autowired
    protected BrandingResolver brandingResolver;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private EventService eventService;
    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    /**
     * Template names handed to ReportPdfHtmlSourceDataDto. TEMPLATE_GROUP is also the context
     * variable name that holds the group data, so the template and this constant have to agree.
     */
    private static final String TEMPLATE_JOB = "job";
    private static final String TEMPLATE_JOB_HISTORY = "job-history";
    private static final String TEMPLATE_SITE_RECOVERY = "site-recovery";
    private static final String TEMPLATE_GROUP = "group";
    /**
     * The LR_* keys are written into each run's mainProps by collectReportJobInfo and read back by
     * create and collectReportGroupInfo. Renaming one changes both the writing and the lookups,
     * which then find null.
     */
    private static final String LR_START = "service.reporting.job.started";
    private static final String LR_FINISH = "service.reporting.job.finished";
    private static final String LR_STATUS = "service.reporting.job.status";
    private static final String LR_JOB_PRIORITY = "service.reporting.job.priority";

    /**
     * Only PDF and HTML are accepted. Any other output type, or null, gives false.
     */
    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.PDF || outputType == ReportingConstants.OUTPUT_TYPE.HTML;
    }

    @Override
    public CreateJobReportResponse create(Job job, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType, @N Long jobExecutionId, @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException {
        try {
            // History mode needs both bounds. With only one date set, the report uses the
            // single-run layout, yet the set date is still passed to getJobInfo when no execution
            // id is given.
            boolean historyMode = (startDate != null && finishDate != null);
            // convert and render data using template
            boolean isSiteRecovery = job.isSiteRecovery();
            TemplatingContext context = new TemplatingContext();
            // The current time in the client's zone, shared by every run header's timestamp and
            // the file name. All of them therefore show the same moment.
            DateTime nowTz = new DateTime().withZone(clientZone);

            List<JobInfoDto> jobInfoListAll;
            // An explicit execution id takes precedence over the date range for picking the data.
            // That one execution is wrapped in a single-element list so the rest of the method
            // handles both paths the same way.
            if (jobExecutionId != null) {
                JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
                jobInfoListAll = CollectionUtils.arl(jobSummaryService.createJobInfoFor(job, clientZone, jobExecution));
            } else
                jobInfoListAll = jobSummaryService.getJobInfo(job, clientZone, startDate, finishDate, null);

            // The filter returns a new list, so the reversal below does not touch the service's
            // list. After reversal, index 0 holds what was the last entry the service returned,
            // and the loop, counter and calendar all follow this reversed order.
            List<JobInfoDto> jobInfoList = ignoreRealtimeReplicationJob(jobInfoListAll);
            if (jobInfoList.size() > 1) Collections.reverse(jobInfoList);

            List<ReportJobInfoDto> reportInfoList = new ArrayList<>(jobInfoList.size());
            // Runs are numbered from 1 in loop order. The number feeds each run's uuid and, in
            // history mode, the key of jobReportInfoMap.
            int counter = 0;

            ReportGroupInfoDto historyReport = null;

            // job history specific items - created and filled if historyMode==true
            Map<Long, List<ReportJobInfoDto>> jobReportInfoMap = null;
            List<ReportVmInfoDto> reportVmInfoDtos = null;
            List<ReportVmInfoDto> reportVmTemplateInfoDtos = null;
            List<EventDto> events = null;
            // The totals and outcome counters are only filled in history mode. In single-run mode
            // they stay zero and unused.
            long totalDuration = 0L;
            long totalDataTransferred = 0L;
            long totalSpeed = 0L;
            int jobRunOk = 0;
            int jobRunFailed = 0;
            int jobRunStopped = 0;
            int jobRunSkipped = 0;
            int jobInfoListSize = jobInfoList.size();

            // The logo path is resolved once and handed to every run's header instead of being
            // looked up per run.
            String logoPath = brandingResolver.getLogoPath();

            if (historyMode) {
                // init specific vars
                historyReport = new ReportGroupInfoDto().setCreateDate(nowTz);
                jobReportInfoMap = new LinkedHashMap<>();
                reportVmInfoDtos = new ArrayList<>();
                reportVmTemplateInfoDtos = new ArrayList<>();
                events = new ArrayList<>();
            }

            for (JobInfoDto jobInfo : jobInfoList) {
                counter++;
                ReportJobInfoDto reportInfo = collectReportJobInfo(jobInfo, nowTz, clientZone, counter, logoPath);

                // pre-process job history specific data
                if (historyMode) {
                    // Sums are kept in longs across all runs. Speeds are summed as well, so the
                    // average speed below is the mean of per-run speeds, not total data over total
                    // time.
                    totalDuration += jobInfo.getLrDurationMs();
                    totalDataTransferred += jobInfo.getLrData();
                    totalSpeed += jobInfo.getLrSpeed();
                    // Only the four finished outcomes are counted. A run whose last state is
                    // anything else, for example RUNNING or WAITING_SCHEDULE, aborts the whole
                    // history report with FeatureNotSupportedException, which the outer catch
                    // wraps.
                    switch (jobInfo.getLrState()) {
                        case OK:
                            jobRunOk++;
                            break;
                        case FAILED:
                            jobRunFailed++;
                            break;
                        case STOPPED:
                            jobRunStopped++;
                            break;
                        case SKIPPED:
                            jobRunSkipped++;
                            break;
                        default:
                            throw new FeatureNotSupportedException("unsupported state: " + jobInfo.getLrState());
                    }
                    // Each run gets its own one-element list, so the history template sees one map
                    // entry per run.
                    List<ReportJobInfoDto> reportJobInfoDtos = new ArrayList<>(1);
                    reportJobInfoDtos.add(reportInfo);
                    // The key is job id plus the run counter. For job id 40 with three runs, the
                    // keys are 41, 42 and 43: unique within one report, and the LinkedHashMap
                    // keeps them in loop order.
                    jobReportInfoMap.put(job.getId() + counter, reportJobInfoDtos);
                    // These flattened lists of every run's VM and template rows feed the per-VM
                    // statistics. collectReportJobInfo always sets vmProps, but it sets template
                    // props only when a run had templates, hence the null check.
                    reportVmInfoDtos.addAll(reportInfo.getVmProps());
                    if (reportInfo.getVmTemplateProps() != null) {
                        reportVmTemplateInfoDtos.addAll(reportInfo.getVmTemplateProps());
                    }
                    // collectEvents always returns a list, possibly empty, so every run's alarms
                    // can be appended without a check.
                    events.addAll(reportInfo.getEvents());
                }

                reportInfoList.add(reportInfo);
            }

            ReportJobInfoDto lastReportInfo = reportInfoList.get(0); // information of the job's last run
            // collectReportJobInfo puts LR_STATUS in every branch, so this lookup finds a value.
            // The status text is returned in the response next to the generated report.
            String lastRunStatus = lastReportInfo.getMainProps().get(LR_STATUS).toString();
            String fileName;
            SourceDataDto data;
            if (historyMode) {
                // prepare history report total values
                String averageDuration = createJobReportOperation.getDurationStr(jobInfoListSize > 1 ? totalDuration / jobInfoListSize : totalDuration);
                long averageSpeed = jobInfoListSize > 1 ? totalSpeed / jobInfoListSize : totalSpeed;
                // The summary pairs are given in sequence to lmap. Start and finish are shown in
                // the client zone, and the run line carries the run count plus the OK, failed,
                // stopped and skipped counts in that order.
                Map<Object, Object> mainProps = CollectionUtils.lmap(
                        /* 1 */ "service.reporting.job.history.summary.start", RenderingUtils.prettyDate(startDate.withZone(clientZone), LocaleUtils.getTimestampFormat3()),
                        /* 2 */ "service.reporting.job.history.summary.end", RenderingUtils.prettyDate(finishDate.withZone(clientZone), LocaleUtils.getTimestampFormat3()),
                        /* 3 */ "service.reporting.job.history.summary.job.run", Lang.get("service.reporting.job.history.summary.job.run.value",
                                jobInfoListSize, jobRunOk, jobRunFailed, jobRunStopped, jobRunSkipped
                        ),
                        /* 4 */ "service.reporting.job.history.summary.total.transferred.and.average.speed", createJobReportOperation.getTransferredAndAvgSpeedStr(totalDataTransferred, averageSpeed),
                        /* 5 */ "service.reporting.job.history.summary.average.duration", averageDuration
                );

                List<ReportVmStatsInfoDto> reportVmTemplateStatsInfoDtos = null;
                // Statistics are built for the VMs of the last run only, matching each of them
                // against the rows of every run in the range.
                List<ReportVmStatsInfoDto> reportVmStatsInfoDtos = getReportVMStatsInfoDtos(clientZone, lastReportInfo.getVmProps(), reportVmInfoDtos);
                // Template statistics stay null unless some run had template rows and the last run
                // has template props too.
                if (!reportVmTemplateInfoDtos.isEmpty() && lastReportInfo.getVmTemplateProps() != null) {
                    reportVmTemplateStatsInfoDtos = getReportVMStatsInfoDtos(clientZone, lastReportInfo.getVmTemplateProps(), reportVmTemplateInfoDtos);
                }

                // The object type label uses the hypervisor prefix of the first entry in the
                // reversed list, the same run as lastReportInfo.
                String jobObjectType = Lang.get(CreateJobReportOperation.getHvTypePrefix(jobInfoList.get(0).getHvType()) + "service.reporting.job.object.type");
                // The calendar is built from the JobInfoDto list, not from the report rows,
                // because it needs raw run dates and object states.
                ReportCalendarViewDto calendarView = new ReportCalendarViewDto().
                        setTitle(Lang.get("service.reporting.calendar.view"))
                        .setJobExecutionByWeeks(getReportJobExecutionByWeeks(jobInfoList));
                // create specific data source for "Job History" report
                historyReport.setHeaderInfo(lastReportInfo.getHeaderInfo())
                        .setVmStats(reportVmStatsInfoDtos)
                        .setMainProps(mainProps)
                        .setJobCount(reportInfoList.size())
                        .setJobProps(jobReportInfoMap)
                        .setJobObjectType(null != jobObjectType ? jobObjectType : "")
                        .setProcessedVms(lastReportInfo.getProcessedVms())
                        .setStorages(lastReportInfo.getStorages())
                        .setShowCalendarView(!DatetimeUtils.isSameDay(startDate, finishDate))
                        .setCalendarView(calendarView)
                        .setEvents(events)
                        .setVmTemplateStats(reportVmTemplateStatsInfoDtos)
                        .setProcessedVmTemplates(lastReportInfo.getProcessedVmTemplates());
                // The history data combines the last run's header, processed labels and storages
                // with the range summary and VM statistics. Its calendar flag is true only when
                // start and finish fall on different days.
                context.putVariable("historyReport", historyReport);
                // The full per-run list is exposed as well, so the history template can reach
                // every run, not only the summary.
                context.putVariable("jobProps", reportInfoList);
                // The file name embeds the current time in a fixed English format. renderFilename
                // with "_" then prepares the text for use as a file name.
                fileName = Lang.get("service.reporting.job.history.file.pattern",
                        RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat3En()));
                fileName = RenderingUtils.renderFilename(fileName, "_");
                data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_JOB_HISTORY);
            } else {
                // The single-run template receives only the run at index 0. Any other entries
                // loaded for the job are collected but not rendered.
                context.putVariable("job", lastReportInfo);

                // prepare the file name
                String fileNamePatternKey = isSiteRecovery ? "service.reporting.site.recovery.file.pattern" : "service.reporting.job.file.pattern";
                fileName = Lang.get(fileNamePatternKey, RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat3En()));
                fileName = RenderingUtils.renderFilename(fileName, "_");
                String templateName = isSiteRecovery ? TEMPLATE_SITE_RECOVERY : TEMPLATE_JOB;
                data = new ReportPdfHtmlSourceDataDto(context, templateName);
            }

            // Rendering happens only after all data is collected. A failure anywhere above leaves
            // no partial file from this method.
            GeneratedReport report = writer.write(fileName, outputType, data);
            // A job report always reports a job count of 1, while the group path reports its child
            // job count.
            return new CreateJobReportResponse(report, lastRunStatus, 1);
        } catch (Throwable t) {
            // Every Throwable, including unchecked exceptions and errors from the services,
            // reaches callers as ReportingServiceException.
            throw new ReportingServiceException(t);
        }
    }

    @Override
    public CreateJobReportResponse create(@N Group group, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType, @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException {
        try {
            // Group reports support only the last-run layout. Passing both dates ends the call
            // with FeatureNotSupportedException, which is then wrapped like any other failure.
            boolean historyMode = (startDate != null && finishDate != null);
            if (historyMode) {
                throw new FeatureNotSupportedException("unsupported CSV format for History Job report");
            }
            // convert and render data using template
            TemplatingContext context = new TemplatingContext();

            GroupInfoDto groupInfo = jobSummaryService.getGroupInfoForReport(group, clientZone, true, startDate, finishDate, true);
            // The group header, status line and per-job data all come from collectReportGroupInfo.
            // This method only wraps that data in a context and renders it.
            ReportGroupInfoDto reportInfo = collectReportGroupInfo(groupInfo, clientZone, startDate, finishDate, sendToMail);
            context.putVariable(TEMPLATE_GROUP, reportInfo);
            String lastRunStatus = reportInfo.getLastRunStatus();
            // The job count is the length of the group's immediate child id array, so null ids
            // skipped during collection are still counted here.
            Integer lastJobCount = reportInfo.getJobCount();
            // prepare the file name
            String fileName = Lang.get(historyMode ? "service.reporting.group.history.file.pattern"
                            : "service.reporting.group.file.pattern",
                    RenderingUtils.prettyDateEn(reportInfo.getCreateDate(), LocaleUtils.getTimestampFormat3En()));
            fileName = RenderingUtils.renderFilename(fileName, "_");
            ReportPdfHtmlSourceDataDto data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_GROUP);
            GeneratedReport report = writer.write(fileName, outputType, data);
            return new CreateJobReportResponse(report, lastRunStatus, lastJobCount);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    private ReportJobInfoDto collectReportJobInfo(JobInfoDto ji, DateTime nowTz, DateTimeZone clientZone, int counter, String logoPath) throws JobSummaryServiceException, StorageFolderServiceException, MalformedURLException, ReportingServiceException, EventServiceException {
        // A run counts as a real site recovery run only when its last run type is RUN. Otherwise
        // it is treated as a test, which changes the report name, run type label and RTO check.
        boolean isSiteRecovery = ji.getJobType().equals(ApiConstants.JOB_TYPE.SITE_RECOVERY);
        boolean isRunSiteRecovery = isSiteRecovery && ApiConstants.SITE_RECOVERY_RUN_TYPE.RUN.equals(ji.getLrSiteRecoveryRunType());
        ReportJobInfoDto dto = new ReportJobInfoDto();
        String processedVmKey = "";
        String jobType = "";
        String hvTypePrefix = CreateJobReportOperation.getHvTypePrefix(ji.getHvType());
        // The icon index starts from a per-job-type base and then gets a status offset below. Job
        // types not listed keep base 0, an empty type label and an empty processed key.
        int icon = 0;
        boolean hasVmVerification = false;
        dto.setJobType(ji.getJobType());
        // processedVmKey is used later both as a label key for the processed-objects line and as
        // the key of the VM info map. SITE_RECOVERY leaves it empty.
        switch (ji.getJobType()) {
            case REPLICATION:
            case REAL_TIME_REPLICATION:
                processedVmKey = hvTypePrefix + "service.reporting.replicated";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.replication");
                icon = 4;
                break;
            case FILE_LEVEL:
                processedVmKey = Lang.get(hvTypePrefix + "service.reporting.filelevel.backedup", ji.getVmCount());
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.filelevel.backup");
                icon = 8;
                break;
            case BACKUP:
                processedVmKey = hvTypePrefix + "service.reporting.backedup";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.backup");
                icon = 8;
                break;
            case BACKUP_COPY:
                processedVmKey = "service.reporting.copied";
                jobType = Lang.get("service.reporting.type.backup.copy");
                icon = 16;
                break;
            case RECOVERY_VMS:
            case RECOVERY_ORACLE_DATABASE:
                processedVmKey = hvTypePrefix + "service.reporting.recovered";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.recovery");
                icon = 12;
                break;
            case REPLICA_FAILOVER:
                processedVmKey = hvTypePrefix + "service.reporting.recovered";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.replica.failover");
                icon = 28;
                break;
            case REAL_TIME_REPLICA_FAILOVER:
                processedVmKey = hvTypePrefix + "service.reporting.recovered";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.realtime.replica.failover");
                icon = 28;
                break;
            case FLASH_BOOT:
                processedVmKey = hvTypePrefix + "service.reporting.recovered";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.flash.boot");
                icon = 34;
                break;
            case SITE_RECOVERY:
                jobType = Lang.get("service.reporting.type.site.recovery");
                icon = 24;
                break;
            case RECOVERY_VMS_FROM_TAPE:
                processedVmKey = hvTypePrefix + "service.reporting.recovered";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.recovery.tape");
                icon = 4;
                break;

            case RECOVERY_BACKUPS_FROM_TAPE:
                processedVmKey = "service.reporting.copied";
                jobType = Lang.get("service.reporting.type.recovery.backups.from.tape");
                icon = 4;
                break;

            case REPLICA_FAILBACK:
                processedVmKey = hvTypePrefix + "service.reporting.recovered";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.replica.failback");
                icon = 28;
                break;
        }

        // The status offset picks one of four icons within the type's block. For example, BACKUP
        // with base 8 and RED status gives index 10, and REPLICA_FAILOVER with base 28 and GRAY
        // gives 31.
        switch (ji.getStatus()) {
            case GREEN:
                icon += 0;
                break; // first "green" icon
            case YELLOW:
                icon++;
                break; // second "yellow" icon
            case RED:
                icon += 2;
                break; // third "red" icon
            case GRAY:
                icon += 3;
                break; // fourth "gray" icon
        }

        HeaderInfoDto headerInfoDto = new HeaderInfoDto().setIconPos(icon)
                .setTimestamp(RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat3()))
                .setLogo(logoPath)
                .setLine1(ji.getName())
                .setLine2(jobType);
        // Only site recovery headers carry a report name, which depends on whether the last run
        // was a real run or a test.
        if (isSiteRecovery) {
            String reportName = Lang.get(isRunSiteRecovery ? "service.reporting.site.recovery.execution.name"
                    : "service.reporting.site.recovery.test.name");
            headerInfoDto.setReportName(reportName);
        }
        // The uuid combines the job id with the run counter, for example "job40-3" for the third
        // run of job 40. Runs of the same job in one report therefore get distinct ids.
        dto.setId(ji.getId())
                .setUuid("job" + ji.getId() + "-" + counter)
                .setHeaderInfo(headerInfoDto);

        String lrFinishDate = null;
        // Runs that never executed skip all timing and status properties and get only a "no runs"
        // status entry.
        if (ji.isHasLastRun()) {
            String lrStatus;
            // Waiting and running states are reported with the success text. States not listed
            // fall back to the n/a text.
            switch (ji.getLrState()) {
                case OK:
                case WAITING_DEMAND:
                case WAITING_SCHEDULE:
                case RUNNING:
                    lrStatus = Lang.get("service.reporting.success");
                    break;
                case FAILED:
                    // Site recovery messages count actions, while other jobs count VMs. Both pass
                    // four numbers in the same order: succeeded or ok, failed, stopped, skipped.
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.failed", ji.getLrActionSucceed(), ji.getLrActionFailed(), ji.getLrActionStopped(), ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.failed", ji.getLrVmOk(), ji.getLrVmFailed(), ji.getLrVmStopped(), ji.getLrVmSkipped());
                    }
                    break;
                case STOPPED:
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.stopped", ji.getLrActionSucceed(), ji.getLrActionFailed(), ji.getLrActionStopped(), ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.stopped", ji.getLrVmOk(), ji.getLrVmFailed(), ji.getLrVmStopped(), ji.getLrVmSkipped());
                    }
                    break;
                case SKIPPED:
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.skipped", ji.getLrActionSucceed(), ji.getLrActionFailed(), ji.getLrActionStopped(), ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.skipped", ji.getLrVmOk(), ji.getLrVmFailed(), ji.getLrVmStopped(), ji.getLrVmSkipped());
                    }
                    break;
                default:
                    lrStatus = Lang.get("common.na");
                    break;
            }

            Map<Object, Object> mainProps = new LinkedHashMap<>();
            // A missing priority becomes the n/a text, so lrJobPriority is never null.
            String lrJobPriority = (ji.getLrJobPriority() == null) ? Lang.get("common.na") : String.valueOf(ji.getLrJobPriority());
            String lrStartDate = RenderingUtils.prettyDate(ji.getLrDate().withZone(clientZone), LocaleUtils.getTimestampFormat3());
            // An unfinished run shows n/a as its finish time. The value is kept outside this block
            // because screenshot names below reuse it.
            lrFinishDate = ji.getLrFinishDate() == null ? Lang.get("common.na") : RenderingUtils.prettyDate(ji.getLrFinishDate().withZone(clientZone), LocaleUtils.getTimestampFormat3());
            String durationStr = createJobReportOperation.getDurationStr(ji.getLrDurationMs());
            // Non-site-recovery runs list status, priority, optional verification, start, finish,
            // transfer and duration. The LinkedHashMap keeps that insertion order.
            if (!isSiteRecovery) {
                mainProps.put(LR_STATUS, lrStatus);
                mainProps.put(LR_JOB_PRIORITY, lrJobPriority);
                // Verification is shown when at least one object has a verification state and the
                // job's verification type is not NONE. The flag also controls screenshots and
                // per-object verification rows further down.
                for (JobObjectInfoDto joDto : ji.getObjects()) {
                    if (joDto.getVerificationState() != null && !ApiConstants.VM_VERIFICATION_TYPE.NONE.equals(ji.getVmVerificationType())) {
                        hasVmVerification = true;
                        break;
                    }
                }
                // Only boot and screenshot verification add a row. Any other verification type
                // sets the flag but adds no job-level entry.
                if (hasVmVerification) {
                    String lastVerification = createJobReportOperation.getJobVerificationStatus(ji, false);
                    if (ApiConstants.VM_VERIFICATION_TYPE.BOOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                        mainProps.put("service.reporting.vm.verification.boot", lastVerification);
                    } else if (ApiConstants.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                        mainProps.put("service.reporting.vm.verification.screenshot", lastVerification);
                    }
                }
                mainProps.put(LR_START, lrStartDate);
                mainProps.put(LR_FINISH, lrFinishDate);
                String transferredAndAvgSpeedStr = createJobReportOperation.getTransferredAndAvgSpeedStr(ji.getLrData(), ji.getLrSpeed());
                mainProps.put("service.reporting.transferred.and.average.speed", transferredAndAvgSpeedStr);
                mainProps.put("service.reporting.duration", durationStr);
            } else { // site recovery
                // The run type label uses the same RUN test as isRunSiteRecovery. Every other
                // value, including null, is shown as a test.
                String siteRecoveryRunType = ApiConstants.SITE_RECOVERY_RUN_TYPE.RUN.equals(ji.getLrSiteRecoveryRunType())
                    ? Lang.get("service.reporting.site.recovery.run.type.run") : Lang.get("service.reporting.site.recovery.run.type.test");
                mainProps.put("service.reporting.site.recovery.run.type", siteRecoveryRunType);
                mainProps.put(LR_STATUS, lrStatus);
                mainProps.put(LR_START, lrStartDate);
                mainProps.put(LR_FINISH, lrFinishDate);
                mainProps.put("service.reporting.duration", durationStr);
                // Priority is added only when the job's actions support it. The null check never
                // fails, because lrJobPriority falls back to the n/a text.
                if (SiteRecoveryActionUtils.hasActionSupportJobPriority(ji.getActions()) && lrJobPriority != null) {
                    mainProps.put(LR_JOB_PRIORITY, lrJobPriority);
                }
                // The RTO check is made only for test runs that have an objective. Real runs never
                // get an RTO line.
                if (!isRunSiteRecovery && ji.getLrRecoveryTimeObjective() != null) {
                    String rtoStr;
                    Integer lrRecoveryTimeObjective = ji.getLrRecoveryTimeObjective();
                    String rtoTimeStr;
                    long rtoDurationMs;
                    if (ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE.HOUR.equals(ji.getLrRecoveryTimeObjectiveType())) {
                        rtoTimeStr = Lang.get("service.rendering.E_HR", lrRecoveryTimeObjective);
                        // The objective is turned into milliseconds for comparison with the run
                        // duration. For example, 2 hours gives 7,200,000 ms and 30 minutes gives
                        // 1,800,000 ms.
                        rtoDurationMs = lrRecoveryTimeObjective * 60 * 60 * 1000;
                    } else {
                        rtoTimeStr = Lang.get("service.rendering.E_MIN", lrRecoveryTimeObjective);
                        rtoDurationMs = lrRecoveryTimeObjective * 60 * 1000;
                    }
                    // The check passes when the duration is equal to or below the objective. A
                    // 2-hour objective passes a run of 7,200,000 ms and fails one of 7,200,001 ms.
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
            // Without a last run, mainProps holds only LR_STATUS. Group collection reads the
            // missing start and finish as null and shows "not executed".
            String lrStatus = Lang.get("service.reporting.no.runs");
            dto.setMainProps(CollectionUtils.map(LR_STATUS, lrStatus));
        }

        // The processed labels appear only when the job has objects or templates. They are null
        // otherwise.
        dto.setProcessedVms(ji.getVmCount() > 0 ? Lang.get(processedVmKey) : null);
        dto.setProcessedVmTemplates(ji.getVmTemplateCount() > 0 ? Lang.get("service.reporting.template.backedup") : null);

        // add job objects - vm_props.
        List<ReportVmInfoDto> sourceVms = new ArrayList<>(4);
        List<ReportVmInfoDto> sourceVmTemplates = new ArrayList<>(4);
        List<JobObjectInfoDto> jobObjects = ji.getObjects();
        // The screenshot folder is looked up only when verification is shown, since screenshots
        // are attached only in that case.
        File screenshotDir = hasVmVerification ? storageFolderService.getFolder("screenshot-data") : null;

        // The reporting integration is chosen by the job's hypervisor type. It decides which
        // optional rows appear, how icons are named and whether an object counts as a template.
        ReportingIntegration reportingIntegration = integrationLocatorService.getIntegrations(ReportingIntegration.class)
                .get(DtoHelperService.convertTo(CommonConstants.HvType.class, ji.getHvType()));
        for (JobObjectInfoDto joDto : jobObjects) {
            Map<String, Object> properties = new LinkedHashMap<>(5);
            // Each object's source and target details come from its summary, addressed by the job
            // vid, the object vid and the object's last-run step vid.
            JobObjectSummary joSummaryDto = jobSummaryService.getSummaryInfo(ji.getVid(), joDto.getVid(), joDto.getLrStepVid());
            MappedItem sourceDto = joSummaryDto.getSource();
            MappedItem targetDto = joSummaryDto.getTarget();

            // run state
            String runStr = getLrStateJobObjectDescription(joDto.getLrState());
            // icon
            Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getIconAndPos(com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24, sourceDto.getVid(), sourceDto.getSubType(),
                    joDto.getLrState(), reportingIntegration::getIconNameFor);

            // main properties
            properties.put("service.reporting.vm.last.run", runStr);
            // Per-object properties are inserted in display order: last run state, transfer and
            // speed, duration, total duration, then optional rows, source, target and restore
            // points.
            String durationStr = createJobReportOperation.getDurationStr(joDto.getLrDuration());
            String totalDurationStr = createJobReportOperation.getDurationStr(joDto.getLrTotalDuration());
            String transferredAndAvgSpeedStr = createJobReportOperation.getTransferredAndAvgSpeedStr(joDto.getLrDataTransferredUncompressed(), joDto.getLrSpeed());
            String bandwidthLimit = createJobReportOperation.getBandwidthLimitStr(joDto.getLrBandwidthLimit());
            properties.put("service.reporting.transferred.and.average.speed", transferredAndAvgSpeedStr); // 1
            properties.put("service.reporting.duration", durationStr); // 2
            properties.put("service.reporting.total.duration", totalDurationStr);
            // Bandwidth limit and transport mode rows appear only when the integration supports
            // them; transport mode also depends on the job type and the object.
            if (reportingIntegration.isBandwidthLimitSupported()) {
                properties.put("service.reporting.bandwidth.limit", bandwidthLimit); // 3
            }
            if (reportingIntegration.isTransportModeSupported(ji.getJobType(), joDto)) {
                properties.put("service.reporting.transport.mode", createJobReportOperation.getTransportModesStr(joDto.getLrTransporterModes())); // 4
            }
            if (hasVmVerification) {
                boolean isVmTemplate = reportingIntegration.isSourceVmTemplate(joDto);
                String verificationStr = createJobReportOperation.getVmVerificationStatus(joDto.getLrState(), joDto.getVerificationState(), false, isVmTemplate);
                if (ApiConstants.VM_VERIFICATION_TYPE.BOOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                    properties.put("service.reporting.vm.verification.boot", verificationStr);
                } else if (ApiConstants.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                    properties.put("service.reporting.vm.verification.screenshot", verificationStr);
                }
            }
            // Source and target paths are rendered from the summary items, not from the job object
            // itself.
            properties.put("service.reporting.vm.source", createJobReportOperation.renderPathValue(sourceDto));
            properties.put("service.reporting.vm.target", createJobReportOperation.renderPathValue(targetDto));

            // The target's last savepoint is used when it exists and the object has a state, or
            // when the object failed; otherwise the source's savepoint is used. A failed object
            // without a target timestamp therefore gets null.
            DateTime lastSavePoint = (null != targetDto.getLastSavepointTimestamp() && null != joDto.getLrState())
                    || ApiConstants.JOB_OBJECT_STATE.FAILED == joDto.getLrState()
                    ? targetDto.getLastSavepointTimestamp() : sourceDto.getLastSavepointTimestamp();

            // Restore point rows are added only for replication, backup, backup copy and
            // file-level jobs. Recovery and failover objects have no such rows.
            if (ApiConstants.JOB_TYPE.REPLICATION == ji.getJobType() || ApiConstants.JOB_TYPE.BACKUP == ji.getJobType()
                    || ApiConstants.JOB_TYPE.BACKUP_COPY == ji.getJobType() || ApiConstants.JOB_TYPE.FILE_LEVEL == ji.getJobType()) {
                String recPointsStr = "";
                String lastPointBackupTypeStr = null;
                // A point count is shown only when a save point time exists and the target holds
                // at least one point. Otherwise both rows use the empty or no-data texts.
                if (null != lastSavePoint && targetDto.getSavepointCount() > 0) {
                    recPointsStr = Lang.get("service.reporting.vm.rec.points.pattern", targetDto.getSavepointCount(), RenderingUtils.prettyDate(lastSavePoint.withZone(clientZone), LocaleUtils.getTimestampFormat9()));
                    lastPointBackupTypeStr = targetDto.getLocalizedLastSavepointBackupType();
                } else {
                    recPointsStr = Lang.get("service.reporting.vm.rec.points.empty");
                    lastPointBackupTypeStr = Lang.get("service.reporting.no.data");
                }
                properties.put("service.reporting.vm.rec.points", recPointsStr); // 5

                // The target is cast to MappedItemDto to read its parent vid. The summary must
                // return that implementation here, or a ClassCastException aborts the report.
                boolean showBackupType = createJobReportOperation.showBackupType(((MappedItemDto) targetDto).getParentVid(), ji.getJobType());
                if (showBackupType && lastPointBackupTypeStr != null) {
                    properties.put("service.reporting.vm.rec.last.point.backup.type", lastPointBackupTypeStr); // 6
                }
            }

            // screenshot
            String screenshotPath = null;
            String screenshotId = null;
            String screenshotName = null;
            // Each screenshot gets a random id plus a file URL inside the screenshot folder. Its
            // caption combines the object's source name with the run's finish text computed above.
            if (hasVmVerification && joDto.getScreenshotName() != null) {
                screenshotId = UUID.randomUUID().toString();
                screenshotPath = new File(screenshotDir, joDto.getScreenshotName()).toURI().toURL().toExternalForm();
                screenshotName = Lang.get("service.reporting.vm.screenshot.name", joDto.getSourceName(), lrFinishDate);
            }

            // Objects are split by the integration's template check. Templates go to a separate
            // list, so they appear in their own section and statistics.
            if (reportingIntegration.isSourceVmTemplate(joDto)) {
                sourceVmTemplates.add(new ReportVmInfoDto(joDto.getVid(),
                        sourceDto.getName(), iconInfo.getOne(), iconInfo.getTwo(), properties,
                        screenshotPath, screenshotName, screenshotId, lastSavePoint, DtoHelperService.convertTo(ReportVmInfoDto.STATE.class, joDto.getLrState())));
            } else {
                sourceVms.add(new ReportVmInfoDto(joDto.getVid(),
                        sourceDto.getName(), iconInfo.getOne(), iconInfo.getTwo(), properties,
                        screenshotPath, screenshotName, screenshotId, lastSavePoint, DtoHelperService.convertTo(ReportVmInfoDto.STATE.class, joDto.getLrState())));
            }
        }
        // VM rows are always set, even when empty. History mode relies on that when it adds every
        // run's rows without a null check.
        dto.setVmProps(sourceVms);

        // Each info map is keyed by its section's label key and stays empty when the section has
        // no rows. Template props are set only when templates exist.
        Map<Object, Object> vmInfoMap = new LinkedHashMap<>();
        Map<Object, Object> vmTemplateInfoMap = new LinkedHashMap<>();
        if (!sourceVms.isEmpty()) {
            vmInfoMap.put(processedVmKey, sourceVms);
        }
        if (!sourceVmTemplates.isEmpty()) {
            vmTemplateInfoMap.put("service.reporting.template.backedup", sourceVmTemplates);
            dto.setVmTemplateProps(sourceVmTemplates);
        }
        dto.setVmInfoProps(vmInfoMap);
        dto.setVmTemplateInfoProps(vmTemplateInfoMap);
        // Storage rows come from the integration of each storage's own hypervisor type, not the
        // job's. Storages for which the integration returns null are left out.
        Collection<StorageInfoDto> storages = ji.getStorages();
        // An empty job storage collection yields the immutable empty list. Callers may read it or
        // add it to other lists, but they must not add to it.
        List<ReportStorageInfoDto> reportStoragesInfoDtos = Collections.emptyList();
        if (!storages.isEmpty()) {
            reportStoragesInfoDtos = new ArrayList<>();
            for (StorageInfoDto storageInfoDto : storages) {
                // The hypervisor type of a storage is derived from its vid before its integration
                // is looked up.
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(storageInfoDto.getVid());
                ReportStorageInfoDto reportStoragesInfoDto = integrationLocatorService.getIntegrations(ReportingIntegration.class)
                    .get(typeInfo.getHvType()).getReportStorageInfo(storageInfoDto);
                if (reportStoragesInfoDto != null) {
                    reportStoragesInfoDtos.add(reportStoragesInfoDto);
                }
            }
        }
        dto.setStorages(reportStoragesInfoDtos);
        // Site recovery action executions become report rows with nested item rows. Jobs without
        // actions return null here and end up with an empty list.
        Collection<SiteRecoveryActionExecutionInfo> lrActionExecutions = ji.getLrActionExecutions();
        List<ReportSiteRecoveryActionInfo> reportSiteRecoveryActionInfos = new ArrayList<>();
        if (lrActionExecutions != null) {
            for (SiteRecoveryActionExecutionInfo actionExecution : lrActionExecutions) {
                // The state key is built from the enum name in lower case, so a FAILED state maps
                // to the "...item.status.failed" key.
                String state = actionExecution.getState().name();
                String started = null;
                String finished = null;
                String duration = null;
                if (actionExecution.getStarted() != null) {
                    started = DatetimeUtils.getTimeFromDate(actionExecution.getStarted().toDate());
                }
                if (actionExecution.getFinished() != null) {
                    finished = DatetimeUtils.getTimeFromDate(actionExecution.getFinished().toDate());
                    // The duration is computed only for finished actions and needs a start time
                    // too; an action with a finish but no start would throw here.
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
                    for (SiteRecoveryActionItemExecutionInfo actionItemExecution : actionItemExecutions) {
                        // The action's locals are reused for its items. This is harmless because
                        // the action row was already built from them before the item loop starts.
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
                    reportSiteRecoveryActionInfo.setItems(reportSiteRecoveryActionItemInfos);
                }
                reportSiteRecoveryActionInfos.add(reportSiteRecoveryActionInfo);
            }
        }
        dto.setActionProps(reportSiteRecoveryActionInfos);

        // Alarm events are loaded per run, which costs one event query for each finished run in
        // the report.
        dto.setEvents(collectEvents(ji, clientZone));

        return dto;
    }

    /**
     * Group report data: a header with a status icon, a composed last-run status line, job counts
     * per hypervisor and job type, and per-job run data. It also returns one summary row per child
     * job and a deduplicated, name-sorted storage list.
     */
    public ReportGroupInfoDto collectReportGroupInfo(GroupInfoDto gi, DateTimeZone clientZone, @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws JobSummaryServiceException, MalformedURLException, StorageFolderServiceException, ReportingServiceException, EventServiceException {
        // This method takes its own current time. That time becomes the group's create date and
        // header timestamp, and every child run's header uses it too.
        DateTime nowTz = new DateTime().withZone(clientZone);
        ReportGroupInfoDto dto = new ReportGroupInfoDto().setCreateDate(nowTz);
        int icon = 0;
        // Group icons use only the status offset 0 to 3, with no job-type base, unlike the per-run
        // icons.
        switch (gi.getStatus()) {
            case GREEN:
                icon = 0;
                break; // first "green" icon
            case YELLOW:
                icon = 1;
                break; // second "yellow" icon
            case RED:
                icon = 2;
                break; // third "red" icon
            case GRAY:
                icon = 3;
                break; // fourth "gray" icon
        }

        // A group without a name gets a generic overview title.
        HeaderInfoDto headerInfoDto = new HeaderInfoDto().setIconPos(icon)
                .setTimestamp(RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat3()))
                .setLogo(brandingResolver.getLogoPath())
                .setLine1(gi.getName() == null ? Lang.get("service.reporting.overview.group.name") : gi.getName())
                .setLine2(Lang.get("service.reporting.type.group"));

        dto.setHeaderInfo(headerInfoDto);

        StringBuilder lastRunStatusStr = new StringBuilder();
        if (gi.isHasLastRun()) {
            int lastRunOK = gi.getLrJobOk();
            int lastRunFailed = gi.getLrJobFailed();
            int lastRunStopped = gi.getLrJobStopped();
            int lastRunSkipped = gi.getLrJobSkipped();

            String separator = ", ";

            // The four single-outcome cases use dedicated messages. All other mixes are composed
            // from parts. For example, failed 2, stopped 0, ok 3, skipped 1 yields "FAILED(2),
            // OK(3), SKIPPED(1)" as the failed, ok and skipped texts joined by ", ".
            if (lastRunOK > 0 && lastRunStopped == 0 && lastRunFailed == 0 && lastRunSkipped == 0) {
                // if all result OK then status is OK
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_OK", lastRunOK));
            } else if (lastRunFailed > 0 && lastRunOK == 0 && lastRunStopped == 0 && lastRunSkipped == 0) {
                // if all result FAILED then append add info
                if (sendToMail)
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_FAILED", lastRunFailed));
                else
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_FAILED.HTML", lastRunFailed));

            } else if (lastRunStopped > 0 && lastRunOK == 0 && lastRunFailed == 0 && lastRunSkipped == 0) {
                // if all result STOPPED then append info
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_STOPPED", lastRunStopped));

            } else if (lastRunSkipped > 0 && lastRunOK == 0 && lastRunFailed == 0 && lastRunStopped == 0) {
                // if all result SKIPPED then append info
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_SKIPPED", lastRunSkipped));
            } else {

                // otherwise there was a complex mess
                if (lastRunFailed > 0) {
                    // The mail variant of the failed text is chosen when sendToMail is set, and
                    // the HTML variant otherwise. Only the failed messages have two variants.
                    if (sendToMail)
                        lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_FAILED", lastRunFailed));
                    else
                        lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_FAILED.HTML", lastRunFailed));
                    // The failed part always ends with a separator, so the stopped, ok and skipped
                    // parts that follow add one only when something other than the failed part
                    // came before them.
                    lastRunStatusStr.append(separator);
                }
                if (lastRunStopped > 0) {
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_STOPPED", lastRunStopped));
                }
                if (lastRunOK > 0) {
                    // A separator is needed only after a stopped part, because a preceding failed
                    // part already ended with one.
                    if (lastRunStopped > 0) lastRunStatusStr.append(separator);
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_OK", lastRunOK));
                }
                // Skipped counts in a mixed result come last and need a leading separator whenever
                // a stopped or ok part was written.
                if (lastRunSkipped > 0) {
                    // the failed part already ends with a separator
                    if (lastRunStopped > 0 || lastRunOK > 0) lastRunStatusStr.append(separator);
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_SKIPPED", lastRunSkipped));
                }
            }
        } else {
            // With no last run at all, a fixed message replaces the counts.
            lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN5_1"));
        }
        // A group that has a last run but zero counts in all four outcomes falls into the mixed
        // branch, writes nothing, and ends with the n/a text.
        dto.setLastRunStatus(lastRunStatusStr.length() > 0 ? lastRunStatusStr.toString() : Lang.get("common.na"));
        Map<Object, Object> mainProps = new LinkedHashMap<>();
        // Each inner map must hold an entry for every job type read below. A missing type gives a
        // null Integer, which throws when unboxed for the > 0 test.
        Map<ApiConstants.HvType, Map<ApiConstants.JOB_TYPE, Integer>> jobCountMap = gi.getJobCount();
        for (ApiConstants.HvType hvType : jobCountMap.keySet()) {
            String hvTypePrefix = CreateJobReportOperation.getHvTypePrefix(hvType);
            Map<ApiConstants.JOB_TYPE, Integer> jobTypeCountMap = jobCountMap.get(hvType);
            Integer backupJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.BACKUP);
            if (backupJobCount > 0)
                mainProps.put(hvTypePrefix + "service.reporting.group.backup.jobs", backupJobCount);
            Integer replicationJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REPLICATION);
            if (replicationJobCount > 0)
                mainProps.put(hvTypePrefix + "service.reporting.group.replication.jobs", replicationJobCount);
            Integer recoveryJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.RECOVERY_VMS);
            if (recoveryJobCount > 0)
                mainProps.put(hvTypePrefix + "service.reporting.group.recovery.jobs", recoveryJobCount);
            Integer recoveryJobTapeCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.RECOVERY_VMS_FROM_TAPE);
            if (recoveryJobTapeCount > 0)
                mainProps.put(hvTypePrefix + "service.reporting.group.recovery.tape.jobs", recoveryJobTapeCount);

            Integer recoveryBackupFromTapeJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.RECOVERY_BACKUPS_FROM_TAPE);
            if (recoveryBackupFromTapeJobCount > 0)
                mainProps.put(hvTypePrefix + "service.reporting.group.recovery.tape.jobs", recoveryBackupFromTapeJobCount);


            Integer replicaFailoverJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REPLICA_FAILOVER);
            if (replicaFailoverJobCount > 0)
                mainProps.put(hvTypePrefix + "service.reporting.group.replica.failover.jobs", replicaFailoverJobCount);
            Integer realtimeReplicaFailoverJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REAL_TIME_REPLICA_FAILOVER);
            if (realtimeReplicaFailoverJobCount > 0)
                mainProps.put(hvTypePrefix + "service.reporting.group.realtime.replica.failover.jobs", realtimeReplicaFailoverJobCount);
            Integer replicaFailbackJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REPLICA_FAILBACK);
            if (replicaFailbackJobCount > 0)
                mainProps.put(hvTypePrefix + "service.reporting.group.replica.failback.jobs", replicaFailbackJobCount);
            Integer flashVmBootJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.FLASH_BOOT);
            if (flashVmBootJobCount > 0)
                mainProps.put(hvTypePrefix + "service.reporting.group.flash.boot.jobs", flashVmBootJobCount);
            Integer backupCopyJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.BACKUP_COPY);
            if (backupCopyJobCount > 0)
                mainProps.put("service.reporting.group.backup.copy.jobs", backupCopyJobCount);
            Integer siteRecoveryJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.SITE_RECOVERY);
            if (siteRecoveryJobCount > 0)
                mainProps.put("service.reporting.group.site.recovery.jobs", siteRecoveryJobCount);

            Integer oracleDatabaseRecoveryJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.RECOVERY_ORACLE_DATABASE);
            if (oracleDatabaseRecoveryJobCount > 0)
                mainProps.put(hvTypePrefix + "service.reporting.group.recovery.jobs", oracleDatabaseRecoveryJobCount);
        }
        // The source object count adds VMs and templates together into a single row.
        mainProps.put("service.reporting.group.source.vms", gi.getVmCount() + gi.getVmTemplateCount());

        dto.setMainProps(mainProps);
        // The job count is the raw length of the child id array, so null entries that the loop
        // skips still count.
        int jobCount = gi.getImmediateChildJobIds().length;
        dto.setJobCount(jobCount);
        // Runs are keyed by job id in a HashMap, so the map's iteration order does not follow the
        // child id order. The general info list does keep that order.
        Map<Long, List<ReportJobInfoDto>> jobReportInfoMap = new HashMap<>(jobCount);
        List<ReportJobGeneralInfoDto> jobGeneralInfoList = new ArrayList<>(jobCount);
        // One counter spans all child jobs, which makes run uuids unique across the whole group
        // report.
        int counter = 0;
        List<ReportStorageInfoDto> storageInfoDtos = new ArrayList<>();
        String logoPath = brandingResolver.getLogoPath();
        for (Long jobId : gi.getImmediateChildJobIds()) {
            if (jobId == null) {
                continue;
            }
            Job job = gr.get(Job.class, jobId);
            // No reversal happens here, so each job's runs stay in the order the service returns
            // them.
            List<JobInfoDto> jobInfoListAll = jobSummaryService.getJobInfo(job, clientZone, startDate, finishDate, null);
            List<JobInfoDto> jobInfoList = ignoreRealtimeReplicationJob(jobInfoListAll);
            // A job with no entries after filtering, for example only real-time replication runs,
            // appears in neither the run map nor the summary rows.
            if (!jobInfoList.isEmpty()) {
                List<ReportJobInfoDto> jobReportInfoList = new ArrayList<>(jobInfoList.size());
                jobReportInfoMap.put(job.getId(), jobReportInfoList);
                for (JobInfoDto jobInfo : jobInfoList) {
                    counter++;
                    ReportJobInfoDto jobReportInfo = collectReportJobInfo(jobInfo, nowTz, clientZone, counter, logoPath);
                    jobReportInfoList.add(jobReportInfo);
                    storageInfoDtos.addAll(jobReportInfo.getStorages());
                }

                // The summary row takes its data from the last list entry but its uuid from the
                // first. The uuid then matches the first run block rendered for that job.
                ReportJobInfoDto firstReportJobInfo = jobReportInfoList.get(0);
                ReportJobInfoDto recentReportJobInfo = jobReportInfoList.get(jobInfoList.size() - 1);
                ReportJobGeneralInfoDto jobGeneralInfo = new ReportJobGeneralInfoDto();
                String startedStr = (String) recentReportJobInfo.getMainProps().get(LR_START);
                String finishedStr = (String) recentReportJobInfo.getMainProps().get(LR_FINISH);
                String statusStr = (String) recentReportJobInfo.getMainProps().get(LR_STATUS);

                // A run without a last run has no start or finish entries. Both then show "not
                // executed", and the status is replaced with the not-executed status only when
                // both are missing.
                Map<Object, Object> properties = CollectionUtils.lmap(
                        /* 1 */ LR_START, startedStr == null ? Lang.get("service.reporting.group.not.executed") : startedStr,
                        /* 2 */ LR_FINISH, finishedStr == null ? Lang.get("service.reporting.group.not.executed") : finishedStr,
                        /* 3 */ LR_STATUS, startedStr == null && finishedStr == null ? Lang.get("service.reporting.group.status.not.executed") : statusStr);
                // The name and icon come from the chosen run's header, so the row shows the job
                // name and the icon index computed from job type and status.
                jobGeneralInfo.setProperties(properties)
                        .setId(recentReportJobInfo.getId())
                        .setUuid(firstReportJobInfo.getUuid())
                        .setName(recentReportJobInfo.getHeaderInfo().getLine1())
                        .setIconPos(recentReportJobInfo.getHeaderInfo().getIconPos());
                jobGeneralInfoList.add(jobGeneralInfo);
            }
        }

        // Storages gathered from all runs of all child jobs are sorted by name and deduplicated
        // before they are attached to the group.
        dto.setStorages(removeExistTargetStorage(storageInfoDtos));
        dto.setJobProps(jobReportInfoMap).setJobGeneralProps(jobGeneralInfoList);

        return dto;
    }

    /**
     * Real-time replication entries are removed from every job and group report. The method always
     * returns a new mutable list, even when nothing is removed.
     */
    private List<JobInfoDto> ignoreRealtimeReplicationJob(List<JobInfoDto> jobInfoListAll) {
        List<JobInfoDto> result = new ArrayList<>();
        for (JobInfoDto jobInfoDto : jobInfoListAll) {
            if (jobInfoDto.getJobType() != ApiConstants.JOB_TYPE.REAL_TIME_REPLICATION) {
                result.add(jobInfoDto);
            }
        }
        return result;
    }

    /**
     * The list is sorted by name case-insensitively, then an entry is added only if an equal one
     * is not already in the result. The outcome depends on ReportStorageInfoDto.equals, and names
     * must be non-null for the sort. Null or empty input returns an empty list.
     */
    public List<ReportStorageInfoDto> removeExistTargetStorage(List<ReportStorageInfoDto> storageInfoDtos) {
        List<ReportStorageInfoDto> result = new ArrayList<>();
        if (null != storageInfoDtos && !storageInfoDtos.isEmpty()) {
            storageInfoDtos.stream()
                    .sorted((ReportStorageInfoDto obj1, ReportStorageInfoDto obj2) -> obj1.getName().compareToIgnoreCase(obj2.getName()))
                    .forEach((ReportStorageInfoDto stInfo) -> {
                        if (!result.contains(stInfo)) {
                            result.add(stInfo);
                        }
                    });
        }
        return result;
    }

    /**
     * For each VM of the last run, this counts how many rows across all runs share its id and have
     * a state, and how many of those succeeded. The work grows with the product of both list
     * sizes.
     */
    public List<ReportVmStatsInfoDto> getReportVMStatsInfoDtos(DateTimeZone clientZone, List<ReportVmInfoDto> vmInfoDtos, List<ReportVmInfoDto> allRunVmInfoDtos) {
        int runCount = 0;
        int jobObjectRunOk = 0;
        List<ReportVmStatsInfoDto> reportVmStatsInfoDtos = new ArrayList<>(vmInfoDtos.size());
        // If either list is empty, no statistics are produced and the result is an empty list.
        if (!vmInfoDtos.isEmpty() && !allRunVmInfoDtos.isEmpty()) {
            for (ReportVmInfoDto reportVmInfoDto : vmInfoDtos) {
                for (ReportVmInfoDto dto : allRunVmInfoDtos) {
                    ReportVmInfoDto.STATE lrState = dto.getLrState();
                    // Rows without a state are not counted as runs. A VM seen in three runs with
                    // SUCCEEDED, FAILED and no state gets run count 2 and success count 1.
                    if (reportVmInfoDto.getId().equals(dto.getId()) && null != lrState) {
                        runCount++;
                        if (ReportVmInfoDto.STATE.SUCCEEDED.equals(lrState)) {
                            jobObjectRunOk++;
                        }
                    }
                }
                // The last recovery point shown is the save point of the last run's row, not the
                // latest across all runs.
                DateTime lastSavePoint = reportVmInfoDto.getLastSavePoint();
                String lastSavePointString = null == lastSavePoint
                        ? Lang.get("service.reporting.vm.rec.points.empty")
                        : RenderingUtils.prettyDate(lastSavePoint.withZone(clientZone), LocaleUtils.getTimestampFormat3());

                reportVmStatsInfoDtos.add(new ReportVmStatsInfoDto()
                        .setName(reportVmInfoDto.getName())
                        .setRunCount(runCount)
                        .setSuccessCount(jobObjectRunOk)
                        .setLastRecoverPoint(lastSavePointString));
                // The counters are reset after each VM so the next VM starts from zero.
                runCount = 0;
                jobObjectRunOk = 0;
            }
        }
        return reportVmStatsInfoDtos;
    }

    /**
     * Alarm events for one run, rendered for the report with the time shown in the client zone.
     */
    private List<EventDto> collectEvents(JobInfoDto ji, DateTimeZone clientZone) throws EventServiceException {
        List<EventDto> events = new ArrayList<>();
        // Alarms are collected only for runs with both a start and a finish time. Unfinished or
        // never-run entries get an empty list.
        if (ji.getLrDate() != null && ji.getLrFinishDate() != null) {
            Job job = gr.get(Job.class, ji.getId());
            // The alarm window is the run's own start to finish, and dismissed alarms are
            // requested as well.
            GetJobAlarmsRequest request = new GetJobAlarmsRequest()
                    .setJob(job)
                    .setStart(ji.getLrDate())
                    .setFinish(ji.getLrFinishDate())
                    .setSkipDismissed(false);
            List<Event> jobAlarms = eventDataMiningService.getJobAlarms(request);
            for (Event event : jobAlarms) {
                String scheduleName = eventService.getJobScheduleNameByEvent(event);
                // Each event keeps a rendered title, a rendered description, a formatted time, an
                // error flag set only for ERROR severity, and the name of the schedule it belongs
                // to.
                events.add(new EventDto(
                        EventRenderingUtils.renderEventText(event.getTitle(), event, false),
                        EventRenderingUtils.renderEventText(event.getDescription(), event, true),
                        RenderingUtils.prettyDate(event.getAdded().withZone(clientZone), LocaleUtils.getTimestampFormat5()),
                        event.getSeverity().equals(PlatformEventConstants.SEVERITY.ERROR), scheduleName));
            }
        }

        return events;
    }

    /**
     * Failed, skipped and stopped states are wrapped in red, grey and yellow spans; other states
     * keep the plain description.
     */
    private String getLrStateJobObjectDescription(@N ApiConstants.JOB_OBJECT_STATE runState) {
        String runStr = com.company.product.services.i18n.RenderingUtils.getRunStateDescription(runState);
        String result;
        // A null state skips the switch, which would throw on null, and returns the plain
        // description.
        if (runState == null) {
            result = runStr;
        } else {
            switch (runState) {
                case FAILED:
                    result = HtmlUtils.spanRed(runStr);
                    break;
                case SKIPPED:
                    result = HtmlUtils.spanGrey(runStr);
                    break;
                case STOPPED:
                    result = HtmlUtils.spanYellow(runStr);
                    break;
                default:
                    result = runStr;
                    break;
            }
        }
        return result;
    }

    /**
     * Builds one calendar block per week covering the runs' dates, with one row per job object and
     * one cell per weekday. Weeks are returned in reverse order of the runs' appearance in the
     * input list.
     */
    private List<ReportJobExecutionByWeekDto> getReportJobExecutionByWeeks(List<JobInfoDto> jobInfoDtoList) {
        // The key in the map have a format dd_mm_yyyy
        Map<String, ReportJobExecutionByWeekDto> jobExecutionByWeekMap = new LinkedHashMap<>();
        boolean firstDayOfWeekIsMonday = firstDayOfWeekIsMonday();
        List<String> localizedDaysInWeek = getLocalizedDaysInWeek(firstDayOfWeekIsMonday);

        // in a week takes the newest item run among the days.
        Set<LocalDate> newestRunOnDaySet = new HashSet<>();
        // The filter keeps only the first run of each local date in list order, because
        // HashSet.add returns false for a date already seen.
        jobInfoDtoList.stream()
                .filter(jobInfo -> newestRunOnDaySet.add(jobInfo.getLrDate().toLocalDate()))
                .forEach(jobInfo -> {
                    DateTime weekDate = jobInfo.getLrDate();
                    String weekKey = getWeekKey(weekDate, firstDayOfWeekIsMonday);
                    if (!jobExecutionByWeekMap.containsKey(weekKey)) {
                        // Rows come from the objects of the first run in the whole list, not of
                        // the week's runs. Objects missing from that run get no row.
                        List<JobObjectInfoDto> joInfoList = jobInfoDtoList.get(0).getObjects();
                        ReportJobExecutionByWeekDto jobExecutionByWeek = initReportJobExecutionByWeekDto(joInfoList, weekDate, firstDayOfWeekIsMonday, localizedDaysInWeek);
                        jobExecutionByWeekMap.put(weekKey, jobExecutionByWeek);
                    }

                    ReportJobExecutionByWeekDto jobExecutionByWeek = jobExecutionByWeekMap.get(weekKey);
                    // The day index picks the cell in the row's seven states. It matches the order
                    // of the localized weekday headers.
                    int dayIndex = getDayIndex(weekDate, firstDayOfWeekIsMonday);
                    for (JobObjectInfoDto joDto : jobInfo.getObjects()) {
                        //list of item line
                        ReportJobExecutionItemLineDto itemLine = jobExecutionByWeek.getSourceVidItemLineMap().get(joDto.getSourceVid());
                        // An object with no matching row, or with no state, leaves its cell
                        // unchanged, which is empty by default.
                        if (itemLine != null && joDto.getLrState() != null) {
                            itemLine.getStates().set(dayIndex, getReportJobObjectState(joDto.getLrState()));
                        }
                    }
                });

        List<ReportJobExecutionByWeekDto> jobExecutionByWeeks = new ArrayList<>(jobExecutionByWeekMap.values());
        // The map holds weeks in the order the runs were processed, so reversing it flips them for
        // display.
        Collections.reverse(jobExecutionByWeeks);
        return jobExecutionByWeeks;
    }

    private ReportJobExecutionByWeekDto initReportJobExecutionByWeekDto(List<JobObjectInfoDto> joInfoList,
                                                                        DateTime weekDate, boolean firstDayOfWeekIsMonday, List<String> localizedDaysInWeek) {
        // Rows are keyed by source vid in object order. Two objects with the same source vid make
        // the collector throw IllegalStateException and end the report.
        Map<String, ReportJobExecutionItemLineDto> sourceVidItemlineMap = joInfoList.stream().collect(Collectors.toMap(JobObjectInfoDto::getSourceVid, jo -> {
                    ReportJobExecutionItemLineDto itemLine = new ReportJobExecutionItemLineDto();
                    itemLine.setItemName(jo.getSourceName());

                    // nCopies returns an immutable list, so it is copied into an ArrayList so that
                    // the states can be set per day.
                    itemLine.setStates(new ArrayList<>(Collections.nCopies(7, "")));
                    return itemLine;
                }, (u, v) -> {
                    throw new IllegalStateException(String.format("Duplicate key %s", u));
                }, LinkedHashMap::new)
        );
        // The header dates are the seven days of the week containing the run, starting on the
        // configured first day.
        List<DateTime> weekDates = getWeekDates(weekDate, firstDayOfWeekIsMonday);
        List<String> daysInWeek = new ArrayList<>();
        for (int i = 0; i < weekDates.size(); i++) {
            String executionDateStr = RenderingUtils.prettyDate(weekDates.get(i), LocaleUtils.getTimestampFormat11());
            // The header cells contain HTML line-break and small tags, so the template has to
            // output them unescaped.
            daysInWeek.add(localizedDaysInWeek.get(i) + "<br/><small> (" + executionDateStr + ")</small>");
        }
        return new ReportJobExecutionByWeekDto()
                .setItemColumnName(Lang.get("service.reporting.item.column.name"))
                .setDaysInWeek(daysInWeek)
                .setSourceVidItemLineMap(sourceVidItemlineMap);
    }

    /**
     * Maps an object state to the calendar cell text; any state other than the four listed shows
     * n/a.
     */
    private String getReportJobObjectState(ApiConstants.JOB_OBJECT_STATE state) {
        switch (state) {
            case FAILED: {
                return Lang.get("service.reporting.failed");
            }
            case SKIPPED: {
                return Lang.get("service.reporting.skipped");
            }
            case STOPPED: {
                return Lang.get("service.reporting.stopped");
            }
            case SUCCEEDED: {
                return Lang.get("service.reporting.success.green");
            }
            default:
                return Lang.get("common.na");
        }
    }

    /**
     * The key is the first day of the run's week. The month comes from Calendar and is zero-based,
     * so it is one lower than the calendar month written in dd_mm_yyyy.
     */
    private String getWeekKey(DateTime weekDate, boolean firstDayOfWeekIsMonday) {
        Calendar calendar = convertToCalendar(weekDate, firstDayOfWeekIsMonday);
        calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeekIsMonday ? Calendar.MONDAY : Calendar.SUNDAY);
        return calendar.get(Calendar.DAY_OF_MONTH) + "_" + calendar.get(Calendar.MONTH) + "_" + calendar.get(Calendar.YEAR);
    }

    /**
     * Moves to the first day of the run's week and adds six following days. The time of day of the
     * run is kept in every date.
     */
    private List<DateTime> getWeekDates(DateTime weekDate, boolean firstDayOfWeekIsMonday) {
        Calendar calendar = convertToCalendar(weekDate, firstDayOfWeekIsMonday);
        calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeekIsMonday ? Calendar.MONDAY : Calendar.SUNDAY);
        List<DateTime> weekDates = new ArrayList<>();
        DateTime firstDate = new DateTime(calendar.getTime());
        weekDates.add(firstDate);
        for (int i = 1; i < 7; i++) {
            weekDates.add(firstDate.plusDays(i));
        }
        return weekDates;
    }

    /**
     * Joda numbers days Monday 1 to Sunday 7. Monday-first gives Monday 0 to Sunday 6, while
     * Sunday-first gives Sunday 0, Monday 1 and Saturday 6.
     */
    private int getDayIndex(DateTime weekDate, boolean firstDayOfWeekIsMonday) {
        int dayOfWeek = weekDate.getDayOfWeek();
        return firstDayOfWeekIsMonday ? dayOfWeek - 1 : dayOfWeek == DateTimeConstants.SUNDAY ? 0 : dayOfWeek;
    }

    /**
     * The first day of week is set before any day is moved, so setting DAY_OF_WEEK stays within
     * that week. With Monday first, a Sunday moves back six days to Monday, not forward to the
     * next one.
     */
    private Calendar convertToCalendar(DateTime weekDate, boolean firstDayOfWeekIsMonday) {
        // Calendar.getInstance uses the JVM default time zone and locale, not the client zone.
        Calendar calendar = Calendar.getInstance();
        int firstDayOfWeek = firstDayOfWeekIsMonday ? Calendar.MONDAY : Calendar.SUNDAY;
        calendar.setFirstDayOfWeek(firstDayOfWeek);
        calendar.setTime(weekDate.toDate());
        return calendar;
    }

    /**
     * The weekday labels are ordered to match getDayIndex and getWeekDates for the same first-day
     * setting.
     */
    private List<String> getLocalizedDaysInWeek(boolean firstDayOfWeekIsMonday) {
        final String MONDAY_I18N = Lang.get("common.WEEKDAYS.MON");
        final String TUESDAY_I18N = Lang.get("common.WEEKDAYS.TUE");
        final String WEDNESDAY_I18N = Lang.get("common.WEEKDAYS.WED");
        final String THURSDAY_I18N = Lang.get("common.WEEKDAYS.THU");
        final String FRIDAY_I18N = Lang.get("common.WEEKDAYS.FRI");
        final String SATURDAY_I18N = Lang.get("common.WEEKDAYS.SAT");
        final String SUNDAY_I18N = Lang.get("common.WEEKDAYS.SUN");

        return firstDayOfWeekIsMonday
                ? Arrays.asList(MONDAY_I18N, TUESDAY_I18N, WEDNESDAY_I18N, THURSDAY_I18N, FRIDAY_I18N, SATURDAY_I18N, SUNDAY_I18N)
                : Arrays.asList(SUNDAY_I18N, MONDAY_I18N, TUESDAY_I18N, WEDNESDAY_I18N, THURSDAY_I18N, FRIDAY_I18N, SATURDAY_I18N);
    }

    /**
     * Only a configured MONDAY gives Monday-first weeks. Any other setting is treated as
     * Sunday-first.
     */
    private boolean firstDayOfWeekIsMonday() {
        return systemFormatsResolver.getFirstDayOfWeek().equals(CommonConstants.FIRST_DAY_OF_WEEK.MONDAY);
    }
}
