package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

import lombok.Generated;

@EventObject(
        uuid = "8A9E9ED760BBF2D00160BBF47BC80199",
        id = "rts.recovery.failed",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class CommonRecoveryFailedEvent extends AbstractObjectRecoveryEvent {
    private final String operationUuid;
    private final String sessionUuid;
    private final String statusDesc;
    private final Long originalRecoveryActivityId;

    public CommonRecoveryFailedEvent(String sessionUuid, String operationUuid, String reason, Long originalRecoveryActivityId) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.statusDesc = reason;
        this.originalRecoveryActivityId = originalRecoveryActivityId;
    }

    @Generated
    public String getOperationUuid() {
        return this.operationUuid;
    }

    @Generated
    public String getSessionUuid() {
        return this.sessionUuid;
    }

    @Generated
    public String getStatusDesc() {
        return this.statusDesc;
    }

    @Generated
    public Long getOriginalRecoveryActivityId() {
        return this.originalRecoveryActivityId;
    }
}
