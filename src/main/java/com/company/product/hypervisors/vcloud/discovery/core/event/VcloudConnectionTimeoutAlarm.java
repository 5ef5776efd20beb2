/*
 * Defines the alarm raised when a discovery item's vCloud Director does not answer in time. The
 * constructor builds a localized title and description from message keys, passing the type name
 * and then the host, and for a non-null item fills the two long parameters that ParameterAware
 * exposes. The event is declared non-transient and supports info, error and warning severities.
 */
package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.event.PlatformEventConstants;

/**
 * The vCloud Director of a discovery item did not answer in time.
 */
@EventObject(uuid = "8F193466397B49F498851690F9597160",
        id = "vcloud.discovery.connection.timeout",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class VcloudConnectionTimeoutAlarm extends AbstractEvent implements ParameterAware {

    // lParam carries the discovery item id and rParam the type uuid of its inventory type.
    private Long lParam;
    private Long rParam;

    /**
     * @param di       the discovery item; it may be one not stored yet, which carries only the
     *                 address
     * @param typeName the display name of the discovery item type
     */
    public VcloudConnectionTimeoutAlarm(VcloudDiscoveryItem di, String typeName) {
        // A null item gives a null host argument to both texts instead of throwing.
        setL7Title("vcloud.event.di.connection.timeout.title", typeName, di == null ? null : di.getHost());
        setL7Description("vcloud.event.di.connection.timeout.text", typeName, di == null ? null : di.getHost());
        // Without an item both parameters stay null, and the getters then return null.
        if (di != null) {
            lParam = di.getId();
            // The type uuid is read from the item's own instance, so it matches the item passed
            // in.
            rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
        }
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
