/*
 * Holds the VM and instance counts of one site recovery action type and hypervisor type, both
 * Integer and null until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The machines one site recovery action works on. Filled by alias from a query result, so the
 * property names follow the query's column aliases.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryActionSummaryInfo {

    private String jobType;

    private String hvType;

    private Integer noOfVmsInAction;

    private Integer noOfInstancesInAction;

    /**
     * The key of the statistics this summary belongs to: the action type followed by the
     * hypervisor type.
     */
    public String generateKey() {
        // Same format as the statistics key: jobType FAILBACK with hvType NONE gives FAILBACKNONE,
        // and a null part becomes the text null.
        return jobType + hvType;
    }
}
