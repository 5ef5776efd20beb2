/*
 * Reports that a transporter could not be discovered. It builds a localized title and text from
 * the transporter and a reason, and keeps the transporter's id and the transporter type uuid for
 * the parameter getters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter could not be discovered, for the given reason.
 */
@EventObject(uuid = "973289F15A7F1F2F445AF6084A62C8BF", id = "error119", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError119 extends AbstractEvent implements ParameterAware {

    // Both parameters are fixed in the constructor: lParam is the transporter id and rParam is the
    // transporter resource type uuid.
    private final Long lParam;
    private final Long rParam;

    // The title gets the name, and the text gets the name, the host and the reason as returned by
    // getReason. A null th fails with NullPointerException before any field is set.
    public EventError119(TransporterHost th, String reason) {
        setL7Title("notification.error119.title", th.getName());
        setL7Description("notification.error119.text", th.getName(), th.getHost(), getReason(reason));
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
