/*
 * Runs one collection pass for a stored report in a single transaction. It loads the report
 * through the report service, moves a rolling date window to the present and saves it, then hands
 * the report to the service's builder for its type. The schedule operation calls collect right
 * before mailing, so the mail reflects this pass.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.operation;

import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportService;
import com.company.product.hypervisors.vmware.monitoring.report.core.exception.VmwareMonitoringReportServiceException;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Brings the data of a monitoring report up to date: a report over the last 7 or 30 days gets its
 * period moved to now, and the infrastructure, protection and datastore reports are rebuilt from
 * the inventory. Host and VM reports read the collected metrics when they are drawn.
 */
@Component
public class VmwareMonitoringReportDataCollectOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmwareMonitoringReportService vmwareMonitoringReportService;

    /**
     * Every failure, including one from a type builder, is wrapped and rethrown. Because
     * rollbackFor covers Throwable, the moved window is rolled back together with any partial
     * rebuild.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void collect(Long reportId) throws VmwareMonitoringReportServiceException {
        try {
            MonitoringReport report = vmwareMonitoringReportService.getById(reportId);
            // An unknown id ends the call without error, so a scheduled run for a report that no
            // longer exists does nothing.
            if (report == null) {
                return;
            }
            // One timestamp serves both ends, so the window is exactly 7 or 30 days. For example,
            // a LAST_7_DAYS run at 08:00 on the 31st gives 08:00 on the 24th to 08:00 on the 31st.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            if (MonitoringReport.REPORT_DATE_TYPE.LAST_7_DAYS.equals(report.getDateType())) {
                // The window is saved before building so the stored report and the rebuilt rows
                // share one period. Other date types keep their stored dates.
                gr.save(report.setFromDate(now.minusDays(7)).setToDate(now));
            } else if (MonitoringReport.REPORT_DATE_TYPE.LAST_30_DAYS.equals(report.getDateType())) {
                gr.save(report.setFromDate(now.minusDays(30)).setToDate(now));
            }
            switch (report.getType()) {
                case INFRASTRUCTURE:
                    vmwareMonitoringReportService.processInfrastructureReport(report);
                    break;
                case PROTECTION:
                    vmwareMonitoringReportService.processProtectionReport(report);
                    break;
                case DATASTORE:
                    vmwareMonitoringReportService.processDatastoreReport(report);
                    break;
                // Any other report type only gets its window moved here.
                default:
                    break;
            }
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }
}
