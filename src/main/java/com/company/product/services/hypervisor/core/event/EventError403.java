/*
 * Notification event built from the error403 message keys for an inventory item and a transporter
 * host. The constructor fills the localized title with the item name and the caller's type name,
 * and the description with the host's vid and name plus the same item details.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid="8A9E9EEF3D922965013D9760D1F23429", id="error403",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError403 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public EventError403(Identifiable item, String itemTypeName, TransporterHost th ) {
        setL7Title("notification.error403.title", item.getName(), itemTypeName);
        setL7Description("notification.error403.text", InventoryTypeService.toVid(th), th.getName(), item.getName(), itemTypeName);

        lParam = item.getId();
        // Unlike the type name in the text, which the caller passes, the type UUID is looked up
        // from the item itself through its TypeInfo's type.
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
