/*
 * Packs an Active Directory recovery into one object: the inherited session request, the agent
 * session request and the MsAd recovery request. Each is set by a setter that returns this for
 * chaining.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;

/**
 * A recovery of Active Directory objects through an agent session. Kept as JSON in the recovery activity.
 */
public class MsAdRecoveryDto extends RecoveryDto {

    private AgentSessionRequestDto agentSessionRequestDto;
    private MsAdRecoveryRequestDto msAdRecoveryRequestDto;

    /**
     * Overridden so that a setter chain may start with the session.
     */
    @Override
    public MsAdRecoveryDto setSessionRequest(SessionRequestDto sessionRequest) {
        // The covariant return keeps the chain typed as MsAdRecoveryDto, so
        // setSessionRequest(s).setMsAdRecoveryRequestDto(r) compiles.
        super.setSessionRequest(sessionRequest);
        return this;
    }

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public MsAdRecoveryDto setAgentSessionRequestDto(AgentSessionRequestDto agentSessionRequestDto) {
        this.agentSessionRequestDto = agentSessionRequestDto;
        return this;
    }

    public MsAdRecoveryRequestDto getMsAdRecoveryRequestDto() {
        return msAdRecoveryRequestDto;
    }

    public MsAdRecoveryDto setMsAdRecoveryRequestDto(MsAdRecoveryRequestDto msAdRecoveryRequestDto) {
        this.msAdRecoveryRequestDto = msAdRecoveryRequestDto;
        return this;
    }

    @Override
    public String toString() {
        // Builds a multi-line text of the three requests, reading the session through the
        // inherited getter; string concatenation writes null parts as null.
        return "MsAdRecoveryDto{" +
                "\nsessionRequest=" + getSessionRequest() +
                ",\n agentSessionRequestDto=" + agentSessionRequestDto +
                ",\n msAdRecoveryRequestDto=" + msAdRecoveryRequestDto +
                '}';
    }
}
