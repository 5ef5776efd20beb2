/*
 * Reports that a transporter's certificate changed since the transporter was added and must be
 * accepted again. It is built from the transporter's name and host, with its id and the
 * transporter type uuid as parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The certificate of a transporter changed since it was added; it must be accepted again.
 */
@EventObject(uuid = "9CC4E18AD48FCF71EAE6CD83FD92E54B", id = "error67", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError67 extends AbstractEvent implements ParameterAware {

    // These are kept final, so the pair returned by the getters stays as it was when the event was
    // built.
    private final Long lParam;
    private final Long rParam;

    // No certificate is passed in; the text names only the transporter and its host.
    public EventError67(TransporterHost th) {
        setL7Title("notification.error67.title", th.getName());
        setL7Description("notification.error67.text", th.getName(), th.getHost());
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
