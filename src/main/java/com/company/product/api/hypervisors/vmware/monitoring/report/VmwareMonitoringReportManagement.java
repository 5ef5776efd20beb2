/*
 * Declares the remote calls that build VMware monitoring report tables. Each call takes a
 * MonitoringReportRequestDto and returns its rows wrapped in a ListResponse, or throws
 * MonitoringReportManagementException.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report;

import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportHostAllocationDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportVCenterServerDto;
import com.company.product.api.services.monitoring.report.MonitoringReportManagementException;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportRequestDto;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remoting API of the VmwareMonitoringReportManagement action; VmwareMonitoringReportFacade implements it.
 */
public interface VmwareMonitoringReportManagement {

    ListResponse<MonitoringReportVCenterServerDto> getReportVCenterServers(MonitoringReportRequestDto requestDto) throws MonitoringReportManagementException;

    /**
     * Shares its row type, MonitoringReportHostAllocationDto, with getReportProtectionHosts below,
     * so a change to that type affects both reports.
     */
    ListResponse<MonitoringReportHostAllocationDto> getReportInfrastructureHosts(MonitoringReportRequestDto requestDto) throws MonitoringReportManagementException;

    ListResponse<MonitoringReportHostAllocationDto> getReportProtectionHosts(MonitoringReportRequestDto requestDto) throws MonitoringReportManagementException;
}
