/*
 * Event raised about an item and a volume. The title takes the volume name and the description a
 * fixed key. The two parameters identify the item by its id (lParam) and its inventory type uuid
 * (rParam); both are fixed at construction. The annotation allows info, error and warning
 * severities.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(id = "error317", uuid = "9BC7CEE35DE1438DB12ADB5811E0B5A2",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError317 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public EventError317(Identifiable item, String volumeName) {
        setL7Title("notification.error317.title", volumeName);
        setL7Description("notification.error317.text");
        lParam = item.getId();
        rParam = InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
