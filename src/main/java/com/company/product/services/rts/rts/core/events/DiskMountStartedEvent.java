/*
 * Non-transient event raised when a disk mount starts. It keeps the agent session, session and
 * operation ids together with the three request DTOs, so that later handlers can read the whole
 * request back through the getters. Its title key is fixed and its description is formatted with
 * the backup object name. Unlike the completion events it extends AbstractEvent directly, so no
 * status chooses its message keys.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.DiskMountRequestDto;

/**
 * A disk mount to an agent session started.
 */
@EventObject(
        uuid = "5EF50BC8A1EA93F0F18D3336A72D663A",
        id = "rts.disk.mount.started",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class DiskMountStartedEvent extends AbstractEvent {

    private final String agentSessionUuid;

    private final String sessionUuid;

    private final String operationUuid;

    private final SessionRequestDto sessionRequest;

    private final AgentSessionRequestDto agentSessionRequestDto;

    private final DiskMountRequestDto diskMountRequestDto;

    private final String backupObjectName;

    // All seven values are stored by reference with no null checks; only backupObjectName reaches
    // the message.
    public DiskMountStartedEvent(String agentSessionUuid, String sessionUuid, String operationUuid, SessionRequestDto sessionRequest,
            AgentSessionRequestDto agentSessionRequestDto, DiskMountRequestDto diskMountRequestDto, final String backupObjectName) {
        this.agentSessionUuid = agentSessionUuid;
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.agentSessionRequestDto = agentSessionRequestDto;
        this.diskMountRequestDto = diskMountRequestDto;
        this.backupObjectName = backupObjectName;
        setL7Title("activity.recovery.disk.mount.started.title");
        setL7Description("activity.recovery.disk.mount.started.text", backupObjectName);
    }

    public String getAgentSessionUuid() {
        return agentSessionUuid;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public SessionRequestDto getSessionRequest() {
        return sessionRequest;
    }

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public DiskMountRequestDto getDiskMountRequestDto() {
        return diskMountRequestDto;
    }

    public String getBackupObjectName() {
        return backupObjectName;
    }
}
