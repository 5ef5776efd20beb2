/*
 * Links one VM to its host by vid and name, together with the host's socket count.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MonitoringReportProtectionHostDto {

    private String vmVid;

    private String hostVid;

    private int socketCount;

    private String hostName;

    private String vmName;
}
