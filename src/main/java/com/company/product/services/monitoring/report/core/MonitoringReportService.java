/*
 * Exposes monitoring report operations by handing each call to the
 * MonitoringReportServiceIntegration registered for the hypervisor type named in the request or
 * argument. These operations cover groups, reports, summaries, settings, chart data, counts and
 * date lists. Nearly every public method follows one pattern: look up the integration, delegate to
 * it, and on any Throwable log through the monitoring alerter and rethrow the failure wrapped in
 * MonitoringReportServiceException. getLineChartData is the one method with its own logic. It
 * rounds the date range out to whole minutes, then moves from finer to coarser data point types
 * until the integration returns values, padding the end date as it goes.
 */
package com.company.product.services.monitoring.report.core;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.metric.core.call.CollectReportChartDataRequest;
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
import com.company.product.services.monitoring.report.core.exception.MonitoringReportServiceException;
import com.company.product.services.monitoring.report.core.integration.MonitoringReportServiceIntegration;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service(value = "MonitoringReportService")
public class MonitoringReportService {

    /**
     * Receives the failures this class logs. Callers still get the wrapped exception afterwards,
     * except from getMonitoringReportCount.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Queried on every call for the integration that matches a hypervisor type; this class keeps
     * nothing it returns.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Saves a report group through the integration for request.getHvType(). This method does no
     * checking of its own and passes the request on unchanged.
     */
    public void saveGroup(SaveMonitoringReportGroupRequest request) throws MonitoringReportServiceException {
        try {
            // Any failure here, including one raised while looking up the integration, reaches the
            // catch below, which logs it and then wraps it.
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).saveGroup(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Saves a report through the integration for the request's hypervisor type, with the same
     * log-and-wrap handling.
     */
    public void save(SaveMonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).save(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Fetches one report by its vid and returns the DTO built by the integration for hvType.
     */
    public MonitoringReportDto getMonitoringReport(String vid, CommonConstants.HvType hvType) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getMonitoringReport(vid);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Passes the whole vids array to the integration in a single call. How empty or unknown vids
     * are treated is left to the integration.
     */
    public void deleteMonitoringReports(String[] vids, CommonConstants.HvType hvType) throws MonitoringReportServiceException {
        try {
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).deleteMonitoringReports(vids);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the integration's listing for the request unchanged.
     */
    public MonitoringReportsResponse listMonitoringReports(MonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).listMonitoringReports(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Moves reports into a group by delegating the whole request to the integration.
     */
    public void moveToGroup(MonitoringReportMoveToGroupRequest request) throws MonitoringReportServiceException {
        try {
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).moveToGroup(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Deletes a group through the integration for the request's hypervisor type.
     */
    public void deleteGroup(MonitoringReportDeleteGroupRequest request) throws MonitoringReportServiceException {
        try {
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).deleteGroup(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Looks up one report group by vid through the integration for hvType.
     */
    public MonitoringReportGroupDto getGroup(String vid, CommonConstants.HvType hvType) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getGroup(vid);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Renames through the integration, with no checks made here.
     */
    public void rename(MonitoringReportRenameRequest request) throws MonitoringReportServiceException {
        try {
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).rename(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the summary DTO the integration builds for the report with this vid.
     */
    public MonitoringReportSummaryDto getReportSummary(String vid, CommonConstants.HvType hvType) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getReportSummary(vid);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Always passes null as the second argument of the integration's getReportSetting, so callers
     * of this method cannot supply that value.
     */
    public MonitoringReportSettingDto getReportSetting(String vid, CommonConstants.HvType hvType) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getReportSetting(vid, null);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the vCenter server listing that the integration builds for the request.
     */
    public MonitoringReportVCenterServerResponse getMonitoringReportVCenterServers(MonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).getMonitoringReportVCenterServers(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the host allocation data that the integration builds for the request.
     */
    public MonitoringReportHostAllocationResponse getMonitoringReportInfrastructureHosts(MonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).getMonitoringReportInfrastructureHosts(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Creates a report through the integration and returns its CreateReportResponse as is.
     */
    public CreateReportResponse createReport(CreateMonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).createReport(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Builds chart data for one counter of one item over a date range. The request's filter
     * chooses the first data point type to try. A fixed filter (HOUR to YEAR) falls through to
     * coarser steps while results are empty. CUSTOM picks its starting point from the length of
     * the range and then tries its own fallbacks.
     */
    public MonitoringLineChartResponse getLineChartData(CollectReportChartDataRequest request) throws MonitoringReportServiceException {
        try {
            MonitoringLineChartResponse response = new MonitoringLineChartResponse();
            String vid = request.getVid();
            MonitoringCollectedData.COUNTER_TYPE counterType = request.getCounterType();
            // fromDate is cut back to the start of its minute and toDate is pushed to the last
            // millisecond of its minute. For example, 10:05:42.317 to 11:20:08.001 becomes
            // 10:05:00.000 to 11:20:59.999.
            DateTime fromDate = new DateTime(request.getFromDate()).withMillisOfSecond(0).withSecondOfMinute(0);
            DateTime toDate = new DateTime(request.getToDate()).withMillisOfSecond(999).withSecondOfMinute(59);
            VmwareMntConstants.MONITORING_DATE_FILTER filter = request.getFilter();
            // These two values are passed on as the aggregateNumber for the MONTH and YEAR steps.
            // Those steps query ONE_WEEK data points with these values rather than using a data
            // point type of their own.
            int aggregatedNumberMonth = 4;
            int aggregatedNumberYear = 48;
            // Set once a step has returned no values. Later steps then leave toDate as it is
            // instead of adding their own padding, so only the step the request starts at can pad.
            boolean fromNoData = false;
            // each filter falls through to the next coarser one while no data is found
            switch (filter) {
                // HOUR queries ONE_HOUR points over the exact minute-rounded range, with no
                // padding.
                case HOUR:
                    response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR, counterType);
                    if (response.getValues().size() != 0) {
                        break;
                    }
                    fromNoData = true;
                // DAY pads toDate by 10 minutes only when the request starts here. For example, a
                // DAY request ending at 10:05:59.999 queries up to 10:15:59.999, and if that is
                // empty, WEEK reuses 10:15:59.999 unchanged.
                case DAY:
                    if (!fromNoData) {
                        toDate = toDate.plusMinutes(10);
                    }
                    response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_DAY, counterType);
                    if (response.getValues().size() != 0) {
                        break;
                    }
                    fromNoData = true;
                // WEEK adds 1 hour to toDate, but only when it is the starting filter.
                case WEEK:
                    if (!fromNoData) {
                        toDate = toDate.plusHours(1);
                    }
                    response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType);
                    if (response.getValues().size() != 0) {
                        break;
                    }
                    fromNoData = true;
                // MONTH adds 4 hours to toDate when it is the starting step. MONTH and YEAR both
                // read ONE_WEEK points and differ only in the aggregate number they pass.
                case MONTH:
                    if (!fromNoData) {
                        toDate = toDate.plusHours(4);
                    }
                    response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
                    if (response.getValues().size() != 0) {
                        break;
                    }
                    fromNoData = true;
                // YEAR is the last step of the chain. Its result is kept even when empty, and the
                // check after the switch decides what that means.
                case YEAR:
                    if (!fromNoData) {
                        toDate = toDate.plusDays(2);
                    }
                    response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                    break;
                case CUSTOM:
                    // Adding a day before counting makes any range shorter than a day count as 1.
                    // A range from 09:00 to 17:00 on the same day gives 1 and takes the ONE_DAY
                    // branch. A range ending 3 days and 8 hours after it starts gives 4 and takes
                    // ONE_WEEK. A toDate earlier than fromDate gives 0 or less and also lands in
                    // ONE_DAY.
                    int betweenDays = Days.daysBetween(fromDate, toDate.plusDays(1)).getDays();
                    MonitoringCollectedData.DATA_POINT_TYPE filterType;
                    // The padding follows the day count: 2 to 7 days adds 1 hour, 8 to 30 days
                    // adds 4 hours, over 30 adds 2 days, and 1 or less adds 10 minutes. These are
                    // the same amounts the WEEK, MONTH, YEAR and DAY filters add.
                    if (betweenDays > 1 && betweenDays <= 7) {
                        toDate = toDate.plusHours(1);
                        filterType = MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK;
                    } else if (betweenDays > 7 && betweenDays <= 30) {
                        toDate = toDate.plusHours(4);
                        filterType = MonitoringCollectedData.DATA_POINT_TYPE.ONE_MONTH;
                    } else if (betweenDays > 30) {
                        toDate = toDate.plusDays(2);
                        filterType = MonitoringCollectedData.DATA_POINT_TYPE.ONE_YEAR;
                    } else {
                        toDate = toDate.plusMinutes(10);
                        filterType = MonitoringCollectedData.DATA_POINT_TYPE.ONE_DAY;
                    }
                    // For a range of a day or less, the order is ONE_DAY points, then plain
                    // ONE_WEEK points, then the month aggregate, then the year aggregate. The
                    // first non-empty result is kept.
                    if (filterType == MonitoringCollectedData.DATA_POINT_TYPE.ONE_DAY) {
                        response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, filterType, counterType);
                        if (response.getValues().size() == 0) {
                            // The extra day applies only to this call's argument. toDate itself
                            // does not change, so the later fallbacks and the count after the
                            // switch use the end padded by 10 minutes.
                            response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType);
                        }
                        if (response.getValues().size() == 0) {
                            response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
                        }
                        if (response.getValues().size() == 0) {
                            response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                        }
                    } else if (filterType == MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK) {
                        response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, filterType, counterType);
                        if (response.getValues().size() == 0) {
                            response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
                        }
                        if (response.getValues().size() == 0) {
                            response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                        }
                    } else if (filterType == MonitoringCollectedData.DATA_POINT_TYPE.ONE_MONTH) {
                        response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
                        if (response.getValues().size() == 0) {
                            response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                        }
                    } else if (filterType == MonitoringCollectedData.DATA_POINT_TYPE.ONE_YEAR) {
                        response = getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                    }
                    break;
                // Any other filter value throws FeatureNotSupportedException, and the catch below
                // wraps it into MonitoringReportServiceException like every other failure.
                default:
                    throw new FeatureNotSupportedException();
            }
            // If every step came back empty, this counts raw ONE_HOUR points in the final,
            // possibly padded, range. A positive count sets notEnoughData, which separates a range
            // that holds hourly data but gave no chart values from a range with no data at all.
            if (response.getValues().size() == 0) {
                MonitoringCollectedData.DATA_POINT_TYPE dpt = MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR;
                int dataCount = getMonitoringCollectedDataCount(vid, request.getHvType(), fromDate, toDate, dpt, counterType);
                if (dataCount > 0) {
                    response.setNotEnoughData(true);
                }
            }
            return response;
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Unaggregated chart query. Delegates to the integration's getMonitoringLineChartDto without
     * an aggregate number, logging and wrapping any failure.
     */
    private MonitoringLineChartResponse getCollectedMonitoringLineChartDto(String vid, CommonConstants.HvType hvType, DateTime fromDate, DateTime toDate, MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getMonitoringLineChartDto(vid, fromDate, toDate, dataPointType, counterType);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * The same query with an aggregate number added, used by the MONTH and YEAR steps and by the
     * CUSTOM fallbacks.
     */
    private MonitoringLineChartResponse getCollectedMonitoringLineChartDto(String vid, CommonConstants.HvType hvType, DateTime fromDate, DateTime toDate, MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType, int aggregateNumber) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getMonitoringLineChartDto(vid, fromDate, toDate, dataPointType, counterType, aggregateNumber);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Counts collected data points for the not-enough-data check. Unlike the chart helpers, it
     * wraps failures without logging them through the alerter.
     */
    private int getMonitoringCollectedDataCount(String vid, CommonConstants.HvType hvType, DateTime fromDate, DateTime toDate, MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getMonitoringCollectedDataCount(vid, fromDate, toDate, dataPointType, counterType);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the datastore data that the integration builds for the request.
     */
    public MonitoringReportDatastoreResponse getMonitoringDatastores(MonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).getMonitoringDatastores(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Returns 0 instead of throwing when anything fails, and the failure is only logged. Callers
     * therefore cannot tell an error from a count of zero.
     */
    public Integer getMonitoringReportCount(CommonConstants.HvType hvType) {
        Integer totalCount = 0;
        try {
            totalCount = integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).getMonitoringReportCount();
        } catch (Throwable t) {
            alerter.error(t);
        }
        return totalCount;
    }

    /**
     * Returns the integration's list of matching reports, with the same log-and-wrap handling as
     * the other delegates.
     */
    public List<MonitoringReportDto> getExistReports(MonitoringCheckExistedReportRequest request) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).getExistReports(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the dates the integration reports as valid. Failures are wrapped without being
     * logged.
     */
    public List<DateTime> collectDatePickerValidDates(CollectValidDatesRequest request) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(request.getHvType()).collectValidDates(request);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the integration's answer for whether vid names a report item. Failures are wrapped
     * without being logged.
     */
    public boolean isReportItem(String vid, CommonConstants.HvType hvType) throws MonitoringReportServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType).isReportItem(vid);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

}
