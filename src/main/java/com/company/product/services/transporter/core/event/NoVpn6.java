/*
 * Builds a non-transient, critical transporter event from a host and a reason. The host is
 * labelled by its name, or by its host address when the name is null. That label goes into both
 * the title and the description, and the reason is inserted into the description as given. The
 * host id and the transporter type UUID are exposed through ParameterAware.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "41642BDB234A4ADD9584F706BD48338F",
        id = "novpn6",
        isTransient = false,
        isCritical = true,
        supportedSeverities = {
            PlatformEventConstants.SEVERITY.INFO,
            PlatformEventConstants.SEVERITY.ERROR,
            PlatformEventConstants.SEVERITY.WARNING
        }
)
public class NoVpn6 extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam;

    public NoVpn6(TransporterHost th, String reason) {
        // For example, a host with a null name and host srv1 is labelled srv1. An empty name is
        // not null, so it is kept as the label.
        final String transporterName = th.getName() != null ? th.getName() : th.getHost();
        setL7Title("notification.novpn6.title",
                transporterName
        );

        setL7Description("notification.novpn6.text",
                transporterName,
                reason
        );

        lParam = th.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    static {
        rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
    }
}
