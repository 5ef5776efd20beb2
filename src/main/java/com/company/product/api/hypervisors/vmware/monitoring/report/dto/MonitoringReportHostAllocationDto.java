/*
 * One row of a host allocation table: vCenter and host names; core, VM and CPU counts; the two
 * ratios cpuPerCores and cpuPerVms; and nullable license and backup job flags.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MonitoringReportHostAllocationDto {

    private String reportVid;

    private String vcName;

    private String hostName;

    private int cores;

    private int countVms;

    private int countCpus;

    private double cpuPerCores;

    private double cpuPerVms;

    private String vmName;

    private Boolean license;

    private Boolean involveBackupJob;
}
