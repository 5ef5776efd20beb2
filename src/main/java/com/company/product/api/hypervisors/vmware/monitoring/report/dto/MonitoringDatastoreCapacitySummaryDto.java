package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MonitoringDatastoreCapacitySummaryDto {

    private int countDatastores;

    private long capacity;

    private int countVms;

    private String capacityPrettyBytes;
}
