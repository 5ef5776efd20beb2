/*
 * Holds a SQL Server database recovery: the session request inherited from RecoveryDto, an agent
 * session request and the SQL recovery request. Each is set by a setter that returns this, so one
 * chain fills it.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;

/**
 * A recovery of SQL Server databases through an agent session. Kept as JSON in the recovery activity.
 */
public class SqlRecoveryDto extends RecoveryDto {

    private AgentSessionRequestDto agentSessionRequestDto;
    private SqlRecoveryRequestDto sqlRecoveryRequestDto;

    /**
     * Overridden so that a setter chain may start with the session.
     */
    @Override
    public SqlRecoveryDto setSessionRequest(SessionRequestDto sessionRequest) {
        // The override narrows the return to SqlRecoveryDto, which is what lets
        // setSessionRequest(s).setSqlRecoveryRequestDto(q) compile.
        super.setSessionRequest(sessionRequest);
        return this;
    }

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public SqlRecoveryDto setAgentSessionRequestDto(AgentSessionRequestDto agentSessionRequestDto) {
        this.agentSessionRequestDto = agentSessionRequestDto;
        return this;
    }

    public SqlRecoveryRequestDto getSqlRecoveryRequestDto() {
        return sqlRecoveryRequestDto;
    }

    public SqlRecoveryDto setSqlRecoveryRequestDto(SqlRecoveryRequestDto sqlRecoveryRequestDto) {
        this.sqlRecoveryRequestDto = sqlRecoveryRequestDto;
        return this;
    }

    @Override
    public String toString() {
        // Lays out the three requests one per line, reading the session through the inherited
        // getter; a request never set appears as null.
        return "SqlRecoveryDto{" +
                "\nsessionRequest=" + getSessionRequest() +
                ",\n agentSessionRequestDto=" + agentSessionRequestDto +
                ",\n sqlRecoveryRequestDto=" + sqlRecoveryRequestDto +
                '}';
    }
}
