/*
 * Records that a transporter was edited. It has a name-based title and name-and-host text, with
 * the transporter id and the transporter type uuid as parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter was edited.
 */
@EventObject(uuid = "AC7565BD4177239125C20FE4806E2463", id = "TransporterEditedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterEditedEvent extends AbstractEvent implements ParameterAware {

    // These fields are final, and no unique flag is set in the annotation.
    private final Long lParam;
    private final Long rParam;

    // The event is built from the transporter as it is when the constructor runs; what changed in
    // the edit is not passed in.
    public TransporterEditedEvent(TransporterHost th) {
        setL7Title("event.transporter.edited.title", th.getName());
        setL7Description("event.transporter.edited.text", th.getName(), th.getHost());
        lParam = th.getId();
        rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
    }

    // Returns the id read at construction.
    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
