/*
 * One entry of DiscoveredInventoryData's standalone host list, with a version string and three
 * counts that default to 0.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiscoveredVmwareStandaloneHost {

    private String version;

    private int noOfESXiHosts;

    private int noOfDiscoveredVms;

    private int noOfDiscoveredSockets;
}
