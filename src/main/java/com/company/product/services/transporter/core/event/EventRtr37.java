/*
 * Builds a non-transient, unique and critical transporter event whose title and description are
 * each filled with the host name alone. The constructor keeps the host id for getLParam, and
 * getRParam returns the transporter type UUID that the static block stores once for the class.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "8A9E9EF13DB1A634013DB1A626C90000",
        id = "error.rtr37",
        unique = true,
        isTransient = false,
        isCritical = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventRtr37 extends AbstractEvent implements ParameterAware {

    private Long lParam;

    // Static and assigned in the class initializer, so it is shared by all instances and set
    // before any constructor runs.
    private static Long rParam;

    public EventRtr37(TransporterHost th) {

        setL7Title("notification.rtr37.title", th.getName());
        setL7Description("notification.rtr37.text", th.getName());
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
