/*
 * Carries a file recovery: the session request inherited from RecoveryDto, the agent session
 * request and the file recovery request. All are filled through setters that return this, so
 * creation fits in one chained expression.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;

/**
 * A recovery of files through an agent session. Kept as JSON in the recovery activity.
 */
public class FileRecoveryDto extends RecoveryDto {

    private AgentSessionRequestDto agentSessionRequestDto;
    private FileRecoveryRequestDto fileRecoveryRequestDto;

    /**
     * Overridden so that a setter chain may start with the session.
     */
    @Override
    public FileRecoveryDto setSessionRequest(SessionRequestDto sessionRequest) {
        // Returning FileRecoveryDto instead of the parent type keeps a chain going, e.g.
        // setSessionRequest(s).setFileRecoveryRequestDto(f).
        super.setSessionRequest(sessionRequest);
        return this;
    }

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public FileRecoveryDto setAgentSessionRequestDto(AgentSessionRequestDto agentSessionRequestDto) {
        this.agentSessionRequestDto = agentSessionRequestDto;
        return this;
    }

    public FileRecoveryRequestDto getFileRecoveryRequestDto() {
        return fileRecoveryRequestDto;
    }

    public FileRecoveryDto setFileRecoveryRequestDto(FileRecoveryRequestDto fileRecoveryRequestDto) {
        this.fileRecoveryRequestDto = fileRecoveryRequestDto;
        return this;
    }

    @Override
    public String toString() {
        // Lists the three requests line by line through their own toString. The session comes from
        // the inherited getter, and an unset request shows as null.
        return "FileRecoveryDto{" +
                "\nsessionRequest=" + getSessionRequest() +
                ",\n agentSessionRequestDto=" + agentSessionRequestDto +
                ",\n fileRecoveryRequestDto=" + fileRecoveryRequestDto +
                '}';
    }
}
