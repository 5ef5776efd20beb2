/*
 * Builds a non-transient transporter event from a host and a reason string. The title shows the
 * host name, and the description shows the text that the inherited getReason returns for that
 * reason. The host id is stored per instance for getLParam, and getRParam returns the transporter
 * type UUID shared by the class. Its annotation sets neither unique nor isCritical.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "C0B70FEEFEBF22EDBE580242AC230005",
        id = "error.rtr35",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventRtr35 extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam;

    public EventRtr35(TransporterHost th, String reason) {

        setL7Title("notification.rtr35.title", th.getName());
        // The raw reason goes through getReason rather than straight into the text, unlike NoVpn6,
        // which inserts its reason as given.
        setL7Description("notification.rtr35.text",
                getReason(reason));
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
