/*
 * Builds a persistent event for one discovery item whose free ESXi host was refused on a
 * direct-connect transporter. The constructor fills a localized title and description from
 * resource keys and records the item id. The ParameterAware getters hand the item id and the fixed
 * type uuid to the event service.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A free ESXi host cannot be added through a direct-connect transporter. Persistent alarm tied to one discovery item: lParam holds the item id and rParam the
 * discovery item type uuid.
 */
@EventObject(
    uuid = "99B8F46DDDC9427CAD3AD154A0345E8D",
    id = "vmware.discovery.item.free.esxi.direct.connect.not.supported",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class FreeEsxiVersionNotSupportedDirectConnectAlarm extends AbstractEvent implements ParameterAware {

    // Read once from di in the constructor and never changed; a null di throws
    // NullPointerException before this is set.
    private final Long lParam;
    // Shared by every instance and computed once, when the class is initialized.
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public FreeEsxiVersionNotSupportedDirectConnectAlarm(VmwareDiscoveryItem di, String typeName) {
        super();
        setL7Title("vmware.event.di.update.failed.title", typeName);
        // Only the type name is passed with this key; neither host nor port of the item goes into
        // the text.
        setL7Description("vmware.event.di.update.failed.free.esxi.direct.connect.text", typeName);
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
