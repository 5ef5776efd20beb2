/*
 * Summary counts for an infrastructure overview report, from vCenters down to virtual machines.
 * The counts are ints that default to 0, and equals and hashCode also call the parent summary's
 * versions.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class MonitoringInfrastructureOverviewSummaryDto extends MonitoringReportSummaryDto {

    private int countVCenters;

    private int countDataCenters;

    private int countClusters;

    private int countHosts;

    private int countVms;
}
