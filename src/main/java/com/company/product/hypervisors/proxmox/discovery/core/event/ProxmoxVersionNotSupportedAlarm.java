/*
 * Builds a persistent event for one discovery item. The supplied type name fills the shared
 * failure title, and the description takes two fixed string literals. The item's id is the left
 * parameter, and the class-wide discovery-item type uuid is the right one, both returned through
 * the ParameterAware getters.
 */
package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4028F381565B745401565B7454EPM000", id = "proxmox.discovery.item.version.not.supported", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProxmoxVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // The field is static, so every instance reports this one type uuid.
    private static Long rParam = ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid();

    public ProxmoxVersionNotSupportedAlarm(ProxmoxDiscoveryItem di, String typeName) {

        setL7Title("proxmox.event.di.update.failed.title",typeName);
        // The two literals are fixed here, not read from the item. They are the same pair the
        // confirm-to-proceed event passes, so the two texts stay consistent only if both calls are
        // edited together.
        setL7Description("proxmox.event.di.update.failed.text5","8.0","8.2");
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
