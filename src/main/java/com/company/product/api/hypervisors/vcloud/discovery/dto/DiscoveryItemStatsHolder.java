/*
 * Holds the org, vdc, vapp and vm counts for the target named by targetVid; any count that is
 * never set reads 0.
 */
package com.company.product.api.hypervisors.vcloud.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiscoveryItemStatsHolder {

    private String targetVid;

    private int orgCount;

    private int vdcCount;

    private int vappCount;

    private int vmCount;
}
