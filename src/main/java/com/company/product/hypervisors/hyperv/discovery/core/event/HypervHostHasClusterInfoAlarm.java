/*
 * Builds the host-has-cluster-info alarm from the discovery item alone. The item's host fills the
 * title and its id is stored for getLParam. getRParam returns the HYPERV_DISCOVERY_ITEM type uuid,
 * the same for all instances.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Unlike its siblings, this alarm sets unique=true and not isTransient=false. Its constructor is
 * the only one here without a typeName.
 */
@EventObject(uuid="8A9E9EEF3D922965013D93053F0PX001", id="hyperv.discovery.item.host.has.cluster.info", unique=true, supportedSeverities={PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class HypervHostHasClusterInfoAlarm extends AbstractEvent implements ParameterAware {

    // Only the constructor assigns it; a null item id is stored as null.
    private Long lParam;
    // Static, so all instances share the HYPERV_DISCOVERY_ITEM type uuid, resolved at class load.
    private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null. The title shows its host and lParam holds its id.
    public HypervHostHasClusterInfoAlarm(HypervDiscoveryItem di) {

        // The host is the title argument here, because the constructor receives no type name to
        // use.
        setL7Title("hyperv.event.host.has.cluster.info.title",di.getHost());
        // This description key is passed with no arguments, so nothing item-specific appears in
        // the text.
        setL7Description("hyperv.event.host.has.cluster.info.text");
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
