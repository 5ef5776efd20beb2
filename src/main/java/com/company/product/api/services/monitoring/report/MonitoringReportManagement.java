/*
 * Declares the remote calls for monitoring reports. They manage report groups, save, list, rename
 * and move reports between groups, read a report's summary and settings, and render a report to a
 * File. Reports and groups are addressed by a vid together with a hypervisor type. Chart data
 * reuses CollectChartDataRequestDto and MonitoringLineChartDto from the metric and common
 * packages. All calls throw MonitoringReportManagementException except
 * collectDatePickerValidDates, which throws MonitoringManagementException, so a caller of both
 * kinds must handle both exceptions.
 */
package com.company.product.api.services.monitoring.report;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.monitoring.common.dto.CollectValidDatesRequestDto;
import com.company.product.api.services.monitoring.common.dto.MonitoringLineChartDto;
import com.company.product.api.services.monitoring.metric.MonitoringManagementException;
import com.company.product.api.services.monitoring.metric.dto.CollectChartDataRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDatastoreDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDeleteGroupDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportGroupRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportPdfRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportRenameRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;
import com.company.product.ui.api.filter.ListResponse;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Remoting API of the MonitoringReportManagement action; MonitoringReportFacade implements it.
 */
public interface MonitoringReportManagement {

    void saveGroup(MonitoringReportGroupDto dto) throws MonitoringReportManagementException;

    /**
     * Group deletion takes a request object, while report deletion takes vids and hvType directly.
     */
    void deleteGroup(MonitoringReportDeleteGroupDto requestDto) throws MonitoringReportManagementException;

    /**
     * Reads a group by the same vid and hvType pair that get uses for a single report.
     */
    MonitoringReportGroupDto getGroup(String vid, ApiConstants.HvType hvType) throws MonitoringReportManagementException;

    void save(MonitoringReportDto dto) throws MonitoringReportManagementException;

    void delete(String[] vids, ApiConstants.HvType hvType) throws MonitoringReportManagementException;

    MonitoringReportDto get(String vid, ApiConstants.HvType hvType) throws MonitoringReportManagementException;

    /**
     * The list and datastore calls both take MonitoringReportRequestDto and return a ListResponse.
     */
    ListResponse<MonitoringReportDto> list(MonitoringReportRequestDto requestDto) throws MonitoringReportManagementException;

    /**
     * Moving and renaming each take their own request type rather than loose parameters.
     */
    void moveToGroup(MonitoringReportGroupRequestDto requestDto) throws MonitoringReportManagementException;

    void rename(MonitoringReportRenameRequestDto requestDto) throws MonitoringReportManagementException;

    MonitoringReportSummaryDto getReportSummary(String vid, ApiConstants.HvType hvType) throws MonitoringReportManagementException;

    MonitoringReportSettingDto getReportSetting(String vid, ApiConstants.HvType hvType) throws MonitoringReportManagementException;

    /**
     * Returns a java.io.File, as createExportBundle in MaintenanceManagement does.
     */
    File createReport(MonitoringReportPdfRequestDto requestDto) throws MonitoringReportManagementException;

    MonitoringLineChartDto getLineChartData(CollectChartDataRequestDto request) throws MonitoringReportManagementException;

    ListResponse<MonitoringReportDatastoreDto> getMonitoringReportDatastores(MonitoringReportRequestDto requestDto) throws MonitoringReportManagementException;

    /**
     * Takes source vids rather than report vids, and returns a plain List rather than a
     * ListResponse.
     */
    List<MonitoringReportDto> getExist(String[] sourceVids, ApiConstants.HvType hvType) throws MonitoringReportManagementException;

    /**
     * Uses the same CollectValidDatesRequestDto that MonitoringManagement.collectValidDates takes.
     */
    List<DateTime> collectDatePickerValidDates(CollectValidDatesRequestDto requestDto) throws MonitoringManagementException;
}
