/*
 * Raises a persistent alarm when a discovery item cannot be refreshed through its proxy
 * transporter. The constructor builds the localized title and a description that names the host,
 * and keeps the item id for ParameterAware. The rParam of every instance is the same constant type
 * uuid.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The item cannot be refreshed through its proxy transporter. Persistent alarm tied to one discovery item: lParam holds the item id and rParam the
 * discovery item type uuid.
 */
@EventObject(
    uuid = "A0EFA6CEE6AD4F0391F8EE73FF2E8B5B",
    id = "vmware.discovery.item.cannot.refresh.via.proxy",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class VmwareCannotRefreshViaProxyAlarm extends AbstractEvent implements ParameterAware {

    // Item id read from di once; a null di fails earlier, at di.getHost().
    private final Long lParam;
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public VmwareCannotRefreshViaProxyAlarm(VmwareDiscoveryItem di, String typeName) {
        super();
        setL7Title("vmware.event.di.update.failed.title", typeName);
        // Unlike the add-via-proxy alarm this takes no transporter, so the text carries only the
        // type name and the host.
        setL7Description("vmware.event.di.update.failed.via.proxy.text", typeName, di.getHost());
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
