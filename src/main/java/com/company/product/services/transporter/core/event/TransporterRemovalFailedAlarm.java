/*
 * Builds the persistent, unique alarm raised when a transporter could not be removed. Though named
 * an alarm, it extends the same AbstractEvent as the transporter events and has the same three
 * severities. Its title and description are localized from message keys with the transporter's
 * name and the reason, and the transporter's id and resource type uuid are its left and right
 * parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter could not be removed, for the given reason.
 */
@EventObject(uuid = "7838CE3BC2B12A63A6E79A3B07DA497A", id = "TransporterRemovalFailedAlarm", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterRemovalFailedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // th must not be null; its name fills both the title and the description.
    public TransporterRemovalFailedAlarm(TransporterHost th, String reason) {
        setL7Title("event.transporter.removal.failed.title", th.getName());
        setL7Description("event.transporter.removal.failed.text", th.getName(), getReason(reason));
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
