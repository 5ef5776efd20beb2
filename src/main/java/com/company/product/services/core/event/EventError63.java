/*
 * Event about an item, its type name and a reason. The title is built from the item's name and
 * type name. The description comes from the reason passed through getReason, plus a learn-more
 * link. The parameters hold the item's id and its inventory type uuid. The three-argument
 * constructor delegates with an empty link, so both constructors fill every field the same way.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(id = "error63", uuid = "8A9E9EEF3D922965013D9760D1F2342A",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError63 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public EventError63(Identifiable item, String itemTypeName, String reason) {
        this(item, itemTypeName, reason, "");
    }

    public EventError63(Identifiable item, String itemTypeName, String reason, String learnMoreLink) {
        setL7Title("notification.error63.title", item.getName(), itemTypeName);
        setL7Description("notification.error63.text", getReason(reason), learnMoreLink);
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
