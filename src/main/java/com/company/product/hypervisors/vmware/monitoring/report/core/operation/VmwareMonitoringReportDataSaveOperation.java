/*
 * Sends a save request to the report service inside one transaction, choosing create or edit by
 * whether the request already names a report.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.operation;

import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportService;
import com.company.product.hypervisors.vmware.monitoring.report.core.exception.VmwareMonitoringReportServiceException;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Saves a monitoring report: a request without a vid creates one, with a vid it changes that
 * report.
 */
@Component
public class VmwareMonitoringReportDataSaveOperation {

    @Autowired
    private VmwareMonitoringReportService vmwareMonitoringReportService;

    /**
     * All failures are wrapped in the service exception. Since rollbackFor covers Throwable, a
     * partly done create or edit is rolled back.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void run(SaveMonitoringReportRequest request) throws VmwareMonitoringReportServiceException {
        try {
            // Only null counts as new; an empty vid still goes to edit.
            if (request.getVid() == null) {
                vmwareMonitoringReportService.create(request);
            } else {
                vmwareMonitoringReportService.edit(request);
            }
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }
}
