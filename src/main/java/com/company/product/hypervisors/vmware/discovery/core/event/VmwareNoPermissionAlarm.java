/*
 * Raises a persistent alarm when the user of a discovery item lacks a permission that discovery
 * needs. The constructor builds the localized title and a description that names that user, and
 * keeps the item id. The id and the constant type uuid are exposed through ParameterAware.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The user of the item lacks a permission the discovery needs. Persistent alarm tied to one discovery item: lParam holds the item id and rParam the
 * discovery item type uuid.
 */
@EventObject(
    uuid = "1EED9829F6494D58A2B1362BC1ED59B4",
    id = "vmware.discovery.item.no.permission",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class VmwareNoPermissionAlarm extends AbstractEvent implements ParameterAware {

    // Item id, set once in the constructor.
    private final Long lParam;
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public VmwareNoPermissionAlarm(VmwareDiscoveryItem di, String typeName) {
        super();
        setL7Title("vmware.event.di.update.failed.title", typeName);
        // Gets the same user-name argument as the invalid-login alarm; only the description key
        // differs.
        setL7Description("vmware.event.di.update.failed.no.permission.text", typeName, di.getUsername());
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
