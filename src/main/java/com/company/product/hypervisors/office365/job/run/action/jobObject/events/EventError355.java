/*
 * Builds a persistent job event for an Office 365 item, naming a user in both title and
 * description and linking the item as the only related vid. The user name is chosen by the item's
 * concrete type before any event field is set.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.O365Item;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "4E0CC4dA020611EDB9390242AC120002",
        id = "error355",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError355 extends AbstractJobEvent {

    public EventError355(Job job, O365Item item) {
        String userName;

        // For a Team the name comes from its discovery item's username, while for an
        // ExchangeMailbox it is the mailbox's own name.
        if (item instanceof Team) {
            userName = ((Team)item).getDiscoveryItem().getUsername();
        } else if (item instanceof ExchangeMailbox) {
            userName = ((ExchangeMailbox)item).getName();
        } else {
            // Any other O365Item subtype aborts construction with a RuntimeException, and so does
            // a null item, because instanceof is false for null.
            throw new RuntimeException("Unknown item instance");
        }

        this.setL7Title("notification.error355.title", userName);
        this.setL7Description("notification.error355.text", userName);
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(item));
    }
}
