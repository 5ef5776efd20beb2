/*
 * Builds a persistent event for one discovery item. The supplied type name fills the shared
 * failure title, and the description is a fixed key without arguments. Through ParameterAware, the
 * item's id is the left parameter and the static discovery-item type uuid is the right.
 */
package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4028F381565BK65401565B7CB3EPM007", id = "proxmox.discovery.item.ssh.cannot.connect", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProxmoxSshNotEnabledAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // The field is static, so it is resolved once when the class is loaded and shared by all
    // instances.
    private static Long rParam = ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid();

    public ProxmoxSshNotEnabledAlarm(ProxmoxDiscoveryItem di, String typeName) {

        setL7Title("proxmox.event.di.update.failed.title",typeName);
        setL7Description("proxmox.event.di.update.failed.text7");
        // The item is read only here, so a null item throws after the title and description are
        // set.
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
