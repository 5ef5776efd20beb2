/*
 * Pairs the inherited session request with a NasRecoveryRequest for a file share recovery. Unlike
 * the agent-based recovery types, it holds no agent session request.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * A recovery of file share items. Kept as JSON in the recovery activity.
 */
public class NasRecoveryDto extends RecoveryDto {

    private NasRecoveryRequest nasRecoveryRequest;

    /**
     * Overridden so that a setter chain may start with the session.
     */
    @Override
    public NasRecoveryDto setSessionRequest(SessionRequestDto sessionRequest) {
        // The return type is narrowed so that setSessionRequest(s).setNasRecoveryRequest(r)
        // chains.
        super.setSessionRequest(sessionRequest);
        return this;
    }

    public NasRecoveryRequest getNasRecoveryRequest() {
        return nasRecoveryRequest;
    }

    public NasRecoveryDto setNasRecoveryRequest(NasRecoveryRequest nasRecoveryRequest) {
        this.nasRecoveryRequest = nasRecoveryRequest;
        return this;
    }

    @Override
    public String toString() {
        // Two lines, session then request; an unset field prints as null.
        return "NasRecoveryDto{" +
                "\nsessionRequest=" + getSessionRequest() +
                ",\n nasRecoveryRequest=" + nasRecoveryRequest +
                '}';
    }
}
