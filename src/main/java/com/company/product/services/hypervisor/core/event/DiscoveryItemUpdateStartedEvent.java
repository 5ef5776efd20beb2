/*
 * Event at INFO severity, without job support, raised when a discovery item refresh begins. The
 * constructor keeps the info and fills the title from its title and name, and the description from
 * its item type and name. Unlike the finished and failed events, it carries no item, elapsed
 * seconds or parameters.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;

/**
 * The refresh of a discovery item began.
 */
@EventObject(
        uuid = "AC7629A3E71C40C19FF1B5CE72CAE72A",
        id = "discovery.item.update.started",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO
        }
)
public class DiscoveryItemUpdateStartedEvent extends AbstractEvent {

    private final DiscoveryItemEventInfo discoveryItemEventInfo;

    public DiscoveryItemUpdateStartedEvent(DiscoveryItemEventInfo discoveryItemEventInfo) {
        this.discoveryItemEventInfo = discoveryItemEventInfo;

        // The info must not be null, since it is read here.
        setL7Title("event.discovery.item.update.started.title", discoveryItemEventInfo.getTitle(), discoveryItemEventInfo.getName());
        setL7Description("event.discovery.item.update.started.text", discoveryItemEventInfo.getItemType(), discoveryItemEventInfo.getName());
    }

    public DiscoveryItemEventInfo getDiscoveryItemEventInfo() {
        return discoveryItemEventInfo;
    }
}
