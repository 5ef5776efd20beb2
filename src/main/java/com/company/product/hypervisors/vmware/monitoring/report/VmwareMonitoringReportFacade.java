/*
 * Exposes three remote, permission-guarded read operations for VMware monitoring reports. Each
 * method copies the filter, count and search flags, report id and hypervisor type from the
 * incoming MonitoringReportRequestDto into a MonitoringReportRequest. It passes that request to
 * the injected VmwareMonitoringReportServiceIntegration and wraps the returned items and total in
 * a ListResponse. The three methods differ only in which integration call they make and in the
 * item type of the response. Any exception raised along the way reaches the caller as a
 * MonitoringReportManagementException.
 */
package com.company.product.hypervisors.vmware.monitoring.report;

import com.company.product.api.hypervisors.vmware.monitoring.report.VmwareMonitoringReportManagement;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportHostAllocationDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportVCenterServerDto;
import com.company.product.api.services.monitoring.report.MonitoringReportManagementException;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportRequestDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportServiceIntegration;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.monitoring.report.core.call.MonitoringReportHostAllocationResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportVCenterServerResponse;
import com.company.product.ui.api.filter.ListResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service and bound to the VmwareMonitoringReportManagement contract
 * through RemotingApiAction; its only field is the injected integration bean.
 */
@Service
@RemotingApiAction(VmwareMonitoringReportManagement.class)
public class VmwareMonitoringReportFacade implements VmwareMonitoringReportManagement {

    /**
     * Set by Spring field injection; every report method delegates to it.
     */
    @Autowired
    private VmwareMonitoringReportServiceIntegration vmwareMonitoringReportServiceIntegration;

    /**
     * Spring Security checks that the caller holds PERMISSION_ACCESS_MONITORING_REPORT before the
     * body runs; this method asks for the vCenter server rows of the report.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_REPORT")
    public ListResponse<MonitoringReportVCenterServerDto> getReportVCenterServers(MonitoringReportRequestDto requestDto)
            throws MonitoringReportManagementException {
        try {
            // The hypervisor type is converted to CommonConstants.HvType through DtoHelperService,
            // while the other fields are copied unchanged. A null requestDto throws
            // NullPointerException here, and the catch below wraps it.
            MonitoringReportRequest request = new MonitoringReportRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setReportVid(requestDto.getReportVid())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));

            MonitoringReportVCenterServerResponse response =
                    vmwareMonitoringReportServiceIntegration.getMonitoringReportVCenterServers(request);

            // Pairs the items with the total reported by the integration response.
            return new ListResponse(response.getItems(), response.getTotal());
        } catch (Exception e) {
            // Catches every Exception, checked or unchecked, so callers always receive this one
            // exception type wrapping the original.
            throw new MonitoringReportManagementException(e);
        }
    }

    /**
     * Builds the request the same way as getReportVCenterServers, but asks the integration for
     * infrastructure host allocation rows.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_REPORT")
    public ListResponse<MonitoringReportHostAllocationDto> getReportInfrastructureHosts(
            MonitoringReportRequestDto requestDto)
            throws MonitoringReportManagementException {
        try {
            MonitoringReportRequest request = new MonitoringReportRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setReportVid(requestDto.getReportVid())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));

            MonitoringReportHostAllocationResponse response =
                    vmwareMonitoringReportServiceIntegration.getMonitoringReportInfrastructureHosts(request);

            return new ListResponse(response.getItems(), response.getTotal());

        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }

    }

    /**
     * Uses the protection-report host query. The request mapping is repeated in all three methods,
     * so any change to the copied DTO fields has to be made in each of them.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_REPORT")
    public ListResponse<MonitoringReportHostAllocationDto> getReportProtectionHosts(
            MonitoringReportRequestDto requestDto)
            throws MonitoringReportManagementException {
        try {
            MonitoringReportRequest request = new MonitoringReportRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setReportVid(requestDto.getReportVid())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));

            MonitoringReportHostAllocationResponse response =
                    vmwareMonitoringReportServiceIntegration.getMonitoringProtectionReportHosts(request);

            return new ListResponse(response.getItems(), response.getTotal());

        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }

    }

}
