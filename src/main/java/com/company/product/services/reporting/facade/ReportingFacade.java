/*
 * Exposes reporting over the remote API. It reads and saves reporting and email options, which are
 * stored as strings under system.email keys. It builds job, group, overview, protection coverage,
 * failed machine protection, recovery point and skipped item reports as files, and it triggers
 * reports that the reporting service sends by email. Report methods map the export type to an
 * OUTPUT_TYPE, with PDF when it is absent, and turn a client UTC offset in milliseconds into a
 * fixed zone, using the server's offset when it is absent. sanitizeReportRange normalises date
 * ranges, and the file-returning methods usually delete the generated formats the caller did not
 * ask for. Every public method rethrows any Throwable wrapped in ReportingManagementException.
 */
package com.company.product.services.reporting.facade;

import static com.company.product.api.constants.ApiConstants.FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE.DAYS;
import static com.company.product.api.constants.ApiConstants.FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE.HOURS;
import static com.company.product.api.constants.ApiConstants.FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE.WEEKS;
import static com.company.product.services.core.facade.DtoHelperService.convertTo;
import static com.company.product.services.core.facade.DtoHelperService.create;
import static com.company.product.services.i18n.Lang.get;
import static com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE.CSV;
import static com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE.HTML;
import static com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE.PDF;
import static com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE.ZIP;
import static com.company.product.utils.CollectionUtils.arl;
import static com.company.product.utils.DatetimeUtils.getCurrentDatetime;
import static com.company.product.utils.ValidationUtils.assertNotNull;

import com.company.product.api.constants.ApiConstants.EXPORT_TYPE;
import com.company.product.api.constants.ApiConstants.FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE;
import com.company.product.api.constants.ApiConstants.TYPE;
import com.company.product.api.services.reporting.ReportingManagement;
import com.company.product.api.services.reporting.ReportingManagementException;
import com.company.product.api.services.reporting.call.CollectValidDatesRequest;
import com.company.product.api.services.reporting.call.CreateFailedMachineProtectionReportResponseDto;
import com.company.product.api.services.reporting.call.CreateOverviewReportResponseDto;
import com.company.product.api.services.reporting.call.CreateProtectionCoverageReportResponseDto;
import com.company.product.api.services.reporting.call.GetReportingSettingsResponse;
import com.company.product.api.services.reporting.dto.ReportingSettingsDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.dto.EmailSettings;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportRequest;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportResponse;
import com.company.product.services.reporting.core.call.CreateJobEventReportRequest;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.call.CreateJobRunReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportResponse;
import com.company.product.services.reporting.core.call.CreateRecoveryPointReportRequest;
import com.company.product.services.reporting.core.call.CreateRecoveryPointReportResponse;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.EnumUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

/**
 * Holds no mutable state beyond its injected services, so calls do not depend on each other. Each
 * public method carries its own Secured or PreAuthorize check.
 */
@Service
@RemotingApiAction(ReportingManagement.class)
public class ReportingFacade implements ReportingManagement {
  /**
   * Does all report generation and sending, and also collects valid dates. Every report method
   * here builds a request and delegates the work to it.
   */
  @Autowired
  private ReportingService reportingService;
  /**
   * Used only to read the email configuration, which supplies its validity flag and the default To
   * list in getReportingSettings.
   */
  @Autowired
  private EmailService emailService;
  @Autowired
  private GenericResolver gr;
  /**
   * The qualifier selects the bean named SettingsService. It holds the reporting options as string
   * values: toDto reads them and setReportingSettings writes them.
   */
  @Qualifier("SettingsService")
  @Autowired
  private SettingsService settingsService;

