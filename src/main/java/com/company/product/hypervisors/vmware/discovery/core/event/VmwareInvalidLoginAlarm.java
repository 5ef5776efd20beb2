/*
 * Raises a persistent alarm when the host rejects the credentials of a discovery item. The
 * constructor builds the localized title and a description that names the user, and keeps the item
 * id. The event service reads that id and the constant type uuid through ParameterAware.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The host refused the user name or password of the item. Persistent alarm tied to one discovery item: lParam holds the item id and rParam the
 * discovery item type uuid.
 */
@EventObject(
    uuid = "50838B8D86E244858A763DEECD4C7F60",
    id = "vmware.discovery.item.invalid.login",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class VmwareInvalidLoginAlarm extends AbstractEvent implements ParameterAware {

    // Item id read once from di; never changed afterwards.
    private final Long lParam;
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public VmwareInvalidLoginAlarm(VmwareDiscoveryItem di, String typeName) {
        super();
        setL7Title("vmware.event.di.update.failed.title", typeName);
        // Only the user name of the item goes into the message; no other credential is passed. A
        // null di throws here.
        setL7Description("vmware.event.di.update.failed.invalid.login.text", typeName, di.getUsername());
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
