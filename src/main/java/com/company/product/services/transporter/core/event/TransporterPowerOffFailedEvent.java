/*
 * Builds the persistent, unique event raised when a transporter's VM could not be powered off. The
 * constructor fills a localized title and description from message keys with the transporter's
 * name and the reason. It ties the event to the transporter through two parameters: the
 * transporter's id on the left, the transporter resource type's uuid on the right.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The VM of a transporter could not be powered off, for the given reason.
 */
@EventObject(uuid = "B6789585107AA47350FD0555531E809F", id = "TransporterPowerOffFailedEvent", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterPowerOffFailedEvent extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // th must not be null, since its name is read first; reason goes through the inherited
    // getReason before it fills the description.
    public TransporterPowerOffFailedEvent(TransporterHost th, String reason) {
        setL7Title("event.transporter.power.off.failed.title", th.getName());
        setL7Description("event.transporter.power.off.failed.text", th.getName(), getReason(reason));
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
