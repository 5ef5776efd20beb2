/*
 * Builds a persistent event about one discovery item. Its localized title carries the supplied
 * type name, and its description is a fixed key with no arguments. The ParameterAware getters
 * expose a pair: the item's id on the left and the discovery-item type uuid on the right.
 */
package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4028F381565B745401565B76F08PM301", id = "proxmox.discovery.item.access.denied", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProxmoxAccessDeniedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // The field is static, so every instance reports the same type uuid, read once when the class
    // is loaded.
    private static Long rParam = ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid();

    public ProxmoxAccessDeniedAlarm(ProxmoxDiscoveryItem di, String typeName) {

        setL7Title("proxmox.event.di.update.failed.title",typeName);
        setL7Description("proxmox.event.di.update.failed.text11");
        // A null item fails only here, after the title and description have already been set.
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
