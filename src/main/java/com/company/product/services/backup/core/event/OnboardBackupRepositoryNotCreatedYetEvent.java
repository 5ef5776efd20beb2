/*
 * Builds the persistent event reporting that the onboard repository isn't created yet; the title
 * key takes no arguments, the text gets the reason after getReason processes it, and no lParam is
 * set because the class extends AbstractEvent directly.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The onboard repository isn't created yet, for the given reason.
 */
@EventObject(uuid = "5B3E250869A142C444358E72A5FC76C0",
        id = "br.onboard.not.created",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OnboardBackupRepositoryNotCreatedYetEvent extends AbstractEvent {

    public OnboardBackupRepositoryNotCreatedYetEvent(String reason) {
        setL7Title("event.br.onboard.not.created.title");
        setL7Description("event.br.onboard.not.created.text", getReason(reason));
    }
}
