/*
 * Defines the alarm raised when a director offers an API version outside the supported range and
 * the user must confirm. The constructor builds a localized title and description from message
 * keys and, for a non-null item, fills the two long parameters that ParameterAware exposes. The
 * event is declared non-transient and supports info, error and warning severities.
 */
package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.event.PlatformEventConstants;

/**
 * The vCloud Director of a discovery item offers an API version outside the supported range; the
 * user must confirm before the discovery goes on.
 */
@EventObject(uuid = "E6C70B22CC5D44BBAEE4FCC2C8B63B4B",
        id = "vcloud.discovery.confirm.to.proceed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class VcloudConfirmToProceedAlarm extends AbstractEvent implements ParameterAware {

    // lParam carries the discovery item id and rParam the type uuid of its inventory type.
    private Long lParam;
    private Long rParam;

    /**
     * @param di       the discovery item; it may be one not stored yet, which carries only the
     *                 address
     * @param typeName the display name of the discovery item type
     */
    public VcloudConfirmToProceedAlarm(VcloudDiscoveryItem di, String typeName) {
        // Passes the host first and the type name second, the reverse of the sibling alarms, so
        // the message texts receive them in that order.
        setL7Title("vcloud.event.di.update.confirm.to.proceed.title", di == null ? null : di.getHost(), typeName);
        // A null item gives a null host argument here too instead of throwing.
        setL7Description("vcloud.event.di.update.confirm.to.proceed.text", di == null ? null : di.getHost(), typeName);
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
