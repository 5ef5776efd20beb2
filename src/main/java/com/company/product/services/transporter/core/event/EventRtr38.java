/*
 * Builds a non-transient, unique and critical transporter event. The host name is the only
 * argument of both its title and description, whose keys sit under notification.error.rtr38.
 * getLParam returns the host id captured at construction, and getRParam returns the transporter
 * type UUID shared by the class.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "650316306CF111EAAB120800200C9A88",
        id = "error.rtr38",
        unique = true,
        isTransient = false,
        isCritical = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventRtr38 extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam;

    // The host must be non-null, since its name is read twice and its id once with no null check.
    public EventRtr38(TransporterHost th) {

        setL7Title("notification.error.rtr38.title", th.getName());
        setL7Description("notification.error.rtr38.text", th.getName());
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
