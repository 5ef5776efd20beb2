/*
 * Raises a persistent alarm when a discovery item cannot be added through a proxy transporter.
 * Unlike the other item alarms, the constructor also takes the transporter so that its name can
 * appear in the description beside the host. It keeps the item id, which the event service reads
 * through ParameterAware together with the constant type uuid.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The host of the item cannot be reached through its proxy transporter. Persistent alarm tied to one discovery item: lParam holds the item id and rParam the
 * discovery item type uuid.
 */
@EventObject(
    uuid = "BDCEFC3B26594F8E898C34319D266F61",
    id = "vmware.discovery.item.cannot.add.via.proxy",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class VmwareCannotAddViaProxyConnectAlarm extends AbstractEvent implements ParameterAware {

    // Copied from di at construction; the transporter itself is not kept, only its name in the
    // text.
    private final Long lParam;
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public VmwareCannotAddViaProxyConnectAlarm(VmwareDiscoveryItem di, TransporterHost proxyTransporter, String typeName) {
        super();
        setL7Title("vmware.event.di.update.failed.title", typeName);
        // A null proxyTransporter puts an empty string in the last argument instead of failing,
        // but di must not be null because its host and id are read.
        setL7Description("vmware.event.di.update.failed.cannot.connect.via.proxy.text", typeName, di.getHost(), proxyTransporter == null ? "" : proxyTransporter.getName());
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
