/*
 * Builds a persisted event about installing or updating a service on a transporter host, with no
 * job info attached. The flag picks one of two localized words. The word goes into the title as
 * returned, and into the description capitalized, where it is followed by the host name and the
 * throwable's message.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import org.springframework.util.StringUtils;

@EventObject(
    uuid = "FE90BB1EDBA248F88BF99C3353A0D6B4",
    id = "error.rtr28.rtr.journal.service",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    })
public class EventRtr28 extends AbstractJobEvent {

    public EventRtr28(TransporterHost transporterHost, Throwable t, boolean actionTypeUpdate) {
        // Example: with actionTypeUpdate true, the update word from Lang goes into the title as it
        // is. The description gets the same word with its first letter upper-cased by
        // StringUtils.capitalize. With the flag false, the install word is used in both places
        // instead.
        setL7Title("vmware.event.real.time.replication.rtr28.title", actionTypeUpdate ? Lang.get("service.realtime.replication.journal.service.update") : Lang.get("service.realtime.replication.journal.service.install"));
        setL7Description("vmware.event.real.time.replication.rtr28.text",
            actionTypeUpdate ? StringUtils.capitalize(Lang.get("service.realtime.replication.journal.service.update")) : StringUtils.capitalize(Lang.get("service.realtime.replication.journal.service.install")),
            transporterHost.getName(),
            Utils.getMessage(t)
        );
    }
}
