package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MonitoringProtectionReportSummaryDto {

    private boolean workloadLicense;

    private int countUsedLicenses;

    private int countAvailableLicenses;

    private int countProtectedVms;

    private int countUnprotectedVms;
}
