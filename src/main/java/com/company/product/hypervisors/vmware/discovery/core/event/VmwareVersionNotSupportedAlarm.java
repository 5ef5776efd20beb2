/*
 * Alarm event tied to one VmwareDiscoveryItem and kept rather than transient; it uses the same
 * title key as the free-version alarm but its own description key. lParam is the item's id and
 * rParam the discovery-item type uuid common to all instances.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "8A9E9EEF3D922965013D93053FBA0075",
    id = "vmware.discovery.item.version.not.supported",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class VmwareVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null because its id is read; typeName fills the title and is the first
    // description argument, ahead of two fixed literals.
    public VmwareVersionNotSupportedAlarm(VmwareDiscoveryItem di, String typeName) {
        super();
        setL7Title("vmware.event.di.update.failed.title", typeName);
        setL7Description("vmware.event.di.update.failed.text5", typeName, "5.5", "9.0.0");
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
