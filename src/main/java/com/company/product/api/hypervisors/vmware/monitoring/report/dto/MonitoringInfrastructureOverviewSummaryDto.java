package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MonitoringInfrastructureOverviewSummaryDto {

    private int countVCenters;

    private int countDataCenters;

    private int countClusters;

    private int countHosts;

    private int countVms;
}
