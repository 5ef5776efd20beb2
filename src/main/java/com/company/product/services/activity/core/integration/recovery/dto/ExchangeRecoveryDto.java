/*
 * Groups what an Exchange item recovery carries: the session request from RecoveryDto, an agent
 * session request and the Exchange recovery request. Each has a setter that returns this, so the
 * object can be built in one chain.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;

/**
 * A recovery of Exchange mailbox items through an agent session. Kept as JSON in the recovery activity.
 */
public class ExchangeRecoveryDto extends RecoveryDto {

    private AgentSessionRequestDto agentSessionRequestDto;
    private ExchangeRecoveryRequestDto exchangeRecoveryRequestDto;

    /**
     * Overridden so that a setter chain may start with the session.
     */
    @Override
    public ExchangeRecoveryDto setSessionRequest(SessionRequestDto sessionRequest) {
        // With the return type narrowed to ExchangeRecoveryDto, a chain like
        // setSessionRequest(s).setExchangeRecoveryRequestDto(r) still compiles.
        super.setSessionRequest(sessionRequest);
        return this;
    }

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public ExchangeRecoveryDto setAgentSessionRequestDto(AgentSessionRequestDto agentSessionRequestDto) {
        this.agentSessionRequestDto = agentSessionRequestDto;
        return this;
    }

    public ExchangeRecoveryRequestDto getExchangeRecoveryRequestDto() {
        return exchangeRecoveryRequestDto;
    }

    public ExchangeRecoveryDto setExchangeRecoveryRequestDto(ExchangeRecoveryRequestDto exchangeRecoveryRequestDto) {
        this.exchangeRecoveryRequestDto = exchangeRecoveryRequestDto;
        return this;
    }

    @Override
    public String toString() {
        // Puts the session, agent session and Exchange request on separate lines. The session is
        // read through the inherited getter, and any part left unset prints as null.
        return "ExchangeRecoveryDto{" +
                "\nsessionRequest=" + getSessionRequest() +
                ",\n agentSessionRequestDto=" + agentSessionRequestDto +
                ",\n exchangeRecoveryRequestDto=" + exchangeRecoveryRequestDto +
                '}';
    }
}
