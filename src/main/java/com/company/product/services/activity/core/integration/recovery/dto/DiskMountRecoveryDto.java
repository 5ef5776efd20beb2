/*
 * Holds what a disk mount recovery carries: the session request inherited from RecoveryDto, an
 * agent session request and the mount request. Each is set through a setter that returns this, so
 * the whole object can be built in one chain.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.DiskMountRequestDto;

/**
 * A mount of backed-up disks on a host through an agent session. Kept as JSON in the recovery activity.
 */
public class DiskMountRecoveryDto extends RecoveryDto {

    private AgentSessionRequestDto agentSessionRequestDto;
    private DiskMountRequestDto diskMountRequestDto;

    /**
     * Overridden so that a setter chain may start with the session.
     */
    @Override
    public DiskMountRecoveryDto setSessionRequest(SessionRequestDto sessionRequest) {
        // Narrowing the return type keeps the chain on DiskMountRecoveryDto, so
        // setSessionRequest(s).setDiskMountRequestDto(m) compiles.
        super.setSessionRequest(sessionRequest);
        return this;
    }

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public DiskMountRecoveryDto setAgentSessionRequestDto(AgentSessionRequestDto agentSessionRequestDto) {
        this.agentSessionRequestDto = agentSessionRequestDto;
        return this;
    }

    public DiskMountRequestDto getDiskMountRequestDto() {
        return diskMountRequestDto;
    }

    public DiskMountRecoveryDto setDiskMountRequestDto(DiskMountRequestDto diskMountRequestDto) {
        this.diskMountRequestDto = diskMountRequestDto;
        return this;
    }

    @Override
    public String toString() {
        // Prints each part on its own line, using the inherited getter for the session; unset
        // parts appear as the text null.
        return "DiskMountRecoveryDto{" +
                "\nsessionRequest=" + getSessionRequest() +
                ",\n agentSessionRequestDto=" + agentSessionRequestDto +
                ",\n diskMountRequestDto=" + diskMountRequestDto +
                '}';
    }
}
