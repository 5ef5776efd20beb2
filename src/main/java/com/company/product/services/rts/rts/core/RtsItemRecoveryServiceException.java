/*
 * Service exception for item recovery that may carry an agent failure REASON. Only the constructor
 * taking a message and a reason sets it; every other constructor leaves code null.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.core.service.GenericServiceException;

import lombok.Getter;
import lombok.ToString;

/**
 * Thrown by the item recovery (recovery session) services. A failure of the recovery agent may
 * carry its reason.
 */
@ToString
public class RtsItemRecoveryServiceException extends GenericServiceException {

    /**
     * Why the recovery agent failed, when it did.
     */
    @Getter
    private AgentServiceConstants.REASON code = null;

    public RtsItemRecoveryServiceException() {
        super();
    }

    public RtsItemRecoveryServiceException(String message) {
        super(message);
    }

    public RtsItemRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RtsItemRecoveryServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * The reason is stored as given, so a null reason here also leaves getCode() null.
     */
    public RtsItemRecoveryServiceException(String message, AgentServiceConstants.REASON reason) {
        super(message);
        this.code = reason;
    }
}
