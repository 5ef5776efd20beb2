/*
 * Builds the persistent event reporting that the onboard repository couldn't be created; it
 * extends AbstractEvent directly and, having no repository, sets no lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The onboard repository couldn't be created.
 */
@EventObject(uuid = "02119329059BC27E1DADAD292A13E081",
        id = "br.onboard.create.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OnboardBackupRepositoryCreateFailedEvent extends AbstractEvent {

    public OnboardBackupRepositoryCreateFailedEvent(String reason) {
        setL7Title("event.br.onboard.create.failed.title");
        // The reason passes through the inherited getReason before it fills the text's only
        // placeholder; the title key takes no arguments.
        setL7Description("event.br.onboard.create.failed.text", getReason(reason));
    }
}
