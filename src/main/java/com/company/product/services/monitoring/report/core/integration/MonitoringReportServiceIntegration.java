/*
 * Declares the operations callers use for monitoring reports and their groups: saving, fetching,
 * renaming, moving and deleting them, listing report rows, and building line-chart data and counts
 * for a vid over a Joda-Time range. Each method, checked one by one, declares
 * MonitoringReportServiceIntegrationException, so every call must catch or propagate it. Reports
 * are keyed by String ids in getMonitoringReport, getGroup, getReportSummary and getReportSetting
 * but by Long ids in collectData, sendMailCreatedReport and deleteReportData, so a caller moving
 * between these must convert the id type.
 */
package com.company.product.services.monitoring.report.core.integration;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.report.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringCheckExistedReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDatastoreResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDeleteGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportHostAllocationResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportMoveToGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRenameRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportVCenterServerResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportsResponse;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportGroupRequest;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.reporting.core.call.CreateReportResponse;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public interface MonitoringReportServiceIntegration {
    void saveGroup(SaveMonitoringReportGroupRequest request) throws MonitoringReportServiceIntegrationException;

    void save(final SaveMonitoringReportRequest request) throws MonitoringReportServiceIntegrationException;

    MonitoringReportDto getMonitoringReport(final String reportId) throws MonitoringReportServiceIntegrationException;

    /**
     * Takes many String ids in one array, while deleteReportData takes a List of Long ids; the two
     * are separate calls with different id types.
     */
    void deleteMonitoringReports(final String[] reportIds) throws MonitoringReportServiceIntegrationException;

    /**
     * listMonitoringReports, getMonitoringReportVCenterServers,
     * getMonitoringReportInfrastructureHosts, getMonitoringProtectionReportHosts and
     * getMonitoringDatastores all take the same MonitoringReportRequest type.
     */
    MonitoringReportsResponse listMonitoringReports(final MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException;

    void moveToGroup(final MonitoringReportMoveToGroupRequest request) throws MonitoringReportServiceIntegrationException;

    void deleteGroup(final MonitoringReportDeleteGroupRequest request) throws MonitoringReportServiceIntegrationException;

    MonitoringReportGroupDto getGroup(final String id) throws MonitoringReportServiceIntegrationException;

    void rename(final MonitoringReportRenameRequest request) throws MonitoringReportServiceIntegrationException;

    <T extends MonitoringReportSummaryDto> T getReportSummary(final String id) throws MonitoringReportServiceIntegrationException;

    /**
     * The only method here that takes a DateTimeZone; the caller supplies the zone alongside the
     * String report id.
     */
    MonitoringReportSettingDto getReportSetting(final String id, final DateTimeZone timeZone) throws MonitoringReportServiceIntegrationException;

    MonitoringReportVCenterServerResponse getMonitoringReportVCenterServers(final MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException;

    /**
     * Returns the same MonitoringReportHostAllocationResponse type as
     * getMonitoringProtectionReportHosts, so code reading the result cannot tell the two listings
     * apart by type alone.
     */
    MonitoringReportHostAllocationResponse getMonitoringReportInfrastructureHosts(final MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException

    ;

    /**
     * Takes a Long report id, unlike the String ids of the lookup methods above.
     */
    void collectData(final Long id) throws MonitoringReportServiceIntegrationException;

    CreateReportResponse createReport(final CreateMonitoringReportRequest request) throws MonitoringReportServiceIntegrationException;

    MonitoringReportHostAllocationResponse getMonitoringProtectionReportHosts(final MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException;

    /**
     * The two getMonitoringLineChartDto overloads share their first five parameters, and the
     * second adds an int trimCount. getMonitoringCollectedDataCount takes exactly those five, so a
     * caller can ask for a count with the same arguments it would chart with.
     */
    MonitoringLineChartResponse getMonitoringLineChartDto(final String vid, final DateTime start, final DateTime end, final MonitoringCollectedData.DATA_POINT_TYPE dataPointType, final MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringReportServiceIntegrationException;

    MonitoringLineChartResponse getMonitoringLineChartDto(final String vid, final DateTime start, final DateTime end, final MonitoringCollectedData.DATA_POINT_TYPE dataPointType, final MonitoringCollectedData.COUNTER_TYPE counterType, int trimCount) throws MonitoringReportServiceIntegrationException;

    int getMonitoringCollectedDataCount(final String vid, final DateTime start, final DateTime end, final MonitoringCollectedData.DATA_POINT_TYPE dataPointType, final MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringReportServiceIntegrationException;

    void deleteReportData(final List<Long> expiredReports) throws MonitoringReportServiceIntegrationException;

    MonitoringReportDatastoreResponse getMonitoringDatastores(final MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException;

    List<String> getMonitoringReportItemVids() throws MonitoringReportServiceIntegrationException;

    /**
     * Returns a boxed Integer, whereas getMonitoringCollectedDataCount returns a primitive int.
     * The boxed type allows null, so unboxing it without a check could throw NullPointerException.
     */
    Integer getMonitoringReportCount() throws MonitoringReportServiceIntegrationException;

    void sendMailCreatedReport(final Long reportId) throws MonitoringReportServiceIntegrationException;

    List<MonitoringReportDto> getExistReports(final MonitoringCheckExistedReportRequest request) throws MonitoringReportServiceIntegrationException;

    List<DateTime> collectValidDates(final CollectValidDatesRequest request) throws MonitoringReportServiceIntegrationException;

    /**
     * isReportItem, getMonitoringReportItemVids and getLicensedItemVids all work in terms of
     * String vids, the same key the chart and count methods take.
     */
    boolean isReportItem(final String vid) throws MonitoringReportServiceIntegrationException;

    List<String> getLicensedItemVids() throws MonitoringReportServiceIntegrationException;
}
