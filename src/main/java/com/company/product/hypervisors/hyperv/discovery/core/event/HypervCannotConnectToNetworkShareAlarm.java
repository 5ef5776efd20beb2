/*
 * Builds the share-access alarm for a discovery item from a type name and a share path. typeName
 * fills the shared failed-update title, while the description takes the item's host first and
 * sharePath second. The item's id and the HYPERV_DISCOVERY_ITEM type uuid come back through the
 * ParameterAware getters.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persisted alarm tied to one discovery item: the administrative share of its host, needed to set
 * the host up for remote management, cannot be reached. The description names the share path.
 */
@EventObject(uuid = "A35C21094107448CBE19C0E7D9A4E1F1", id = "hyperv.discovery.item.cannot.connect.to.network.share", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class HypervCannotConnectToNetworkShareAlarm extends AbstractEvent implements ParameterAware {

    // Final, so it holds the id from construction; di must not be null, since getHost and getId
    // are both called on it.
    private final Long lParam;
    // Static final: one value for all instances, read when the class loads.
    private static final Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

    public HypervCannotConnectToNetworkShareAlarm(HypervDiscoveryItem di, String typeName, String sharePath) {
        setL7Title("hyperv.event.di.update.failed.title", typeName);
        setL7Description("hyperv.event.di.cannot.connect.to.network.share.text", di.getHost(), sharePath);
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
