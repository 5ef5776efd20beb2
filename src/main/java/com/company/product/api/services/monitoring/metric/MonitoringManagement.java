/*
 * Declares the remote calls behind the monitoring views. They save and read the monitoring
 * selection of a hypervisor type, collect chart data and valid dates for one counter of an object,
 * and summarise the monitored infrastructure. Chart requests carry the object vid and counter name
 * in CollectChartDataRequestDto, or the item type in InfrastructureChartRequestDto, and the
 * results come back as the chart DTOs of the common package. Every call fails with
 * MonitoringManagementException except getMonitoringNodes, which declares the inventory exception
 * instead.
 */
package com.company.product.api.services.monitoring.metric;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.monitoring.common.dto.CollectValidDatesRequestDto;
import com.company.product.api.services.monitoring.common.dto.DonutChartDto;
import com.company.product.api.services.monitoring.common.dto.FirstTimeDataRequestDto;
import com.company.product.api.services.monitoring.common.dto.HorizontalBarChartDto;
import com.company.product.api.services.monitoring.common.dto.MonitoringLineChartDto;
import com.company.product.api.services.monitoring.common.dto.RadialBarChartDto;
import com.company.product.api.services.monitoring.metric.dto.CollectChartDataRequestDto;
import com.company.product.api.services.monitoring.metric.dto.InfrastructureChartRequestDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringSummaryDto;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Remoting API of the MonitoringManagement action; MonitoringFacade implements it.
 */
public interface MonitoringManagement {

    /**
     * saveMonitoring takes a MonitoringDto that carries its own hvType, while getMonitoring takes
     * the hvType as a parameter.
     */
    void saveMonitoring(MonitoringDto dto) throws MonitoringManagementException;

    MonitoringDto getMonitoring(ApiConstants.HvType hvType) throws MonitoringManagementException;

    /**
     * The radial bar and line chart calls share one request type, so one request object can feed
     * both.
     */
    RadialBarChartDto getRadialBarChartData(CollectChartDataRequestDto request) throws MonitoringManagementException;

    MonitoringLineChartDto getLineChartData(CollectChartDataRequestDto request) throws MonitoringManagementException;

    /**
     * Takes the same PolicyRuleGroupDto type that MonitoringDto holds, plus a site recovery action
     * type, and returns a String array.
     */
    String[] collectObjectByPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroupDto, ApiConstants.HvType hvType,SiteRecoveryActionDto.TYPE actionType) throws MonitoringManagementException;

    /**
     * Returns Joda DateTime values for the vid, counter and date range of the request.
     */
    List<DateTime> collectValidDates(CollectValidDatesRequestDto requestDto) throws MonitoringManagementException;

    boolean isExistedMonitoredItem(ApiConstants.HvType hvType) throws MonitoringManagementException;

    /**
     * Returns container vids as a List, while MonitoringDto holds its containers as
     * MonitoringContainerDto entries.
     */
    List<String> getMonitoredContainerVids(ApiConstants.HvType hvType) throws MonitoringManagementException;

    DateTime getFirstDateTimeCollectedData(FirstTimeDataRequestDto request) throws MonitoringManagementException;

    /**
     * The donut and horizontal bar calls share InfrastructureChartRequestDto and differ only in
     * the chart DTO they return.
     */
    DonutChartDto getInfraDonutChartData(InfrastructureChartRequestDto request) throws MonitoringManagementException;

    HorizontalBarChartDto getInfraHorizontalBarChartData(InfrastructureChartRequestDto request) throws MonitoringManagementException;

    MonitoringSummaryDto getMonitoringSummary(ApiConstants.HvType hvType) throws MonitoringManagementException;

    /**
     * Takes varargs; with no vids the method receives an empty array.
     */
    ListResponse<InventoryNode> getMonitoringNodes(boolean fillInExtendedInfo, String... vidList) throws InventoryManagementException;
}
