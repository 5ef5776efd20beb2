/*
 * Records that a transporter's listening port changed. It names the transporter and the given
 * port, and carries the transporter id and the transporter type uuid as parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The port a Linux transporter listens on was changed.
 */
@EventObject(uuid = "1A3C69A1097E8C7B274EFF79F46E2BDF", id = "TransporterListenPortChangedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterListenPortChangedEvent extends AbstractEvent implements ParameterAware {

    // Unlike the failed-change alarm, this event's annotation has no unique flag. Both fields are
    // fixed in the constructor.
    private final Long lParam;
    private final Long rParam;

    // The text takes the name and port. Any int value, including zero or a negative one, is passed
    // on unchecked.
    public TransporterListenPortChangedEvent(TransporterHost th, int port) {
        setL7Title("event.transporter.listen.port.changed.title", th.getName());
        setL7Description("event.transporter.listen.port.changed.text", th.getName(), port);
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
