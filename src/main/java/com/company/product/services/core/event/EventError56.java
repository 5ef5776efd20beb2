/*
 * Event about an item of a named type. The title takes the item's name and the type name, and the
 * parameters hold the item's id and its inventory type uuid. Unlike the final fields of the
 * sibling events, these fields are not final, yet they are set only in the constructor. The
 * annotation states isTransient = false explicitly and allows info, error and warning severities.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(id = "error56", uuid = "8A9E9EEF3D922965013D9760D1F23428", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError56 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private Long rParam;

    public EventError56(Identifiable item, String typeName) {
        setL7Title("notification.error56.title", item.getName(), typeName);
        setL7Description("notification.error56.text");
        lParam = item.getId();
        rParam = InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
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
