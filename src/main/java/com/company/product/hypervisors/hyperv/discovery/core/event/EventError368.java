/*
 * Builds an alarm about one node of a cluster from the discovery item, node name and cluster name.
 * The title takes the node, the description takes the node then the cluster, and the item id and
 * the fixed HYPERV_DISCOVERY_ITEM type uuid come back as the ParameterAware pair.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persisted alarm raised when one node of a cluster item cannot be discovered. It is tied to the
 * cluster's discovery item, so a later successful refresh clears it.
 */
@EventObject(uuid = "D535B8B8C9DF4195ABB7ABE460662160", id = "error368", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError368 extends AbstractEvent implements ParameterAware {

    // Final and set once from di.getId(); a null di makes the constructor throw.
    private final Long lParam;
    // Static and final, so every instance returns the same value, read once when the class loads.
    private static final Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

    public EventError368(HypervDiscoveryItem di, String nodeName, String clusterName) {
        setL7Title("hyperv.event.error368.title", nodeName);
        setL7Description("hyperv.event.error368.text", nodeName, clusterName);
        lParam = di.getId();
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
