/*
 * Event reporting that updating remote transporters was stopped. Its description gives how many
 * targets there were and the time spent.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

import java.util.List;

@EventObject(uuid = "E46D325BAF2442F6ADBDFC0C90464908", id = "autoupdate.update.transporters.stopped", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class UpdateRemoteTransportersStoppedEvent extends AbstractEvent {

    public UpdateRemoteTransportersStoppedEvent(List<TransporterHost> targets, int secondsSpent) {
        super();
        setL7Title("autoupdate.event.update.remote.transporters.stopped.title");
        // Only the number of targets is used, and the list itself is not kept. targets must not be
        // null, since its size is read, and an empty list gives a count of 0.
        setL7Description("autoupdate.event.update.remote.transporters.stopped.text", targets.size(), RenderingUtils.prettySeconds(secondsSpent));
    }

}
