/*
 * Reports that a transporter refused the director's credentials. It uses the name for the title
 * and the name and host for the text, with the transporter id and the transporter type uuid as
 * parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter refused the director's credentials.
 */
@EventObject(uuid = "E368A3DC073D8CE8EAC014B3949002FC", id = "error68", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError68 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // Needs a non-null th; nothing about the credentials themselves goes into the event.
    public EventError68(TransporterHost th) {
        setL7Title("notification.error68.title", th.getName());
        setL7Description("notification.error68.text", th.getName(), th.getHost());
        lParam = th.getId();
        rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
    }

    // Both getters only return values fixed by the constructor, and rParam is the same type uuid
    // for every transporter event here.
    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
