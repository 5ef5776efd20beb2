/*
 * Raises a unique alarm that a transporter's listening port could not be changed. It carries the
 * transporter name and a reason, with the transporter id and the transporter type uuid as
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
 * The port a Linux transporter listens on could not be changed, for the given reason.
 */
@EventObject(uuid = "1E5F0AB304A3C0B7D9B2AED099D0B5E3", id = "TransporterListenPortChangeFailedAlarm", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterListenPortChangeFailedAlarm extends AbstractEvent implements ParameterAware {

    // Only the constructor sets these: the transporter id and the transporter resource type uuid.
    private final Long lParam;
    private final Long rParam;

    // The text gets the name and getReason(reason) but neither the host nor the port that was
    // tried, and th must be non-null.
    public TransporterListenPortChangeFailedAlarm(TransporterHost th, String reason) {
        setL7Title("event.transporter.listen.port.change.failed.title", th.getName());
        setL7Description("event.transporter.listen.port.change.failed.text", th.getName(), getReason(reason));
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
