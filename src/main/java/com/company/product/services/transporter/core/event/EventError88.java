/*
 * Reports that a transporter's certificate has expired. It names the transporter and the expiry
 * date, and carries the transporter id and the transporter type uuid as parameters.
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
 * The certificate of a transporter expired on the given date.
 */
@EventObject(uuid = "D2FCB6E1F1FDDBD146C7AEFF51609BB4", id = "error88", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError88 extends AbstractEvent implements ParameterAware {

    // lParam holds th.getId() and rParam holds the transporter type uuid; both are final.
    private final Long lParam;
    private final Long rParam;

    // The title takes only the name. The text takes the name and then notAfter as a DateTime, with
    // no host.
    public EventError88(TransporterHost th, DateTime notAfter) {
        setL7Title("notification.error88.title", th.getName());
        setL7Description("notification.error88.text", th.getName(), notAfter);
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
