/*
 * One entry of DiscoveredInventoryData's vCenter list, with a version string and socket and VM
 * counts that default to 0.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiscoveredVmwareCenterServer {

    private int noOfDiscoveredSockets;

    private int noOfDiscoveredVms;

    private String versionOfVmwareCenter;
}
