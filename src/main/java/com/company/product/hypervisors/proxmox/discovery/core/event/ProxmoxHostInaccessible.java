/*
 * Builds an event for any Identifiable object rather than only a discovery item. The node and
 * cluster names fill the title, and the node name alone fills the description. Both parameters are
 * final and are fixed in the constructor, so an instance never changes which object it refers to.
 */
package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Event raised when a Proxmox node is inaccessible.
 */
@EventObject(uuid = "851e431f5a4a42558bc167380f7PM297", id = "error368proxmox", supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class ProxmoxHostInaccessible extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // The identifiable must be non-null, because its id and its inventory type are both read from
    // it.
    public ProxmoxHostInaccessible(Identifiable identifiable, String nodeName, String clusterName) {
        setL7Title("notification.error368.title", nodeName, clusterName);
        setL7Description("notification.error368.text", nodeName);
        lParam = identifiable.getId();
        // The type uuid comes from the instance's inventory type info rather than a constant.
        // Passing a node, for example, yields that node's own type uuid, so the right parameter
        // follows whatever object is given.
        rParam = InventoryTypeService.getTypeInfoFromInstance(identifiable).getType().getTypeUuid();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
