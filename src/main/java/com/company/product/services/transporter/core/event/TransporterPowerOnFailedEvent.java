/*
 * Builds the persistent, unique event raised when a transporter's VM could not be powered on. Its
 * title and description come from message keys filled with the transporter's name and the reason.
 * The left and right parameters name the transporter by its id and by the transporter resource
 * type's uuid, as in the power-off event.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The VM of a transporter could not be powered on, for the given reason.
 */
@EventObject(uuid = "11A6068DBBD5A29F25A40E22F36A2EF9", id = "TransporterPowerOnFailedEvent", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterPowerOnFailedEvent extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // th must not be null; reason passes through the inherited getReason and appears only in the
    // description, not in the title.
    public TransporterPowerOnFailedEvent(TransporterHost th, String reason) {
        setL7Title("event.transporter.power.on.failed.title", th.getName());
        setL7Description("event.transporter.power.on.failed.text", th.getName(), getReason(reason));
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
