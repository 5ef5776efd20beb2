/*
 * Reports that a transporter's certificate is absent. It is titled with the transporter's name,
 * described with its name and host, and linked through its id and the transporter type uuid.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The certificate of a transporter is absent.
 */
@EventObject(uuid = "EBE67DF46B9E50ED2F1A2485CC520800", id = "error65", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError65 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // No certificate detail is passed, only the transporter's name and host, and th must be
    // non-null.
    public EventError65(TransporterHost th) {
        setL7Title("notification.error65.title", th.getName());
        setL7Description("notification.error65.text", th.getName(), th.getHost());
        lParam = th.getId();
        rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
    }

    // The id is copied from th at construction, so later changes to th do not show here.
    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
