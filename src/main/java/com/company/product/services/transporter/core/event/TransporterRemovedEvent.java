/*
 * Builds the persistent event raised after a transporter was removed. Unlike the failure events
 * beside it, its annotation does not set unique and it carries no reason; the description is
 * filled with the transporter's name and host instead. The left and right parameters hold the
 * transporter's id and the transporter resource type's uuid.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter was removed.
 */
@EventObject(uuid = "B509F5760D35977EE1002F8E300BBC91", id = "TransporterRemovedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterRemovedEvent extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public TransporterRemovedEvent(TransporterHost th) {
        setL7Title("event.transporter.removed.title", th.getName());
        setL7Description("event.transporter.removed.text", th.getName(), th.getHost());
        // The id is copied into the event at construction, so the event keeps it after the
        // transporter is removed.
        lParam = th.getId();
        rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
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
