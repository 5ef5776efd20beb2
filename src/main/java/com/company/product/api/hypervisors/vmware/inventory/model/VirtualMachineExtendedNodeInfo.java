package com.company.product.api.hypervisors.vmware.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VirtualMachineExtendedNodeInfo {
}
