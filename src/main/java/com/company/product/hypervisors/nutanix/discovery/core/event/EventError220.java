/*
 * Event whose two parameters are the discovery item's id and the item type uuid; its title and
 * description are localized with a caller-given name.
 */
package com.company.product.hypervisors.nutanix.discovery.core.event;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persisted alarm raised when no transporter runs in the cluster of a Nutanix discovery item, so
 * the cluster's VMs cannot be processed. A refresh that finds one clears it.
 */
@EventObject(uuid = "0F9A9019007743539A253FB009A69308", id = "error220", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError220 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // static final: one value shared by all instances, read when the class is first loaded.
    private static final Long rParam = NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, since its id is read. name is used as given, not taken from di, and it
    // fills both message keys.
    public EventError220(NutanixDiscoveryItem di, String name) {
        setL7Title("nutanix.event.error220.title", name);
        setL7Description("nutanix.event.error220.text", name);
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
