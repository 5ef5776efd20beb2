/*
 * Alarm event raised against one VmwareDiscoveryItem, registered under a fixed event id and kept
 * rather than transient. lParam holds the item's id and rParam the discovery-item type uuid, which
 * together identify the item the alarm concerns.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "8A9E9EEF3D922965013D93053FBA0074",
    id = "vmware.discovery.item.free.esxi.version.not.supported",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class FreeEsxiVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // Static, so every instance reports the same type uuid, read once when the class is
    // initialized.
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, since its id is read; typeName goes only into the title, while the
    // description key gets just the two fixed literal arguments.
    public FreeEsxiVersionNotSupportedAlarm(VmwareDiscoveryItem di, String typeName) {
        super();
        setL7Title("vmware.event.di.update.failed.title", typeName);
        setL7Description("vmware.event.di.update.failed.text6", "5.5", "9.0.0");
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
