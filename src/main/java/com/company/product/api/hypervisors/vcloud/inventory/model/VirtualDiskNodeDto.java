/*
 * One disk of a vCloud virtual machine, listed in VirtualMachineExtendedNodeInfo.disks; capacity
 * and allocated are boxed, so null can stand apart from zero.
 */
package com.company.product.api.hypervisors.vcloud.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualDiskNodeDto extends InventoryNodeImpl {

    private String diskIdentifier;

    private Long capacity;

    private Long allocated;

    private boolean canBeProcessed;

    private String storageVid;
}
