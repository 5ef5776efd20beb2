/*
 * Raises the error343 alarm about an inventory item rather than a repository, so it extends
 * AbstractEvent directly. Through ParameterAware it reports the item id as lParam and the item's
 * inventory type uuid as rParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm: the certificate of a cloud storage account has expired. lParam is the item id and rParam
 * the uuid of its inventory type.
 */
@EventObject(uuid = "49DC8F5449117D032A790B316B39E182",
        id = "error343",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError343 extends AbstractEvent implements ParameterAware {

    // Set once in the constructor from item.getId() and returned by getLParam.
    private final Long itemId;
    // Holds the type uuid as a Long; it is set once and returned by getRParam.
    private final Long itemType;

    public EventError343(Identifiable item) {
        setL7Title("notification.error343.title", item.getName());
        setL7Description("notification.error343.text", item.getName());
        itemId = item.getId();
        // The type uuid is looked up once through InventoryTypeService from the item instance and
        // kept in the final field.
        itemType = InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
    }

    @Override
    public Long getLParam() {
        return itemId;
    }

    @Override
    public Long getRParam() {
        // Returns the type uuid captured at construction; it is never recomputed.
        return itemType;
    }
}
