/*
 * Holds the counts for the target named by targetVid; hostCount is boxed and may be null, while
 * the two VM counts read 0 when never set.
 */
package com.company.product.api.hypervisors.vmware.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiscoveryItemStatsHolder {

    private String targetVid;

    private Integer hostCount;

    private int vmCount;

    private int vmTemplateCount;
}
