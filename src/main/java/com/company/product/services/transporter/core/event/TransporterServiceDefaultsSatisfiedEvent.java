/*
 * Builds a transient, silent, info-only event that carries one flag: whether a local transporter
 * exists. It sets a fixed title and description with no arguments. Unlike the other transporter
 * events it does not implement ParameterAware, so it names no transporter.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The defaults the transporter services need are in place (the onboard transporter was imported
 * or updated); tells whether a local transporter exists, whose address is then watched.
 */
@EventObject(uuid = "7336818C31C56FCF27E498B793BD4A89", id = "TransporterServiceDefaultsSatisfiedEvent", isTransient = true,
        isSilent = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class TransporterServiceDefaultsSatisfiedEvent extends AbstractEvent {

    // Fixed at construction; the event carries no other data.
    private final boolean localTransporterExists;

    public TransporterServiceDefaultsSatisfiedEvent(boolean localTransporterExists) {
        this.localTransporterExists = localTransporterExists;
        setL7Title("event.transporter.service.defaults.satisfied.title");
        setL7Description("event.transporter.service.defaults.satisfied.text");
    }

    public boolean isLocalTransporterExists() {
        return localTransporterExists;
    }
}
