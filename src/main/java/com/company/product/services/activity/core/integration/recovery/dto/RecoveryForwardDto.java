/*
 * Pairs the inherited session request with a ForwardRequestDto. Both are set by setters that
 * return this, so construction can be one chained call.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * A forward by mail of recovered items, with the session it came from. Kept as JSON in the recovery activity.
 */
public class RecoveryForwardDto extends RecoveryDto {

    private ForwardRequestDto forwardRequest;

    /**
     * Overridden so that a setter chain may start with the session.
     */
    @Override
    public RecoveryForwardDto setSessionRequest(SessionRequestDto sessionRequest) {
        // The narrowed return keeps setSessionRequest(s).setForwardRequest(f) typed as
        // RecoveryForwardDto.
        super.setSessionRequest(sessionRequest);
        return this;
    }

    public ForwardRequestDto getForwardRequest() {
        return forwardRequest;
    }

    public RecoveryForwardDto setForwardRequest(ForwardRequestDto forwardRequest) {
        this.forwardRequest = forwardRequest;
        return this;
    }

    @Override
    public String toString() {
        // Writes the session and the forward request on separate lines; either prints as null when
        // unset.
        return "RecoveryForwardDto{" +
                "\nsessionRequest=" + getSessionRequest() +
                ",\n forwardRequest=" + forwardRequest +
                '}';
    }
}
