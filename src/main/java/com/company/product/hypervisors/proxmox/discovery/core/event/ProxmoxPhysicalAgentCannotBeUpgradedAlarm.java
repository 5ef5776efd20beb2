/*
 * Builds a persistent event for one discovery item and picks one of two pairs of title and
 * description keys from the item's type. The chosen description carries the item's name, and the
 * title takes no arguments. The left parameter is the item's id, and the right one is the
 * discovery-item type uuid shared across instances.
 */
package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4028F381565B745401565B7454EPM123", id = "proxmox.discovery.item.physical.agent.cannot.be.upgraded", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProxmoxPhysicalAgentCannotBeUpgradedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // The field is static, so every event of this class reports the same type uuid.
    private static Long rParam = ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid();

    public ProxmoxPhysicalAgentCannotBeUpgradedAlarm(ProxmoxDiscoveryItem di) {

        // equals is called on the item's type, so that type must be non-null. Only HOST selects
        // the host keys. Any other type, including a cluster or any further value, falls through
        // to the cluster keys.
        if (di.getType().equals(ProxmoxDiscoveryItem.TYPE.HOST)) {
            setL7Title("proxmox.event.di.update.mt.host.agent.detected.title");
            setL7Description("proxmox.event.di.update.mt.host.agent.detected.text", di.getName());
        } else {
            setL7Title("proxmox.event.di.update.mt.cluster.agent.detected.title");
            setL7Description("proxmox.event.di.update.mt.cluster.agent.detected.text", di.getName());
        }
        // The id is captured after the branch, so both paths set it the same way.
        lParam = di.getId();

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
