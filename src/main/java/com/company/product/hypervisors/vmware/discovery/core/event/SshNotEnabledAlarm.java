/*
 * Raises a persistent alarm for a discovery item whose host has SSH turned off. The constructor
 * takes the item and a type name, builds the localized title and a description that names the
 * host, and keeps the item id. The id and the constant type uuid are what the event service reads
 * through ParameterAware.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * SSH is not enabled on the free ESXi host of the item. Persistent alarm tied to one discovery item: lParam holds the item id and rParam the
 * discovery item type uuid.
 */
@EventObject(
    uuid = "1548DE5B6A064E3E9FE779D81CF9C94F",
    id = "vmware.discovery.item.ssh.not.enabled",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class SshNotEnabledAlarm extends AbstractEvent implements ParameterAware {

    // Set only in the constructor; a null di fails earlier, at di.getHost() on the description
    // line.
    private final Long lParam;
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public SshNotEnabledAlarm(VmwareDiscoveryItem di, String typeName) {
        super();
        setL7Title("vmware.event.di.update.failed.title", typeName);
        // Arguments follow the key in this order: type name, then host of the item.
        setL7Description("vmware.event.di.update.failed.ssh.not.enabled.text", typeName, di.getHost());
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
