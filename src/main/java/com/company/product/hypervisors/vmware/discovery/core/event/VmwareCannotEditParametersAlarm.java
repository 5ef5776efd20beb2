/*
 * Raises a persistent alarm when an edited discovery item no longer points at the vCenter or host
 * it was added with. The constructor builds the localized title and a description that names the
 * host now set on the item, and keeps the item id. The id and the constant type uuid go to the
 * event service through ParameterAware.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The edited item now points at another vCenter or host than the one it was added with. Persistent alarm tied to one discovery item: lParam holds the item id and rParam the
 * discovery item type uuid.
 */
@EventObject(
    uuid = "41EAFC076EE642C5828B80DD7A93A3DB",
    id = "vmware.discovery.item.cannot.edit.parameters",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class VmwareCannotEditParametersAlarm extends AbstractEvent implements ParameterAware {

    // Item id, fixed at construction.
    private final Long lParam;
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public VmwareCannotEditParametersAlarm(VmwareDiscoveryItem di, String typeName) {
        super();
        setL7Title("vmware.event.di.update.failed.title", typeName);
        // di.getHost() is the host now stored on the edited item, so a null di fails here.
        setL7Description("vmware.event.di.update.failed.different.text", typeName, di.getHost());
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
