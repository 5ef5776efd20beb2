/*
 * Builds a localized error64 event for an item that clashes with another one. The title uses the
 * item name and typeName; the description uses typeName and the other item's name, falling back to
 * the common.na text when existingItem is null. As in EventError53, its ParameterAware parameters
 * are the item's id and its inventory type's uuid.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Reports error64 for an item that can't be added or changed because another item of the same
 * kind stands for the same thing. The title takes the item name and the given type name, the
 * description the name of the other item (or "not available" when it is unknown).
 */
@EventObject(id = "error64", uuid = "AE29BFA567C4413A9774F9728E5C3EAD",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError64 extends AbstractEvent implements ParameterAware {
    // Both values come from item alone; existingItem only affects the description text.
    private final Long lParam;
    private final Long rParam;

    // item must not be null, and its inventory type must resolve, since rParam is that type's
    // uuid.
    public EventError64(Identifiable item, String typeName, Identifiable existingItem) {
        setL7Title("notification.error64.title", item.getName(), typeName);
        setL7Description("notification.error64.text", typeName,
                existingItem == null ? Lang.get("common.na") : existingItem.getName());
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
