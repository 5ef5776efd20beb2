/*
 * Declares the event with id "error.rtr20", registered as non-transient with info, warning and
 * error as its allowed severities. Its constructor links the event to a transporter host and puts
 * that host's name, after the given name, into the description.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Job event "error.rtr20". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "2D8F2472A0F854CB96E85FB9E96ACDD8",
        id = "error.rtr20",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventRtr20 extends AbstractJobEvent {

    // The title gets only the name. The description gets the name first and the transporter's name
    // second, so the two texts take different numbers of arguments.
    public EventRtr20(String name, TransporterHost transporter) {
        // A null transporter is allowed: no vid is computed and null is passed as the related vid,
        // rather than calling toVid on null.
        setRelatedVids(transporter == null ? null : InventoryTypeService.toVid(transporter));
        setL7Title("vmware.event.real.time.replication.rtr20.title", name);
        // The same null check is repeated here, so with no transporter the description's second
        // argument is null and getName is never called.
        setL7Description("vmware.event.real.time.replication.rtr20.text", name, transporter == null ? null : transporter.getName());
    }
}
