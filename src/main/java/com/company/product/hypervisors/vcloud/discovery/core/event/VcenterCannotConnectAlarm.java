package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when a vCenter of a vCloud discovery item cannot be connected.
 */
@EventObject(uuid = "8A8380814F07F854014F099D1EA21009",
        id = "vcloud.discovery.vcenter.cannot.connect",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class VcenterCannotConnectAlarm extends AbstractEvent implements ParameterAware {

    // lParam carries the discovery item id and rParam the type UUID of that item's inventory type.
    // Both are fixed at construction and exposed only through ParameterAware.
    private Long lParam;
    private Long rParam;

    /**
     * Init and fill title and description of event.
     *
     * @param di   di which had issue whith vcenter
     * @param host host of vcenter
     */
    public VcenterCannotConnectAlarm(final VcloudDiscoveryItem di, final String host) {
        // The title key is the same one the invalid-auth alarm uses. Only the description key
        // tells the two apart, and both take the vCenter host as their single argument.
        setL7Title("vcloud.event.di.update.failed.vcenter.title", host);
        setL7Description("vcloud.event.di.failed.cannot.connect.text", host);
        // di must not be null, because both parameters are read from it.
        lParam = di.getId();
        rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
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
