/*
 * Reports that a proxy transporter does not answer. The title and text come from its name and
 * host, and its id plus the transporter type uuid are the event parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A proxy transporter does not answer.
 */
@EventObject(uuid = "4733335C8A5D3A8F07E1D6DEFCEE54A9", id = "error60", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError60 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // th is read three times before the final fields are assigned, so it must not be null. The
    // host appears only in the text.
    public EventError60(TransporterHost th) {
        setL7Title("notification.error60.title", th.getName());
        setL7Description("notification.error60.text", th.getName(), th.getHost());
        lParam = th.getId();
        rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
    }

    // Returns the id captured when the event was built, not a fresh read of th.
    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
