/*
 * Reports that a transporter's direct connect is not configured on the director. It is titled with
 * the host, described with the name and host, and parameterized by the transporter id and type
 * uuid.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The direct connect of a transporter is not configured on the director.
 */
@EventObject(uuid = "157DE773CF023ECC9C6154563BD3D99C", id = "novpn52", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventNovpn52 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // Only th is needed, and its host is read twice, once for each message.
    public EventNovpn52(TransporterHost th) {
        setL7Title("notification.novpn52.title", th.getHost());
        setL7Description("notification.novpn52.text", th.getName(), th.getHost());
        lParam = th.getId();
        rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
    }

    // The two getters return the values set in the constructor, which never change.
    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