  /**
   * Combines the stored reporting settings with the email configuration. The boolean tells the
   * client whether that configuration is valid, and the last argument is its To list, offered as
   * the default recipients.
   */
  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true)
  @Secured({"PERMISSION_VIEW_AUTOMATIC_REPORTING_CONFIGURATION"})
  public GetReportingSettingsResponse getReportingSettings() throws ReportingManagementException {
    try {
      ReportingSettingsDto dto = toDto();
      EmailSettings configuration = emailService.getConfiguration();
      String defaultRecipientList = configuration.getTo();
      return new GetReportingSettingsResponse(dto, configuration.isValid(), defaultRecipientList);
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Only loads the stored settings; the decision of whether they are complete is made by
   * ReportingSettingsDto.isValid.
   */
  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true)
  @Secured({"PERMISSION_VIEW_AUTOMATIC_REPORTING_CONFIGURATION"})
  public boolean isConfigured() throws ReportingManagementException {
    try {
      ReportingSettingsDto dto = toDto();
      return dto.isValid();
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Saves every reporting option in one setValues call as alternating key and value strings. The
   * keys must match the ones toDto reads back, or the settings will not round-trip.
   */
  @RemotingApiMethod(isMasterTenantAllowed = true)
  @Secured({"PERMISSION_MANAGE_AUTOMATIC_REPORTING_CONFIGURATION"})
  public void setReportingSettings(ReportingSettingsDto dto) throws ReportingManagementException {
    // Checked before the try block, so a failure here is not wrapped by the catch below.
    assertNotNull(dto, "common.error.empty.value", "dto");
    try {
      // The schedule dto is converted with create and written in the daily schedule string form,
      // which toDto parses back with fromDailyScheduleString.
      String scheduleStr = ScheduleUtils.toDailyScheduleString(create(dto.getSchedule()));
      // arl builds a flat list: even positions are keys and odd positions are their values.
      // Boolean and Integer fields become text through toString, so a null in any of them ends the
      // call with ReportingManagementException before anything is written. The time type goes
      // through String.valueOf, so a null there is stored as the text null.
      List<String> valuesToSave = arl("system.email.send.errors",
          dto.getSendErrors().toString(),
              "system.email.send.warnings",
          dto.getSendWarnings().toString(),
              "system.email.recipient.list",
          dto.getAlarmsAndNotificationsRecipientList(),
              "system.email.limit.notification",
          dto.getLimitEmailNotification().toString(),
              "system.email.notification.frequency",
          dto.getEmailNotificationFrequency().toString(),
              "system.email.notifications.per.hour",
              dto.getNotificationsPerHour().toString(),
              "system.email.attach.pdf",
          dto.getAttachPdf().toString(),
              "system.email.attach.csv",
          dto.getAttachCsv().toString(),
              "system.email.send.job.reports",
          dto.getSendJobReports().toString(),
              "system.email.job.report.recipient.list",
          dto.getJobRecipientList(),
              "system.email.send.scheduled.reports",
          dto.getSendScheduledOverviewReports().toString(),
              "system.email.scheduled.report.recipient.list",
          dto.getScheduledOverviewRecipientList(),
              "system.email.send.scheduled.protection.coverage.reports",
          dto.getSendScheduledProtectionCoverageReports().toString(),
              "system.email.scheduled.protection.coverage.report.recipient.list",
          dto.getScheduledProtectionCoverageRecipientList(),
              "system.email.send.scheduled.failed.item.protection.reports",
          dto.getSendScheduledFailedItemProtectionReports().toString(),
              "system.email.scheduled.failed.item.protection.report.recipient.list",
          dto.getScheduledFailedItemProtectionRecipientList(),
              "system.email.scheduled.failed.item.protection.report.prior.time",
          dto.getFailedItemProtectionPriorTime().toString(),
              "system.email.scheduled.failed.item.protection.report.time.type",
              String.valueOf(dto.getFailedItemProtectionTypeTime()),
              "system.email.scheduled.report.schedule",
          scheduleStr
      );

      // setValues receives the pairs as one String array in the same order as the list; for
      // example, the first two entries are system.email.send.errors and then true or false.
      settingsService.setValues(valuesToSave.toArray(new String[]{}));
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Builds a job run report for one job and returns only the file in the requested format.
   * PreAuthorize checks that the caller may report this job before any work starts.
   */
  @Override
  @RemotingApiMethod(killFile = true, isMasterTenantAllowed = true)
  @PreAuthorize("@JobSecurityCheckService.canReportJob(authentication, #id)")
  public File createJobReport(Long id, @N Long jobExecutionId, @N DateTime startDate, @N DateTime finishDate,
                              @N  Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType) throws ReportingManagementException {
    try {
      // The export type is matched to OUTPUT_TYPE by enum name. A null export type means PDF. A
      // name with no matching constant gives null, which createJobRunReportRequest replaces with
      // PDF inside the request.
      OUTPUT_TYPE outputType = exportType == null ? PDF : EnumUtils.getEnum(OUTPUT_TYPE.class, exportType.name());
      // isGroup false makes the target a Job, so a null or unknown id fails here. Dates are
      // widened to whole days in the client zone.
      CreateJobRunReportRequest request = createJobRunReportRequest(id, startDate, finishDate, clientTimeOffsetToUtc, false, false, outputType);

      CreateJobReportResponse response = reportingService.createJobRunReport(request);
      GeneratedReport report = response.getReport();
      // keepHtml false removes every generated file except the one returned below.
      deleteRedundantFiles(outputType, false, report);

      return report.getTargetFiles().get(outputType);
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Same flow as createJobReport, but the target is a group; a null id is allowed and produces a
   * request with no target.
   */
  @Override
  @RemotingApiMethod(killFile = true, isMasterTenantAllowed = true)
  @Secured({"PERMISSION_CREATE_JOB_GROUP_REPORT"})
  public File createGroupReport(@N Long id, @N DateTime startDate, @N DateTime finishDate,
                                @N Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType) throws ReportingManagementException {
    try {
      OUTPUT_TYPE outputType = exportType == null ? PDF : EnumUtils.getEnum(OUTPUT_TYPE.class, exportType.name());
      CreateJobRunReportRequest request = createJobRunReportRequest(id, startDate, finishDate, clientTimeOffsetToUtc, true, false, outputType);

      CreateJobReportResponse response = reportingService.createJobRunReport(request);
      GeneratedReport report = response.getReport();
      // For CSV the archive is returned as the ZIP entry and no generated file is deleted, so the
      // caller receives the ZIP rather than a bare CSV file.
      if (outputType == CSV) {
        return report.getTargetFiles().get(ZIP);
      } else {
        deleteRedundantFiles(outputType, false, report);

        return report.getTargetFiles().get(outputType);
      }
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Builds a report from a group request with no target and no date range. It returns the main
   * file together with an HTML file for preview, the last run status and the job count.
   */
  @Override
  @RemotingApiMethod(killFile = true, isMasterTenantAllowed = true, useMultipartResponse = true)
  @Secured({"PERMISSION_CREATE_JOB_GROUP_REPORT"})
  public CreateOverviewReportResponseDto createOverviewReport(@N Integer clientTimeOffsetToUtc,
                                                              EXPORT_TYPE exportType)
      throws ReportingManagementException {
    try {
      OUTPUT_TYPE outputType = exportType == null ? PDF : EnumUtils.getEnum(OUTPUT_TYPE.class, exportType.name());
      // The null id and null dates pass through sanitizeReportRange unchanged. Among the job run
      // report requests, only this one sets disableHtmlInTitle to true.
      CreateJobRunReportRequest request = createJobRunReportRequest(null, null, null, clientTimeOffsetToUtc, true, true, outputType);

      CreateJobReportResponse response = reportingService.createJobRunReport(request);
      GeneratedReport report = response.getReport();
      File file;
      if (outputType == CSV) {
        file = report.getTargetFiles().get(ZIP);
      } else {
        // keepHtml true keeps the HTML file on disk, because the response below returns it as the
        // second file.
        deleteRedundantFiles(outputType, true, report);
        file = report.getTargetFiles().get(outputType);
      }

      // When HTML is itself the chosen output, the preview slot is null because the main file
      // already is the HTML. For example, PDF gives the PDF plus its HTML, and HTML gives the HTML
      // plus null.
      return new CreateOverviewReportResponseDto(file, outputType == HTML ? null :
          report.getTargetFiles().get(OUTPUT_TYPE.HTML), response.getLastRunStatus(),
              response.getJobCount());
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Returns only the protection coverage file. The helper runs with keepHtml false, so every other
   * format, HTML included, is deleted.
   */
  @Override
  @RemotingApiMethod(killFile = true, isMasterTenantAllowed = true)
  @Secured({"PERMISSION_CREATE_JOB_GROUP_REPORT"})
  public File createProtectionCoverageReport(@N Integer clientTimeOffsetToUtc, @N EXPORT_TYPE exportType)
      throws ReportingManagementException {
    try {
      OUTPUT_TYPE outputType = exportType == null ? PDF : EnumUtils.getEnum(OUTPUT_TYPE.class, exportType.name());
      CreateProtectionCoverageReportResponse response = createProtectionCoverageReportInternal(clientTimeOffsetToUtc, outputType, false);
      GeneratedReport report = response.getReport();

      return report.getTargetFiles().get(outputType);
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Keeps the HTML file for preview and also returns the total and protected item counts read from
   * the service response.
   */
  @Override
  @RemotingApiMethod(killFile = true, isMasterTenantAllowed = true, useMultipartResponse = true)
  @Secured({"PERMISSION_CREATE_JOB_GROUP_REPORT"})
  public CreateProtectionCoverageReportResponseDto createProtectionCoverageReport2(
      @N Integer clientTimeOffsetToUtc, @N EXPORT_TYPE exportType)
      throws ReportingManagementException {
    try {
      OUTPUT_TYPE outputType = exportType == null ? PDF : EnumUtils.getEnum(OUTPUT_TYPE.class, exportType.name());
      CreateProtectionCoverageReportResponse response = createProtectionCoverageReportInternal(clientTimeOffsetToUtc, outputType, true);
      GeneratedReport report = response.getReport();

      return new CreateProtectionCoverageReportResponseDto(report.getTargetFiles().get(outputType),
          outputType == HTML ? null : report.getTargetFiles().get(OUTPUT_TYPE.HTML),
              response.getTotalItemAmount(), response.getProtectedItemAmount());
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Failed machine protection report for one job. The range keeps the exact times given, unlike
   * the job run reports, which widen to whole days.
   */
  @Override
  @RemotingApiMethod(killFile = true)
  @Secured({"PERMISSION_CREATE_JOB_GROUP_REPORT"})
  public File createFailedMachineProtectionReport(@N Long id, @N DateTime startDate, @N DateTime finishDate,
                                                  @N Integer clientTimeOffsetToUtc, @N EXPORT_TYPE exportType)
      throws ReportingManagementException {
    try {
      OUTPUT_TYPE outputType = exportType == null ? PDF : EnumUtils.getEnum(OUTPUT_TYPE.class, exportType.name());
      CreateFailedMachineProtectionReportRequest request =
          createFailedMachineProtectionReportRequest(id, startDate, finishDate, clientTimeOffsetToUtc, false, outputType);
      CreateFailedMachineProtectionReportResponse response = reportingService.createFailedProtectedMachinesReport(request);
      GeneratedReport report = response.getReport();
      deleteRedundantFiles(outputType, false, report);

      return report.getTargetFiles().get(outputType);
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Group form of the failed machine protection report, returning only the chosen format; a null
   * id yields a request without a target.
   */
  @Override
  @RemotingApiMethod(killFile = true)
  @Secured({"PERMISSION_CREATE_JOB_GROUP_REPORT"})
  public File createGroupFailedMachineProtectionReport(@N Long id, @N DateTime startDate, @N DateTime finishDate,
                                                       @N Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType)
      throws ReportingManagementException {
    try {
      OUTPUT_TYPE outputType = exportType == null ? PDF : EnumUtils.getEnum(OUTPUT_TYPE.class, exportType.name());
      CreateFailedMachineProtectionReportResponse response = createGroupFailedMachineProtectionReportInternal(id,
          startDate, finishDate, clientTimeOffsetToUtc, outputType, false);
      GeneratedReport report = response.getReport();

      return report.getTargetFiles().get(outputType);
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Like createGroupFailedMachineProtectionReport, but keeps HTML for preview and adds
   * getCountMapHvTypeFailedVm from the response to the returned dto.
   */
  @Override
  @RemotingApiMethod(killFile = true, useMultipartResponse = true)
  @Secured({"PERMISSION_CREATE_JOB_GROUP_REPORT"})
  public CreateFailedMachineProtectionReportResponseDto createGroupFailedMachineProtectionReport2(@N Long id, @N DateTime startDate,
                                                                          @N DateTime finishDate,
                                                                          @N Integer clientTimeOffsetToUtc,
                                                                          @N EXPORT_TYPE exportType)
      throws ReportingManagementException {
    try {
      OUTPUT_TYPE outputType = exportType == null ? PDF : EnumUtils.getEnum(OUTPUT_TYPE.class, exportType.name());
      CreateFailedMachineProtectionReportResponse response = createGroupFailedMachineProtectionReportInternal(id,
          startDate, finishDate, clientTimeOffsetToUtc, outputType, true);
      GeneratedReport report = response.getReport();

      return new CreateFailedMachineProtectionReportResponseDto(report.getTargetFiles().get(outputType),
          outputType == HTML ? null : report.getTargetFiles().get(OUTPUT_TYPE.HTML),
              response.getCountMapHvTypeFailedVm());
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Generates a job run report and hands it to the reporting service to send, instead of returning
   * a file. The job is resolved first, so an unknown id fails before recipients or the zone are
   * worked out.
   */
  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
  @PreAuthorize("@JobSecurityCheckService.canReportJob(authentication, #id)")
  public void createAndSendJobReport(Long id, @N String recipientList,
                                     @N Integer clientTimeOffsetToUtc,
                                     EXPORT_TYPE exportType) throws ReportingManagementException {
    try {
      Job job = getJob(id);
      OUTPUT_TYPE outputType = exportType == null ? PDF : EnumUtils.getEnum(OUTPUT_TYPE.class, exportType.name());
      List<OUTPUT_TYPE> outputTypes = new ArrayList<>();
      outputTypes.add(outputType);

      // Without explicit recipients, the stored job report recipient list is used; if that setting
      // is absent, the call fails.
      if (recipientList == null) {
        recipientList = resolveDefaultRecipientList();
      }

      DateTimeZone clientZone = generateDateTimeZone(clientTimeOffsetToUtc);

      // Only the single requested output type is passed. No date range is given here, so the range
      // is left to the reporting service.
      reportingService.createAndSendJobRunReport(job, recipientList, clientZone, outputTypes);
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Asks the reporting service for valid dates in a bounded range, filtered by vid, execution
   * states and support job types, and returns them without zone information.
   */
  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true)
  @PreAuthorize("@JobSecurityCheckService.canCollectValidDates(authentication, #request.vid)")
  public List<LocalDateTime> collectValidDates(CollectValidDatesRequest request) throws ReportingManagementException {
    try {
      DateTime startDate = request.getStart();
      DateTime finishDate = request.getFinish();

      // Both bounds are required here, unlike the report methods, where they are optional.
      assertNotNull(startDate, "common.error.empty.value", "startDate");
      assertNotNull(finishDate, "common.error.empty.value", "finishDate");
      // Ranges of more than 84 whole days are refused. daysBetween counts only complete days, so
      // 84 days and 23 hours passes and 85 days fails. The check runs on the raw values, before
      // the day widening below.
      if (Days.daysBetween(startDate, finishDate).getDays() > 84) {
        throw new ReportingServiceException(get("service.reporting.facade.date.difference.too.big"));
      }

      Integer clientTimeOffsetToUtc = request.getClientTimeOffsetToUtc();
      // A missing offset falls back to the server's current UTC offset in milliseconds; in Joda,
      // getOffset(null) means the offset at the present instant.
      clientTimeOffsetToUtc = clientTimeOffsetToUtc == null ?
          getCurrentDatetime().getZone().getOffset(null) : clientTimeOffsetToUtc;
      DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
      // Day mode: start moves to local midnight and finish to 23:59:59.999, both in the client
      // zone.
      final Pair<DateTime, DateTime> reportRange = sanitizeReportRange(clientZone, startDate, finishDate, false);
      startDate = reportRange.getOne();
      finishDate = reportRange.getTwo();

      String vid = request.getVid();
      List<JobExecution.STATE> executionStates;
      // When no states are given, succeeded, failed and stopped executions are considered.
      if (request.getExecutionStates() == null || request.getExecutionStates().isEmpty()) {
        executionStates = arl(JobExecution.STATE.SUCCEEDED, JobExecution.STATE.FAILED, JobExecution.STATE.STOPPED);
      } else {
        // Each API state value is converted to the internal JobExecution.STATE through convertTo.
        executionStates = request.getExecutionStates().stream()
            .map(state -> convertTo(JobExecution.STATE.class, state))
            .collect(Collectors.toList());
      }
      List<Job.TYPE> supportJobTypes = new ArrayList<>();
      // Support job types are matched by enum name. A null list leaves the list empty, and a name
      // with no match in Job.TYPE becomes a null element.
      if (request.getSupportJobs() != null) {
        supportJobTypes = request.getSupportJobs().stream()
                .map(jobType -> EnumUtils.getEnum(Job.TYPE.class, jobType.name()))
                .collect(Collectors.toList());
      }


      // An empty vid is sent as null, the same as no vid at all.
      List<DateTime> dates = reportingService.collectValidDates(new com.company.product.services.reporting.core.call.CollectValidDatesRequest()
          .setVid(vid != null && !vid.isEmpty() ? vid : null)
          .setStart(startDate)
          .setClientZone(clientZone)
          .setFinish(finishDate)
          .setExecutionState(executionStates)
          .setSupportJobs(supportJobTypes)
      );

      // toLocalDateTime keeps each date's local fields in its own zone and drops the zone itself.
      return dates.stream()
          .map(DateTime::toLocalDateTime)
          .collect(Collectors.toList());
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Sends a group run report. attachPdf chooses PDF over HTML as the first format and attachCsv
   * adds CSV as a second; for example, attachPdf false and attachCsv true give HTML then CSV. A
   * null flag fails on unboxing and comes back as ReportingManagementException.
   */
  @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
  @Secured({"PERMISSION_CREATE_JOB_GROUP_REPORT", "PERMISSION_CREATE_AUTOMATIC_REPORT"})
  public void createAndSendGroupReport(@N String recipientList,
                                       @N Integer clientTimeOffsetToUtc,
                                       @N Boolean attachPdf,
                                       @N Boolean attachCsv)
      throws ReportingManagementException {
    try {
      if (recipientList == null) {
        recipientList = resolveDefaultRecipientList();
      }

      DateTimeZone clientZone = generateDateTimeZone(clientTimeOffsetToUtc);

      List<OUTPUT_TYPE> outputTypes = new ArrayList<>();
      outputTypes.add(attachPdf ? PDF : HTML);
      if (attachCsv) {
        outputTypes.add(CSV);
      }

      reportingService.createAndSendGroupRunReport(recipientList, clientZone, outputTypes);

    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Uses the same recipient, zone and format handling as createAndSendGroupReport, applied to the
   * protection coverage report.
   */
  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
  @Secured({"PERMISSION_CREATE_JOB_GROUP_REPORT", "PERMISSION_CREATE_AUTOMATIC_REPORT"})
  public void createAndSendProtectionCoverageReport(@N String recipientList,
                                                    @N Integer clientTimeOffsetToUtc,
                                                    @N Boolean attachPdf,
                                                    @N Boolean attachCsv)
      throws ReportingManagementException {
    try {
      if (recipientList == null) {
        recipientList = resolveDefaultRecipientList();
      }

      DateTimeZone clientZone = generateDateTimeZone(clientTimeOffsetToUtc);

      List<OUTPUT_TYPE> outputTypes = new ArrayList<>();
      outputTypes.add(attachPdf ? PDF : HTML);
      if (attachCsv) {
        outputTypes.add(CSV);
      }

      reportingService.createAndSendProtectionCoverageReport(recipientList, clientZone, outputTypes);

    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Sends a failed machine protection report for a window that ends now and starts priorTime units
   * earlier, with typeTime choosing the unit.
   */
  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
  @Secured({"PERMISSION_CREATE_JOB_GROUP_REPORT", "PERMISSION_CREATE_AUTOMATIC_REPORT"})
  public void createAndSendFailedMachineProtectionReport(@N String recipientList,
                                                         @N Integer clientTimeOffsetToUtc,
                                                         @N Boolean attachPdf,
                                                         @N Boolean attachCsv,
                                                         Integer priorTime,
                                                         FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE typeTime)
      throws ReportingManagementException {
    try {
      if (recipientList == null) {
        recipientList = resolveDefaultRecipientList();
      }
      clientTimeOffsetToUtc = clientTimeOffsetToUtc == null ?
          getCurrentDatetime().getZone().getOffset(null) : clientTimeOffsetToUtc;
      DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
      // The window end comes from the server clock. clientZone does not shift it and is passed to
      // the service as a separate argument.
      DateTime finishDate = DatetimeUtils.getCurrentDatetime();
      DateTime startDate;
      // For example, typeTime DAYS with priorTime 3 gives a start exactly three days before the
      // current instant. A null typeTime reaches the final else and fails.
      if (typeTime == HOURS) {
        startDate = finishDate.minusHours(priorTime);
      } else if (typeTime == DAYS) {
        startDate = finishDate.minusDays(priorTime);
      } else if (typeTime == WEEKS){
        startDate = finishDate.minusWeeks(priorTime);
      } else {
        throw new FeatureNotSupportedException("unsupported type: " + typeTime);
      }

      List<OUTPUT_TYPE> outputTypes = new ArrayList<>();
      outputTypes.add(attachPdf ? PDF : HTML);
      if (attachCsv) {
        outputTypes.add(CSV);
      }

      reportingService.createAndSendFailedMachineProtectionReport(recipientList, clientZone, outputTypes, startDate, finishDate);

    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Recovery point report for an item given by id and type. The API TYPE is converted to
   * ResourceConstants.TYPE, and the dates are widened to whole days in the client zone.
   */
  @Override
  @RemotingApiMethod(killFile = true, isMasterTenantAllowed = true)
  @Secured({"PERMISSION_MAKE_REPORT"})
  public File createRecoveryPointReport(Long id, TYPE type, @N DateTime startDate, @N DateTime finishDate,
                                        @N Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType)
      throws ReportingManagementException {
    try {
      OUTPUT_TYPE outputType = exportType == null ? PDF : EnumUtils.getEnum(OUTPUT_TYPE.class, exportType.name());

      clientTimeOffsetToUtc = clientTimeOffsetToUtc == null ?
          getCurrentDatetime().getZone().getOffset(null) : clientTimeOffsetToUtc;

      DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);

      final Pair<DateTime, DateTime> reportRange = sanitizeReportRange(clientZone, startDate, finishDate, false);
      startDate = reportRange.getOne();
      finishDate = reportRange.getTwo();

      CreateRecoveryPointReportRequest request = new CreateRecoveryPointReportRequest()
          .setId(id)
          .setType(convertTo(ResourceConstants.TYPE.class, type))
          .setClientZone(clientZone)
          .setOutputType(outputType)
          .setStartDate(startDate)
          .setFinishDate(finishDate);

      CreateRecoveryPointReportResponse response = reportingService.createRecoveryPointReport(request);
      GeneratedReport report = response.getReport();
      deleteRedundantFiles(outputType, false, report);

      return report.getTargetFiles().get(outputType);
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Report of skipped items for one job event. No date range is involved, only the vid, event id,
   * client zone and format.
   */
  @Override
  @RemotingApiMethod(killFile = true, isMasterTenantAllowed = true)
  @Secured({"PERMISSION_MAKE_REPORT"})
  public File createJobSkippedItemsReport(String vid, @N Long eventId, Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType)
      throws ReportingManagementException {
    try {
      OUTPUT_TYPE outputType = exportType == null ? PDF : EnumUtils.getEnum(OUTPUT_TYPE.class, exportType.name());

      clientTimeOffsetToUtc = clientTimeOffsetToUtc == null ?
          getCurrentDatetime().getZone().getOffset(null) : clientTimeOffsetToUtc;

      DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);

      CreateJobEventReportRequest request = new CreateJobEventReportRequest()
          .setVid(vid)
          .setEventId(eventId)
          .setClientZone(clientZone)
          .setOutputType(outputType);

      CreateReportResponse response = reportingService.createJobEventReport(request);
      GeneratedReport report = response.getReport();
      deleteRedundantFiles(outputType, false, report);

      return report.getTargetFiles().get(outputType);
    } catch (Throwable t) {
      throw new ReportingManagementException(t);
    }
  }

  /**
   * Turns a client UTC offset in milliseconds into a fixed zone; for example, 7200000 gives +02:00
   * and -18000000 gives -05:00. A null offset uses the server's current offset. Joda rejects
   * offsets of a full day or more with IllegalArgumentException.
   */
  private DateTimeZone generateDateTimeZone(@N Integer clientTimeOffsetToUtc) {
    clientTimeOffsetToUtc = clientTimeOffsetToUtc == null ? getCurrentDatetime().getZone().getOffset(null)
        : clientTimeOffsetToUtc;
    return DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
  }

  /**
   * Checks a report range and expresses it in the client zone. Both bounds null is returned as is,
   * while a finish without a start or a start after the finish is refused. isExactlyTime true only
   * changes the zone; false widens the range to full local days.
   */
  private Pair<DateTime, DateTime> sanitizeReportRange(DateTimeZone clientZone,
                                                       @N DateTime startDate,
                                                       @N DateTime finishDate,
                                                       boolean isExactlyTime)
      throws ReportingManagementException {
    if (startDate != null && finishDate != null && startDate.isAfter(finishDate)) {
      throw new ReportingManagementException(get("service.reporting.facade.incorrect.date"));
    }

    // Together with the check above, this guarantees that a non-null finishDate always comes with
    // a non-null startDate, which the comparison further down relies on.
    if (finishDate != null && startDate == null) {
      throw new ReportingManagementException(get("service.reporting.facade.no.start.date"));
    }

    if (startDate != null) {
      if (!isExactlyTime) {
        // For example, 14:30 at +02:00 becomes 00:00 of the same local day in that zone.
        startDate = startDate.toDateTime(clientZone).withTimeAtStartOfDay();
      } else {
        startDate = startDate.toDateTime(clientZone);
      }
    }

    if (finishDate != null) {
      if (!isExactlyTime) {
        // Takes the date fields of finishDate as they stand in its own zone, sets the time to
        // 23:59:59.999, and then interprets that local time in the client zone.
        LocalDateTime localFinishDate = finishDate.toLocalDateTime().withTime(23, 59, 59, 999);
        DateTime localToDateTime = localFinishDate.toDateTime(clientZone);
        // If that end of day falls before the already normalised start, the finish is first
        // converted to the client zone and then set to 23:59:59.999 there.
        if (localToDateTime.compareTo(startDate) < 0) {
          finishDate = finishDate.toDateTime(clientZone).withTime(23, 59, 59, 999);
        } else {
          // On a day where 23:59:59.999 does not exist locally because of a daylight saving gap,
          // the finish moves one hour earlier so that it names a local time that exists.
          if (clientZone.isLocalDateTimeGap(localFinishDate)) {
            finishDate = localFinishDate.minusHours(1).toDateTime(clientZone);
          } else {
            finishDate = localToDateTime;
          }
        }
      } else {
        // Exact mode keeps the same instant and only changes the zone.
        finishDate = finishDate.toDateTime(clientZone);
      }
    }

    return new ImmutablePair<>(startDate, finishDate);
  }

  /**
   * Every send method here uses the job report recipient list as its default. A missing value
   * raises an error rather than sending to nobody.
   */
  private String resolveDefaultRecipientList() throws SettingServiceException, ReportingManagementException {
    String targetEmail = settingsService.getValue("system.email.job.report.recipient.list");
    if (targetEmail == null) {
      throw new ReportingManagementException(get("service.reporting.facade.incorrect.default.email"));
    }

    return targetEmail;
  }

  /**
   * Reads all settings in one call. The values come back in key order, so each index below must
   * match its key's position; attach.csv is at index 18, after the schedule at 17.
   */
  private ReportingSettingsDto toDto() throws SettingServiceException {
    List<String> values = settingsService.getValues("system.email.send.errors",
        "system.email.send.warnings",
        "system.email.recipient.list",
        "system.email.limit.notification",
        "system.email.notification.frequency",
        "system.email.notifications.per.hour",
        "system.email.attach.pdf",
        "system.email.send.job.reports",
        "system.email.job.report.recipient.list",
        "system.email.send.scheduled.reports",
        "system.email.scheduled.report.recipient.list",
        "system.email.send.scheduled.protection.coverage.reports",
        "system.email.scheduled.protection.coverage.report.recipient.list",
        "system.email.send.scheduled.failed.item.protection.reports",
        "system.email.scheduled.failed.item.protection.report.recipient.list",
        "system.email.scheduled.failed.item.protection.report.prior.time",
        "system.email.scheduled.failed.item.protection.report.time.type",
        "system.email.scheduled.report.schedule",
        "system.email.attach.csv"
    );

    // Unset keys give null. Boolean.valueOf treats any text other than true, ignoring case, as
    // false. Integer.valueOf throws on non-numeric text, and the public callers wrap that
    // exception.
    ReportingSettingsDto dto = new ReportingSettingsDto()
        .setSendErrors(values.get(0) == null ? null : Boolean.valueOf(values.get(0)))
        .setSendWarnings(values.get(1) == null ? null : Boolean.valueOf(values.get(1)))
        .setAlarmsAndNotificationsRecipientList(values.get(2))
        .setLimitEmailNotification(values.get(3) == null ? null : Boolean.valueOf(values.get(3)))
        .setEmailNotificationFrequency(values.get(4) == null ? null : Integer.valueOf(values.get(4)))
        .setNotificationsPerHour(values.get(5) == null ? null : Integer.valueOf(values.get(5)))
        .setAttachPdf(values.get(6) == null ? null : Boolean.valueOf(values.get(6)))
        .setSendJobReports(values.get(7) == null ? null : Boolean.valueOf(values.get(7)))
        .setJobRecipientList(values.get(8))
        .setSendScheduledOverviewReports(values.get(9) == null ? null : Boolean.valueOf(values.get(9)))
        .setScheduledOverviewRecipientList(values.get(10))
        .setSendScheduledProtectionCoverageReports(values.get(11) == null ? null : Boolean.valueOf(values.get(11)))
        .setScheduledProtectionCoverageRecipientList(values.get(12))
        .setSendScheduledFailedItemProtectionReports(values.get(13) == null ? null : Boolean.valueOf(values.get(13)))
        .setScheduledFailedItemProtectionRecipientList(values.get(14))
        .setFailedItemProtectionPriorTime(values.get(15) == null ? null : Integer.valueOf(values.get(15)))
        .setFailedItemProtectionTypeTime(values.get(16))
        .setAttachCsv(values.get(18) == null ? null : Boolean.valueOf(values.get(18)));

    String scheduleStr = values.get(17);
    // A null or empty schedule string leaves the dto's schedule unset.
    if (scheduleStr != null && !scheduleStr.isEmpty()) {
      Schedule schedule = ScheduleUtils.fromDailyScheduleString(scheduleStr);

      dto.setSchedule(create(schedule));
    }

    return dto;
  }

  /**
   * A null id skips the lookup and fails the same way as an unknown id, with common.no.item; every
   * failure is rethrown as ReportingManagementException.
   */
  private Job getJob(Long id) throws ReportingManagementException {
    try {
      Job job = (id != null ? gr.get(Job.class, id) : null);
      assertNotNull(job, "common.no.item");
      return job;
    } catch (Exception e) {
      throw new ReportingManagementException(e);
    }
  }

  /**
   * Same null handling and failure rules as getJob, applied to groups.
   */
  private Group getGroup(Long id) throws ReportingManagementException {
    try {
      Group group = (id != null ? gr.get(Group.class, id) : null);
      assertNotNull(group, "common.no.item");
      return group;
    } catch (Exception e) {
      throw new ReportingManagementException(e);
    }
  }

  /**
   * Deletes every generated file except the one for outputType, and except HTML when keepHtml is
   * true; deleteQuietly ignores files that are missing or cannot be removed. The map keeps all its
   * entries, so looking up a deleted type still returns its File object.
   */
  private void deleteRedundantFiles(OUTPUT_TYPE outputType, boolean keepHtml, GeneratedReport report) {
    for (OUTPUT_TYPE type : report.getTargetFiles().keySet()) {
      if (type == outputType || (type == HTML && keepHtml)) {
        continue;
      }
      File file = report.getTargetFiles().get(type);
      FileUtils.deleteQuietly(file);
    }
  }



  /**
   * Shared by both coverage endpoints. It builds a request with only the zone and format, runs it,
   * and trims files according to keepHtml. It returns the full response so callers can read the
   * counts.
   */
  private CreateProtectionCoverageReportResponse createProtectionCoverageReportInternal(
                                                Integer clientTimeOffsetToUtc,
                                                OUTPUT_TYPE outputType, boolean keepHtml)
      throws ReportingServiceException {
    clientTimeOffsetToUtc = clientTimeOffsetToUtc == null ?
            getCurrentDatetime().getZone().getOffset(null) : clientTimeOffsetToUtc;

    DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);

    CreateProtectionCoverageReportRequest request = new CreateProtectionCoverageReportRequest()
            .setClientZone(clientZone)
            .setOutputType(outputType);

    CreateProtectionCoverageReportResponse response = reportingService.createProtectionCoverageReport(request);
    GeneratedReport report = response.getReport();
    deleteRedundantFiles(outputType, keepHtml, report);
    return response;
  }

  /**
   * Shared by both group failed machine protection endpoints: it uses an exact time range and a
   * group target, then trims files according to keepHtml.
   */
  private CreateFailedMachineProtectionReportResponse createGroupFailedMachineProtectionReportInternal(
      Long id, DateTime startDate, DateTime finishDate, Integer clientTimeOffsetToUtc,
      OUTPUT_TYPE outputType, boolean keepHtml) throws ReportingServiceException, ReportingManagementException {

    CreateFailedMachineProtectionReportRequest request =
        createFailedMachineProtectionReportRequest(id, startDate, finishDate, clientTimeOffsetToUtc, true, outputType);
    CreateFailedMachineProtectionReportResponse response = reportingService.createFailedProtectedMachinesReport(request);
    GeneratedReport report = response.getReport();
    deleteRedundantFiles(outputType, keepHtml, report);

    return response;
  }


  /**
   * Central builder for job run requests: it resolves the zone, widens the dates to whole days and
   * picks the target. With isGroup, a null id gives no target and any other id must resolve to a
   * Group; otherwise the id must resolve to a Job.
   */
  private CreateJobRunReportRequest createJobRunReportRequest(
      Long id, @N DateTime startDate, @N DateTime finishDate, Integer clientTimeOffsetToUtc, boolean isGroup,
      boolean disableHtmlInTitle, OUTPUT_TYPE outputType)
      throws ReportingManagementException {

    DateTimeZone clientZone = generateDateTimeZone(clientTimeOffsetToUtc);
    final Pair<DateTime, DateTime> reportRange = sanitizeReportRange(clientZone, startDate, finishDate, false);

    return new CreateJobRunReportRequest()
        .setTarget(isGroup ? (id == null ? null : getGroup(id)) : getJob(id))
        .setClientZone(clientZone)
        .setOutputType(outputType != null ? outputType : PDF)
        .setStartDate(reportRange.getOne())
        .setFinishDate(reportRange.getTwo())
        .setDisableHtmlInTitle(disableHtmlInTitle);
  }

  /**
   * Same as createJobRunReportRequest, except that the range keeps exact times because
   * isExactlyTime is true, and there is no title flag.
   */
  private CreateFailedMachineProtectionReportRequest createFailedMachineProtectionReportRequest(
      Long id, DateTime startDate, DateTime finishDate, Integer clientTimeOffsetToUtc, boolean isGroup,
      OUTPUT_TYPE outputType)
      throws ReportingManagementException {

    DateTimeZone clientZone = generateDateTimeZone(clientTimeOffsetToUtc);
    final Pair<DateTime, DateTime> reportRange = sanitizeReportRange(clientZone, startDate, finishDate, true);


    return new CreateFailedMachineProtectionReportRequest()
        .setTarget(isGroup ? (id == null ? null : getGroup(id)) : getJob(id))
        .setClientZone(clientZone)
        .setOutputType(outputType != null ? outputType : PDF)
        .setStartDate(reportRange.getOne())
        .setFinishDate(reportRange.getTwo());
  }
}
