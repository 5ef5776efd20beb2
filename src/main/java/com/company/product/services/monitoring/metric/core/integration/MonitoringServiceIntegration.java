/*
 * Contract that each hypervisor type implements and that MonitoringService looks up by type. Every
 * method may throw MonitoringServiceIntegrationException, which the service catches along with any
 * other Throwable and wraps in MonitoringServiceException. Read methods take the request objects
 * of the call package. The type in a request has already chosen the implementation, so an
 * implementation serves a single type and can ignore the request's hvType.
 */
package com.company.product.services.monitoring.metric.core.integration;

import com.company.product.api.services.monitoring.metric.dto.MonitoringSummaryDto;
import com.company.product.services.monitoring.metric.core.call.CollectChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.CollectDonutChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.CollectHorizontalBarChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.metric.core.call.FirstTimeDataRequest;
import com.company.product.services.monitoring.metric.core.call.GetMonitoringResponse;
import com.company.product.services.monitoring.metric.core.call.HorizontalBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringDonutChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.metric.core.call.RadialBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Monitoring of the items of one hypervisor type: what is monitored, the collection of their
 * metrics and the charts drawn from them.
 */
public interface MonitoringServiceIntegration {

    /**
     * Starts the periodic data collection of the monitored items.
     */
    void startMonitoring() throws MonitoringServiceIntegrationException;

    /**
     * Removes collected data older than it is kept for.
     */
    void cleanupData() throws MonitoringServiceIntegrationException;

    /**
     * Stops monitoring every item (the license no longer allows monitoring).
     */
    void deleteAllMonitoredItems() throws MonitoringServiceIntegrationException;

    /**
     * Records by how many items the tenant's monitoring exceeds its license (null when it does
     * not).
     */
    void processExceedMonitoringItem(String tenantUuid, Integer totalExceed) throws MonitoringServiceIntegrationException;

    /**
     * Called by MonitoringService before it raises MonitoringModifiedEvent; for an async request,
     * the call runs inside a queued task.
     */
    void saveMonitoring(SaveMonitoringRequest request) throws MonitoringServiceIntegrationException;

    /**
     * The service overwrites the hvType of the returned response with the type it looked up.
     */
    GetMonitoringResponse getMonitoring() throws MonitoringServiceIntegrationException;

    /**
     * The request's vid, counter, filter and from/to range select the data.
     */
    RadialBarChartResponse getRadialBarChartData(CollectChartDataRequest request) throws MonitoringServiceIntegrationException;

    /**
     * Returns point lists; the response's lists start empty, so nothing to draw can be answered
     * without nulls.
     */
    MonitoringLineChartResponse getLineChartData(CollectChartDataRequest request) throws MonitoringServiceIntegrationException;

    /**
     * A failure here reaches the caller wrapped but not logged by the service.
     */
    List<DateTime> collectValidDates(CollectValidDatesRequest request) throws MonitoringServiceIntegrationException;

    boolean isExistedMonitoredItem() throws MonitoringServiceIntegrationException;

    /**
     * A failure here is logged by the service before being wrapped.
     */
    List<String> getMonitoredContainerVids() throws MonitoringServiceIntegrationException;

    DateTime getFirstDateTimeCollectedData(FirstTimeDataRequest request) throws MonitoringServiceIntegrationException;

    MonitoringDonutChartResponse getInfraDonutChartData(CollectDonutChartDataRequest request) throws MonitoringServiceIntegrationException;

    HorizontalBarChartResponse getInfraHorizontalBarChartData(CollectHorizontalBarChartDataRequest request) throws MonitoringServiceIntegrationException;

    MonitoringSummaryDto getMonitoringSummary() throws MonitoringServiceIntegrationException;

    /**
     * A failure here makes MonitoringService.getMonitoringItemCount report 0 instead of throwing.
     */
    int getMonitoringItemCount() throws MonitoringServiceIntegrationException;

    /**
     * The vid is the item's; the hypervisor type is implied by the implementation.
     */
    boolean isMonitoringItem(String vid) throws MonitoringServiceIntegrationException;
}
