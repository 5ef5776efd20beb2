/*
 * Carries the license limits and the VMs to check in a request with chained setters. The limit
 * mode decides whether VM counts or socket counts apply.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.api.licensing.LicensingConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Checks the monitored items against the monitoring limits of the license.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CheckLimitedMonitoringItemUsageRequest {

    private boolean workloadLicense;
    private LicensingConstants.LIMIT_MODE limitMode;
    private Integer socketLimit;
    private Integer globalSocketLimit;
    private Integer vmLimit;
    /**
     * The VMs to check; null for every monitored VM.
     */
    private List<String> vmVids;

    /**
     * True only for the VM mode; any other mode, including a null one, gives false.
     */
    public boolean isVmLimitMode() {
        return limitMode == LicensingConstants.LIMIT_MODE.VM;
    }

    /**
     * A workload license counts workloads against its VM count.
     */
    public Integer getWorkloadsLimit() {
        // Returns the same field as getVmLimit, so both read null when no VM limit is set.
        return vmLimit;
    }
}
