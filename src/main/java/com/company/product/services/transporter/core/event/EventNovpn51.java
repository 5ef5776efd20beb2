/*
 * Reports that a transporter reached through direct connect runs a version too old for it. It has
 * a host-based title and carries the transporter id and type uuid as parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter behind direct connect runs a version too old for it.
 */
@EventObject(uuid = "14308B341F21EBD4EA60A556E1B266F5", id = "novpn51", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventNovpn51 extends AbstractEvent implements ParameterAware {

    // lParam is the transporter id, and rParam is the same transporter type uuid used by the other
    // transporter events here.
    private final Long lParam;
    private final Long rParam;

    // Nothing about the version is passed. The title comes from the host and the text from the
    // name and host, and th must be non-null.
    public EventNovpn51(TransporterHost th) {
        setL7Title("notification.novpn51.title", th.getHost());
        setL7Description("notification.novpn51.text", th.getName(), th.getHost());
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
