/*
 * Allocation counts for one HV_TYPE, held as a value in ProductDeploymentInfo's map; all are
 * primitives and default to 0.
 */
package com.company.product.api.support.crmBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class JobAllocationInfo {

    private int allocatedRealtimeReplicationSocketCount;

    private int allocatedRealtimeReplicationVmCount;

    private int allocatedSocketCount;

    private int allocatedVmCount;
}
