/*
 * Event at INFO severity, without job support, raised when a discovery item refresh completes; its
 * fields match the failed event's. The constructor stores the info, the seconds spent, the item
 * and isNew. It then takes the ParameterAware values from the item and builds the title and
 * description from the info and the seconds.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * The refresh of a discovery item ended; isNew tells whether the item was just added.
 */
@EventObject(
        uuid = "D02240684EF64364A186459FF266169D",
        id = "discovery.item.updated",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO
        }
)
public class DiscoveryItemUpdatedEvent extends AbstractEvent implements ParameterAware {

    private final DiscoveryItemEventInfo discoveryItemEventInfo;
    private final int secondsSpent;
    // transient, so Java serialization leaves the item out; the id and type uuid needed as
    // parameters are copied out first.
    private final transient DiscoveryItem di;
    private final boolean isNew;
    private final Long lParam;
    private final Long rParam;

    public DiscoveryItemUpdatedEvent(DiscoveryItemEventInfo discoveryItemEventInfo, int secondsSpent, DiscoveryItem di, boolean isNew) {
        this.discoveryItemEventInfo = discoveryItemEventInfo;
        this.secondsSpent = secondsSpent;
        this.di = di;
        this.isNew = isNew;
        // With di null, both lParam and rParam are null. Otherwise they hold the item's id and its
        // inventory type uuid, looked up through InventoryTypeService.
        this.lParam = di == null ? null : di.getId();
        this.rParam = di == null ? null : InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();

        // The info must be non-null here whatever di is, since its title, name and item type are
        // read.
        setL7Title("event.discovery.item.updated.title", discoveryItemEventInfo.getTitle(), discoveryItemEventInfo.getName());
        setL7Description("event.discovery.item.updated.text", discoveryItemEventInfo.getItemType(), discoveryItemEventInfo.getName(), secondsSpent);
    }

    public DiscoveryItemEventInfo getDiscoveryItemEventInfo() {
        return discoveryItemEventInfo;
    }

    public int getSecondsSpent() {
        return secondsSpent;
    }

    public DiscoveryItem getDi() {
        return di;
    }

    public boolean isNew() {
        return isNew;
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
