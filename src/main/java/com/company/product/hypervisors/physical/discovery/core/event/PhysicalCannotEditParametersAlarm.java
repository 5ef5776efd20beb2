/*
 * Non-transient alarm for one physical discovery item, with INFO, WARNING or ERROR severity
 * allowed. It is the only alarm here whose title key takes no argument. The text and the two
 * ParameterAware values are still built from the item in the constructor.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of a physical discovery item whose edited address now reaches a different machine, so the edit is not applied.
 */
@EventObject(uuid = "9B78F01CB4794424B8697317B276D77F", id = "physical.discovery.item.cannot.edit.parameters", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalCannotEditParametersAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public PhysicalCannotEditParametersAlarm(PhysicalDiscoveryItem di) {
        // The title key is read with no argument, so the title does not name the item; the host
        // appears only in the text.
        setL7Title("physical.event.di.cannot.edit.title");
        setL7Description("physical.event.di.cannot.edit.parameters.text", di.getHost());
        lParam = di.getId();
        // rParam is the item's inventory type uuid from InventoryTypeService, and lParam is the
        // item id.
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
