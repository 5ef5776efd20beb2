/*
 * Declares the remote calls that read and store the reporting settings and build reports. Most
 * create methods return the report as a File in the given EXPORT_TYPE, with the client's offset to
 * UTC passed in. The methods ending in 2, and createOverviewReport, return a response object that
 * adds an HTML preview and counts. The createAndSend methods return nothing and take the
 * recipients as one String. Every call fails with a ReportingManagementException.
 */
package com.company.product.api.services.reporting;

import com.company.product.api.constants.ApiConstants.EXPORT_TYPE;
import com.company.product.api.constants.ApiConstants.FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE;
import com.company.product.api.constants.ApiConstants.TYPE;
import com.company.product.api.services.reporting.call.CollectValidDatesRequest;
import com.company.product.api.services.reporting.call.CreateFailedMachineProtectionReportResponseDto;
import com.company.product.api.services.reporting.call.CreateOverviewReportResponseDto;
import com.company.product.api.services.reporting.call.CreateProtectionCoverageReportResponseDto;
import com.company.product.api.services.reporting.call.GetReportingSettingsResponse;
import com.company.product.api.services.reporting.dto.ReportingSettingsDto;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

/**
 * Remoting API of the ReportingManagement action; ReportingFacade implements it.
 */
public interface ReportingManagement {

    GetReportingSettingsResponse getReportingSettings() throws ReportingManagementException;

    boolean isConfigured() throws ReportingManagementException;

    void setReportingSettings(ReportingSettingsDto dto) throws ReportingManagementException;

    /**
     * Besides the Long id, it takes a jobExecutionId, so both must be supplied together with the
     * date range.
     */
    File createJobReport(Long id, Long jobExecutionId, DateTime startDate, DateTime finishDate, Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType) throws ReportingManagementException;

    File createGroupReport(Long id, DateTime startDate, DateTime finishDate, Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType) throws ReportingManagementException;

    CreateOverviewReportResponseDto createOverviewReport(Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType) throws ReportingManagementException;

    File createProtectionCoverageReport(Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType) throws ReportingManagementException;

    /**
     * Takes the same inputs as createProtectionCoverageReport. Its response also holds the HTML
     * preview and the total and protected item counts.
     */
    CreateProtectionCoverageReportResponseDto createProtectionCoverageReport2(Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType) throws ReportingManagementException;

    File createFailedMachineProtectionReport(Long id, DateTime startDate, DateTime finishDate, Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType) throws ReportingManagementException;

    File createGroupFailedMachineProtectionReport(Long id, DateTime startDate, DateTime finishDate, Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType) throws ReportingManagementException;

    /**
     * Takes the same inputs as createGroupFailedMachineProtectionReport. Its response adds the
     * HTML preview and the failed machine count.
     */
    CreateFailedMachineProtectionReportResponseDto createGroupFailedMachineProtectionReport2(Long id, DateTime startDate, DateTime finishDate, Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType) throws ReportingManagementException;

    /**
     * Takes an EXPORT_TYPE where the other createAndSend methods take separate attachPdf and
     * attachCsv flags.
     */
    void createAndSendJobReport(Long id, String recipientList, Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType) throws ReportingManagementException;

    /**
     * Takes its whole query in one request object. The dates come back as Joda LocalDateTime,
     * which carries no zone.
     */
    List<LocalDateTime> collectValidDates(CollectValidDatesRequest request) throws ReportingManagementException;

    void createAndSendGroupReport(String recipientList, Integer clientTimeOffsetToUtc, Boolean attachPdf, Boolean attachCsv) throws ReportingManagementException;

    void createAndSendProtectionCoverageReport(String recipientList, Integer clientTimeOffsetToUtc, Boolean attachPdf, Boolean attachCsv) throws ReportingManagementException;

    /**
     * Takes priorTime and typeTime where the report methods take a start and finish date.
     */
    void createAndSendFailedMachineProtectionReport(String recipientList, Integer clientTimeOffsetToUtc, Boolean attachPdf, Boolean attachCsv, Integer priorTime, FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE typeTime) throws ReportingManagementException;

    File createRecoveryPointReport(Long id, TYPE type, DateTime startDate, DateTime finishDate, Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType) throws ReportingManagementException;

    /**
     * Unlike the others, it names its object by a vid and an event id rather than a Long id and a
     * date range.
     */
    File createJobSkippedItemsReport(String vid, Long eventId, Integer clientTimeOffsetToUtc, EXPORT_TYPE exportType) throws ReportingManagementException;
}
