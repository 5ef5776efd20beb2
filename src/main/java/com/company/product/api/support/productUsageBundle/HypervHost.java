/*
 * Entry of InventoryData's hyperV list; the socket count is boxed and may be null, the VM count
 * defaults to 0.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class HypervHost {

    private String hyperVHypervisorType;

    private String hyperVHypervisorVersion;

    private Integer noOfHyperVSocket;

    private int noOfVmsHyperV;
}
