/*
 * Adds a NIC's identifiers, network placement, primary IP, a processable flag and network vid to
 * the common node fields.
 */
package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a network interface of a savepoint.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SavepointNicNode extends InventoryNodeImpl {

    private String networkInterfaceId;
    private String availabilityZoneId;
    /**
     * A single string here, while SavepointExtendedNodeInfo keeps the security group ids as a
     * list.
     */
    private String securityGroupIds;
    private String subnetId;
    private String vpcId;
    private String primaryIp;
    private String nicIdentifier;
    private boolean canBeProcessed;
    private String networkVid;
}
