/*
 * Builds a non-transient, critical transporter event. Its title carries the host name, and its
 * description carries the host address and port. The constructor records the host id, which
 * getLParam returns, while getRParam returns the transporter type UUID held in a static field. The
 * annotation does not set unique, unlike error66 and rtr37.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "9A0E9EEF3D922965013D930CA0240007",
        id = "error.rtr34",
        isTransient = false,
        isCritical = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventRtr34 extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam;

    public EventRtr34(TransporterHost th) {
        setL7Title("notification.rtr34.title", th.getName());
        setL7Description("notification.rtr34.text",
                th.getHost(),
                th.getPort());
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
        // Runs once when the class is loaded, so every instance reports the same type UUID.
        rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
    }
}
