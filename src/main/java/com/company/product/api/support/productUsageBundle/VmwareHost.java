/*
 * Host hypervisor type and version, a socket count as an Integer that may be null, and a VM count
 * as an int that reads 0.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VmwareHost {

    private String vMwareHostHypervisorType;

    private String vMwareHostHypervisorVersion;

    private Integer noOfVmwareHostSocket;

    private int noOfVmsVMwareHost;
}
