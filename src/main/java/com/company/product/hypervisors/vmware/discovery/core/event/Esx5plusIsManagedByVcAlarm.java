/*
 * A persistent event tied to one discovery item, built from the item alone. Its title and
 * description keys both take the item's host as their argument. The id is read from the item at
 * construction and returned through ParameterAware.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The standalone ESXi host of the item is managed by a vCenter, which should be added instead. Persistent alarm tied to one discovery item: lParam holds the item id and rParam the
 * discovery item type uuid.
 */
@EventObject(
    uuid = "A0738664937046A496313093041DFC83",
    id = "vmware.discovery.item.esx.managed.by.vc",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class Esx5plusIsManagedByVcAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // Static, so every instance reports the same value, whatever item it is built for.
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public Esx5plusIsManagedByVcAlarm(VmwareDiscoveryItem di) {
        super();
        // The host is read here before the id, so a null item fails at this call.
        setL7Title("vmware.event.di.esx.managed.by.vc.title", di.getHost());
        setL7Description("vmware.event.di.esx.managed.by.vc.text", di.getHost());
        // Copied once; later changes to the item's id do not reach this event.
        this.lParam = di.getId();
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
