/*
 * One hypervisor host's type, version and VM count, plus a socket count held as Integer, so it
 * stays null when unset, unlike the int VM count that reads 0.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ProxmoxHost {

    private String proxmoxHypervisorType;

    private String proxmoxHypervisorVersion;

    private Integer noOfProxmoxSocket;

    private int noOfVmsProxmox;
}
