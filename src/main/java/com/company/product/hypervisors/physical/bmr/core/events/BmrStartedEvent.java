/*
 * Announces that a recovery session has begun. The operation uuid and the session uuid are kept as
 * immutable fields for listeners to read. The backup object name, the host and the user only fill
 * the localized title and description.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when a bare metal recovery session starts recovering a backup onto a target machine.
 */
@EventObject(
        uuid = "495943A74F034A29ABED6F55894FC381",
        id = "physical.bmr.started",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class BmrStartedEvent extends AbstractEvent {

    // Final here, unlike the start events of this package, which allow the operation uuid to be
    // replaced.
    private final String operationUuid;
    private final String sessionUuid;

    // initiator is accepted but neither stored nor used in the text.
    public BmrStartedEvent(String operationUuid, String sessionUuid, String backupObjectName, String host, String user,
                           AbstractRequest.INITIATOR initiator) {
        this.operationUuid = operationUuid;
        this.sessionUuid = sessionUuid;
        // The backup object name appears in the title and again as the first description argument.
        setL7Title("physical.event.bmr.started.title", backupObjectName);
        // The description arguments are ordered backup object name, host, user.
        setL7Description("physical.event.bmr.started.text", backupObjectName, host, user);
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }
}
