/*
 * Reports that a transporter's direct connect cannot be secured. The title names the host and the
 * text names the transporter plus a reason, with the transporter id and type uuid as parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The direct connect of a transporter cannot be secured, for the given reason.
 */
@EventObject(uuid = "2E12B16E647A8D81F15AD77F91BFD033", id = "novpn3", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class NoVpn3 extends AbstractEvent implements ParameterAware {

    // Both are final and fixed from th at construction.
    private final Long lParam;
    private final Long rParam;

    // The reason goes through getReason before use. Unlike the other novpn events here, the text
    // has no host, and th must be non-null.
    public NoVpn3(TransporterHost th, String reason) {
        setL7Title("notification.novpn3.title", th.getHost());
        setL7Description("notification.novpn3.text", th.getName(), getReason(reason));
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
