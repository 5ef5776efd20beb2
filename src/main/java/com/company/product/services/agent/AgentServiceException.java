/*
 * Carries an AgentServiceConstants.REASON beside the usual message or cause. Constructors given no
 * reason store GENERIC, so getReason returns null only when null is passed to a two-argument
 * constructor.
 */
package com.company.product.services.agent;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of an agent on a recovery or source host, with the reason that explains it to the
 * user (GENERIC when none is known).
 */
public class AgentServiceException extends GenericServiceException {

    private final AgentServiceConstants.REASON reason;

    public AgentServiceException(AgentServiceConstants.REASON reason) {
        // The reason's constant name becomes the message, so a null reason throws
        // NullPointerException here.
        super(reason.name());
        this.reason = reason;
    }

    public AgentServiceException(String message) {
        super(message);
        this.reason = AgentServiceConstants.REASON.GENERIC;
    }

    public AgentServiceException(String message, AgentServiceConstants.REASON reason) {
        super(message);
        this.reason = reason;
    }

    public AgentServiceException(Throwable cause) {
        super(cause);
        this.reason = AgentServiceConstants.REASON.GENERIC;
    }

    public AgentServiceException(Throwable cause, AgentServiceConstants.REASON reason) {
        super(cause);
        this.reason = reason;
    }

    public AgentServiceConstants.REASON getReason() {
        return reason;
    }
}
