/*
 * Reports the expiry date of a transporter's certificate, which may be ahead or already past. It
 * carries the transporter id and the transporter type uuid as event parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.joda.time.DateTime;

/**
 * The certificate of a transporter expires (or expired) on the given date.
 */
@EventObject(uuid = "7ED6BAFCE01B8B27D9A180103735D0E6", id = "error74", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError74 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // The text takes the name and validTo as a Joda DateTime, with no host. A null validTo is
    // passed on unchecked.
    public EventError74(TransporterHost th, DateTime validTo) {
        setL7Title("notification.error74.title", th.getName());
        setL7Description("notification.error74.text", th.getName(), validTo);
        lParam = th.getId();
        rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
    }

    // Returns the transporter id read from th when the event was made.
    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
