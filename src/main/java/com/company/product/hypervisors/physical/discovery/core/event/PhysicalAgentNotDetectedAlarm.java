/*
 * Non-transient alarm for one physical discovery item, with INFO, WARNING or ERROR severity
 * allowed. The constructor builds a localised title and text from the item and stores the item id
 * and inventory type uuid, which ParameterAware returns unchanged.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of a physical discovery item set to use an existing agent when no agent was found on the machine. It keeps its own title.
 */
@EventObject(uuid = "A6735A2F1ECC4752BF029AFF109CA999", id = "physical.discovery.item.agent.not.detected", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalAgentNotDetectedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // Each key is read with one argument: di's name for the title and di's host for the text. di
    // must not be null.
    public PhysicalAgentNotDetectedAlarm(PhysicalDiscoveryItem di) {
        setL7Title("physical.event.di.agent.not.detected.title", di.getName());
        setL7Description("physical.event.di.agent.not.detected.text", di.getHost());
        lParam = di.getId();
        // rParam is looked up through InventoryTypeService from the item instance, so it follows
        // the item's inventory type rather than a stored field.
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
