/*
 * Records that a transporter was added. It is titled with the name, described with the name and
 * host, and carries the transporter id and the transporter type uuid as parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter was added.
 */
@EventObject(uuid = "8B7701FFE30BD0F3AEA04C94EAE142CD", id = "TransporterAddedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterAddedEvent extends AbstractEvent implements ParameterAware {

    // These are set once from th and the transporter resource type. Unlike the error events, the
    // annotation has no unique flag.
    private final Long lParam;
    private final Long rParam;

    // th must be non-null, since it is read three times before the final fields are set.
    public TransporterAddedEvent(TransporterHost th) {
        setL7Title("event.transporter.added.title", th.getName());
        setL7Description("event.transporter.added.text", th.getName(), th.getHost());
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
