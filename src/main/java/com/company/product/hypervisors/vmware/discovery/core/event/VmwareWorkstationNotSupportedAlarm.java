/*
 * Raises a persistent alarm when the host of a discovery item is a VMware Workstation. The
 * constructor builds the localized title and description from the type name alone and keeps the
 * item id. The event service reads that id and the constant type uuid through ParameterAware.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The host of the item is a VMware Workstation, which is not supported. Persistent alarm tied to one discovery item: lParam holds the item id and rParam the
 * discovery item type uuid.
 */
@EventObject(
    uuid = "B692361E8331497A82C29C9037E06143",
    id = "vmware.discovery.item.workstation.not.supported",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class VmwareWorkstationNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    // The only value taken from di; the text uses nothing else of the item.
    private final Long lParam;
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public VmwareWorkstationNotSupportedAlarm(VmwareDiscoveryItem di, String typeName) {
        super();
        setL7Title("vmware.event.di.update.failed.title", typeName);
        // Only typeName is passed, so di may carry no host for this alarm.
        setL7Description("vmware.event.di.update.failed.workstation.text", typeName);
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
