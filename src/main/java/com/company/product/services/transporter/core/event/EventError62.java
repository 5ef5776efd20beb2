/*
 * Reports that a physical transporter refused the connection. The title and text come from its
 * name and host, and its id with the transporter type uuid feed the parameter getters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A physical transporter refused the connection.
 */
@EventObject(uuid = "0820DAF75DDB467DCA7053A93D8DEBEC", id = "error62", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError62 extends AbstractEvent implements ParameterAware {

    // lParam is the transporter id and rParam is the uuid of the transporter resource type; both
    // are final and set only in the constructor.
    private final Long lParam;
    private final Long rParam;

    // The text arguments go name first, host second.
    public EventError62(TransporterHost th) {
        setL7Title("notification.error62.title", th.getName());
        setL7Description("notification.error62.text", th.getName(), th.getHost());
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
