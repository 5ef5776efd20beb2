/*
 * Records, as an event, that an SQL recovery through an agent session has started. The constructor
 * stores the agent session and recovery session uuids, the operation uuid, both session requests,
 * the SQL recovery request and the backup object name. It then sets a fixed title key and a text
 * key whose argument is that name. Nothing changes after construction, and the getters return the
 * stored references.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;

/**
 * A Microsoft SQL recovery through an agent session started.
 */
@EventObject(
        uuid = "85C3D57745B790BB87103E7FD933D703",
        id = "rts.sql.recovery.started",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class SqlRecoveryStartedEvent extends AbstractEvent {

    // Uuid of the agent session the recovery goes through, separate from sessionUuid, the recovery
    // session.
    private final String agentSessionUuid;

    private final String sessionUuid;

    private final String operationUuid;

    private final SessionRequestDto sessionRequest;

    private final AgentSessionRequestDto agentSessionRequestDto;

    // The SQL recovery request with its scope, target and export settings; getSqlRecovery returns
    // this same object.
    private final SqlRecoveryRequestDto sqlRecovery;

    private final String backupObjectName;

    public SqlRecoveryStartedEvent(String agentSessionUuid, String sessionUuid, String operationUuid, SessionRequestDto sessionRequest,
            AgentSessionRequestDto agentSessionRequestDto, SqlRecoveryRequestDto sqlRecovery, final String backupObjectName) {
        this.agentSessionUuid = agentSessionUuid;
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.agentSessionRequestDto = agentSessionRequestDto;
        this.sqlRecovery = sqlRecovery;
        this.backupObjectName = backupObjectName;
        // Title and text are set after all fields. The text gets backupObjectName exactly as
        // passed, null included.
        setL7Title("activity.recovery.sql.started.title");
        setL7Description("activity.recovery.sql.started.text", backupObjectName);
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

    public SqlRecoveryRequestDto getSqlRecovery() {
        return sqlRecovery;
    }

    public String getBackupObjectName() {
        return backupObjectName;
    }
}
