/*
 * Registers a report's schedule with the task executor under a key built from tenant and report
 * id, and removes it under the same key. Scheduling always clears the old task first, then queues
 * one that, when due, runs the collect operation and then the mail operation for the report id.
 * Both operations are injected lazily, so Spring resolves them on first use, not when this
 * component is built.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.operation;

import com.company.product.hypervisors.vmware.monitoring.report.core.exception.VmwareMonitoringReportServiceException;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportScheduleProperties;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Puts the schedule of a monitoring report into the task executor: when it is due, the report's
 * data is collected and the report is mailed.
 */
@Component
public class VmwareMonitoringReportScheduleOperation {

    /**
     * Start of every task key; toUuid appends the tenant and the report id.
     */
    private static final String UUID_PREFIX = "VMWARE_MONITORING_REPORT-";

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Lazy
    private VmwareMonitoringReportDataCollectOperation vmwareMonitoringReportDataCollectOperation;

    @Autowired
    @Lazy
    private VmwareMonitoringEmailReportOperation vmwareMonitoringEmailReportOperation;

    /**
     * Schedules the report, replacing its earlier schedule; a disabled or empty schedule only
     * removes the earlier one.
     */
    public void addToScheduler(MonitoringReport report, MonitoringReportScheduleProperties properties)
            throws VmwareMonitoringReportServiceException {
        try {
            // Removing first makes a re-save replace the old task instead of adding a second one.
            // It also means a disabled schedule simply ends after this step.
            String uuid = toUuid(report);
            taskExecutorService.removeTask(uuid);
            // A null enabled flag counts as disabled, and a missing or NONE type means there is
            // nothing to schedule.
            if (!Boolean.TRUE.equals(properties.getEnabled()) || properties.getType() == null
                    || ScheduleConstants.ScheduleType.NONE.equals(properties.getType())) {
                return;
            }
            // Only the id is captured. Each run passes it on, and collect reloads the report by
            // it, so this instance is not kept alive.
            final Long reportId = report.getId();
            // A null every becomes 1. For example, PERIODICALLY with every unset becomes every 1,
            // with the HOUR unit set below.
            Schedule schedule = new Schedule()
                    .setUuid(uuid)
                    .setName(report.getName())
                    .setType(properties.getType())
                    .setEvery(properties.getEvery() != null ? properties.getEvery() : 1)
                    .setStartTime(properties.getStartTime())
                    .setEndTime(properties.getEndTime())
                    .setTimezone(properties.getTimezone())
                    .setOn(properties.getOn());
            if (ScheduleConstants.ScheduleType.PERIODICALLY.equals(properties.getType())) {
                schedule.setEveryType(ScheduleConstants.EveryType.HOUR);
            }
            // The task runs as the system account of the tenant current at scheduling time, not as
            // the caller. Its display name is the report name, while the uuid keeps it unique.
            taskExecutorService.queueUnique(report.getName(),
                    BasicAccountInfo.createSystem(MultitenancyInfoService.getTenantIdentifier()),
                    schedule,
                    factory -> {
                        // Collect runs first so the mail carries fresh data. If collect throws,
                        // the mail is not sent for that run.
                        vmwareMonitoringReportDataCollectOperation.collect(reportId);
                        vmwareMonitoringEmailReportOperation.run(reportId);
                    });
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    public void removeFromScheduler(MonitoringReport report, MonitoringReportScheduleProperties properties)
            throws VmwareMonitoringReportServiceException {
        try {
            // Removes whatever was queued under the report's key; any failure is wrapped in the
            // service exception.
            taskExecutorService.removeTask(toUuid(report));
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    private static String toUuid(MonitoringReport report) {
        // The tenant is part of the key so equal report ids in different tenants never share a
        // task. For example, tenant t1 and report 42 give VMWARE_MONITORING_REPORT-t1-42.
        return UUID_PREFIX + MultitenancyInfoService.getTenantIdentifier() + "-" + report.getId();
    }
}
