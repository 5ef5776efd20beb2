/*
 * Builds a localized error53 event whose title uses the item name and typeName and whose
 * description uses typeName. The two parameters returned through ParameterAware are the item's id
 * and its inventory type's uuid, both fixed when the event is made.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Reports error53 for an item that gave no response through its proxy connection. The title
 * takes the item name and the given type name.
 */
@EventObject(id = "error53", uuid = "84EDDEA17C1C4832A222E8DDCD483260",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError53 extends AbstractEvent implements ParameterAware {
    // lParam carries the item's id and rParam its type's uuid; both are final, so later changes to
    // the item don't reach the event.
    private final Long lParam;
    private final Long rParam;

    // item must not be null, and its inventory type must resolve, since rParam is that type's
    // uuid.
    public EventError53(Identifiable item, String typeName) {
        setL7Title("notification.error53.title", item.getName(), typeName);
        setL7Description("notification.error53.text", typeName);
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
