/*
 * Builds a persistent event for one discovery item. The supplied type name goes into the shared
 * failure title, and the item's temporary file location becomes the description argument. The
 * getters return the item's id on the left and, on the right, the discovery-item type uuid common
 * to every instance.
 */
package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEF3D922965013D93053F6PM937", id = "proxmox.discovery.item.location.not.exist", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProxmoxTemporaryLocationDoesNotExistAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // The field is static, so the same type uuid is read once and reused for every event.
    private static Long rParam = ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid();

    public ProxmoxTemporaryLocationDoesNotExistAlarm(ProxmoxDiscoveryItem di, String typeName) {

        setL7Title("proxmox.event.di.update.failed.title",typeName);
        // The location is read before the id, so a null item fails at this line. A null location
        // is simply passed along as the argument.
        setL7Description("proxmox.event.di.update.failed.text6",di.getTemporaryFileLocation());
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
