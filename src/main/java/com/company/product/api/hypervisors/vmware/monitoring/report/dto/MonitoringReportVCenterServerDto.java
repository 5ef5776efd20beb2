/*
 * One row of a vCenter server table: object counts; CPU, memory and capacity figures as nullable
 * numbers; and memory and capacity as preformatted text.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MonitoringReportVCenterServerDto {

    private String reportVid;

    private String name;

    private int countDataCenters;

    private int countClusters;

    private int countVms;

    private int countHosts;

    private Double cpuGHz;

    private Long memoryGB;

    private Long capacityTB;

    private String memoryPrettyBytes;

    private String capacityPrettyBytes;
}
