/*
 * Builds a job event saying that a journal service on a transporter host was either updated or
 * installed. Only the title and description are filled here; no job info or related objects are
 * set.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "FE12BB1EDBA248F88BF99C3353A0D5B4",
        id = "error.rtrn4.rtr.job",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventRtrn4 extends AbstractJobEvent {

    public EventRtrn4(TransporterHost transporter, boolean actionTypeUpdated) {
        // The flag picks the localized word: true yields the "updated" text and false the
        // "installed" text. Title and description each look it up separately, so both show the
        // same choice, and the description puts the host name before it.
        setL7Title("vmware.event.real.time.replication.rtrn4.title",
                actionTypeUpdated ? Lang.get("service.realtime.replication.journal.service.updated")
                        : Lang.get("service.realtime.replication.journal.service.installed"));
        setL7Description("vmware.event.real.time.replication.rtrn4.text",
                transporter.getName(),
                actionTypeUpdated ? Lang.get("service.realtime.replication.journal.service.updated")
                        : Lang.get("service.realtime.replication.journal.service.installed"));
    }
}
