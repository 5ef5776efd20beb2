/*
 * Builds a persistent event for one discovery item. Its own title key takes the item's host and
 * the type name, and its description takes two fixed string literals. The getters return the
 * item's id as the left parameter and the class-wide discovery-item type uuid as the right.
 */
package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEF3D922965013D93053F6PM277", id = "proxmox.discovery.item.confirm.to.proceed", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProxmoxConfirmToProceedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // The field is static, so every instance reports this same type uuid.
    private static Long rParam = ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid();

    public ProxmoxConfirmToProceedAlarm(ProxmoxDiscoveryItem di, String typeName) {

        setL7Title("proxmox.event.di.update.confirm.to.proceed.title",di.getHost(),typeName);
        // Both literal arguments are fixed in code. The values shown in the text change only by
        // editing this call, and they match those passed by the version-not-supported event.
        setL7Description("proxmox.event.di.update.confirm.to.proceed.text","8.0","8.2");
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
