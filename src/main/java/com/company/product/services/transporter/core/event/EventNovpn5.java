/*
 * Reports that a transporter lacks direct-connect support. It is titled by the host rather than
 * the name and carries the transporter id and the transporter type uuid as parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter does not support direct connect.
 */
@EventObject(uuid = "9C29810E6959910F590063CC8CF8E872", id = "novpn5", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventNovpn5 extends AbstractEvent implements ParameterAware {

    // These are final and set once from th and the transporter resource type.
    private final Long lParam;
    private final Long rParam;

    // The title's only argument is th.getHost(), while the text still takes the name, then the
    // host.
    public EventNovpn5(TransporterHost th) {
        setL7Title("notification.novpn5.title", th.getHost());
        setL7Description("notification.novpn5.text", th.getName(), th.getHost());
        lParam = th.getId();
        rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
    }

    // Returns the stored id; th is not consulted again.
    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
