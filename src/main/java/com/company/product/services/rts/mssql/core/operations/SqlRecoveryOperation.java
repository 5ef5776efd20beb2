/*
 * Runs Microsoft SQL Server recoveries in the background for an agent session kept in ephemeral
 * storage. run looks the session up, creates an ItemRecoveryOperation and queues doRecover,
 * returning the operation id at once; doRecover registers the operation in the session, emits the
 * start event, calls SqlRecoveryService.recover, records the outcome, force-closes the agent
 * session and emits the completion event. Event publishing and session closing log their own
 * failures, so neither can stop the steps that follow them.
 */
package com.company.product.services.rts.mssql.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.mssql.core.SqlRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.events.SqlRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.SqlRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AgentSessionOpenOperation;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Microsoft SQL Server recovery from an agent session, run in the background.
 */
@Component
public class SqlRecoveryOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private SqlRecoveryService sqlRecoveryService;

    @Autowired
    private AgentSessionCloseOperation agentSessionCloseOperation;

    /**
     * Queues the recovery for the agent session stored under the request's session uuid and
     * returns the operation id without waiting for it.
     */
    public String run(SqlRecoveryRequest request) throws RtsItemRecoveryServiceException {
        try {
            // The session must have been stored under ITEM_RECOVERY_SERVICE with the request's
            // session uuid; a missing entry is reported as a recovery exception before anything is
            // queued.
            AgentSessionContext context = (AgentSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
            if (context == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", request.getSessionUuid()));
            }
            // The operation gets an empty RecoveryRequest of its own; doRecover later reads that
            // request's stop flag, so a stop has to be set on this object, not on the SQL request.
            final ItemRecoveryOperation operation = new ItemRecoveryOperation(false).setRequest(new RecoveryRequest());
            // The task runs as a basic account; anything it throws is only logged, since the
            // caller already has the id and is not waiting for the result.
            taskExecutorService.queue(Lang.get("services.rts.recovery.task"), BasicAccountInfo.create(), genericTask -> {
                try {
                    doRecover(context, request, operation);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
            return operation.getId();
        } catch (RtsItemRecoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Registers the operation, reports the start, recovers, closes the agent session (forced) and
     * reports how the recovery ended.
     */
    private void doRecover(AgentSessionContext agentContext, SqlRecoveryRequest request, ItemRecoveryOperation operation) {
        // the session's share credentials replace the request's only when present
        if (agentContext.getCifsCredentials() != null) {
            request.setCredentialDto(agentContext.getCifsCredentials());
        }
        // The operation is put under its id in the session before the start event goes out, so it
        // is present there for the whole run.
        agentContext.getOperations().put(operation.getId(), operation);
        notifyOnStart(operation.getId(), request, agentContext);
        RecoveryResponse response = null;
        try {
            // recover never throws; it reports failure in the response, and the start event has
            // already been sent by this point.
            operation.setStarted();
            response = sqlRecoveryService.recover(agentContext, request);
            alerter.l7info("services.rts.response", response);
            // The stop flag is read only after recover returns, so a stop set at any point during
            // the run counts.
            boolean stopped = operation.getRequest().isStop();
            if (response.isFailed()) {
                operation.setFailed().setReason(response.getReason());
            } else {
                operation.setSucceeded();
            }
            // The session is closed before the completion event, and on both paths, so it is
            // released whatever the outcome.
            closeSession(agentContext);
            // Status precedence is failed, then stopped, then completed: a failed response with
            // the stop flag set still ends FAILED, while a successful one ends STOPPED.
            notifyOnCompletion(agentContext.getVirtualMountSessionContext(), response.isFailed() ? FlrConstants.OPERATION_STATUS.FAILED
                    : stopped ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.COMPLETED,
                    operation.getId(), operation.getReason());
        } catch (Throwable t) {
            alerter.error(t);
            // Since recover does not throw, this catches failures of the later steps; the reason
            // is the throwable's description only if no response was obtained, and otherwise the
            // response's reason.
            operation.setFailed().setReason(response == null ? Utils.getDescription(t) : response.getReason());
            closeSession(agentContext);
            notifyOnCompletion(agentContext.getVirtualMountSessionContext(), FlrConstants.OPERATION_STATUS.FAILED, operation.getId(), operation.getReason());
        }
    }

    /**
     * Forced close of the agent session; a failure is only logged, so the completion event is
     * still sent.
     */
    private void closeSession(AgentSessionContext agentContext) {
        try {
            agentSessionCloseOperation.run(AgentSessionOpenOperation.createCloseRequest(agentContext, true));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Any failure while building or emitting the start event, such as in resolving the backup
     * object or converting the paths, is logged and swallowed, so the recovery goes on.
     */
    private void notifyOnStart(String operationUuid, SqlRecoveryRequest request, AgentSessionContext agentContext) {
        try {
            VirtualMountSessionContext context = agentContext.getVirtualMountSessionContext();
            // The backup object is found by the vid built from the mount session's target type and
            // id; its name goes into the event text.
            BackupObject bo = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(context.getTargetType(), context.getTargetId()));
            FilesystemObjectNameResolver resolver = context.getResolver();
            // Paths are converted through the session's resolver before they are recorded in the
            // event.
            List<String> convertedPaths = new ArrayList<>(request.getPaths().size());
            for (String path : request.getPaths()) {
                convertedPaths.add(RtsUtils.convertPath(path, resolver, true));
            }
            // The session part is fixed to the MS SQL app type with OlrSupport and AppScan off;
            // the recovery part copies the request, with enums converted by DtoHelperService and
            // the location mapped by toLocation.
            alerter.eventInfo(EventConstants.SOURCE.RTS, new SqlRecoveryStartedEvent(agentContext.getUuid(), context.getUuid(), operationUuid,
                    new SessionRequestDto()
                            .setHvType(context.getHvType())
                            .setTargetType(context.getTargetType())
                            .setTargetId(context.getTargetId())
                            .setSavePointId(context.getSpId())
                            .setOlrSupport(false)
                            .setAppScan(false)
                            .setAppType(FlrConstants.APP_TYPE.MS_SQL),
                    new AgentSessionRequestDto().setCredentialDto(agentContext.getCredential())
                            .setVid(agentContext.getVid())
                            .setInstance(agentContext.getInstance())
                            .setTransporterVid(agentContext.getTransporterVid())
                            .setIpAddress(agentContext.getIpAddress())
                            .setPort(agentContext.getPort()),
                    new SqlRecoveryRequestDto()
                            .setScope(DtoHelperService.convertTo(SqlRecoveryRequestDto.SCOPE.class, request.getScope()))
                            .setPaths(convertedPaths)
                            .setLocation(toLocation(request.getLocation()))
                            .setOverwriteBehaviour(DtoHelperService.convertTo(SqlRecoveryRequestDto.OVERWRITE_BEHAVIOUR.class, request.getOverwriteBehaviour()))
                            .setExportType(DtoHelperService.convertTo(SqlRecoveryRequestDto.EXPORT_TYPE.class, request.getExportType()))
                            .setExportPath(request.getExportPath())
                            .setCredentialDto(request.getCredentialDto())
                            .setTargetDatabase(request.getTargetDatabase())
                            .setRecoveryLevel(DtoHelperService.convertTo(SqlRecoveryRequestDto.RECOVERY_LEVEL.class, request.getRecoveryLevel()))
                            .setCustomInstance(request.getCustomInstance()),
                    bo.getName()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * A recovery to a folder or share of the agent's machine is an export.
     */
    private static SqlRecoveryRequestDto.LOCATION toLocation(SqlRecoveryRequest.LOCATION location) {
        if (location == null) {
            return null;
        }
        switch (location) {
            case LOCAL:
            case CIFS:
                return SqlRecoveryRequestDto.LOCATION.EXPORT;
            // Values other than LOCAL and CIFS map to the DTO constant of the same name; valueOf
            // throws IllegalArgumentException if there is none, which notifyOnStart then catches
            // and logs.
            default:
                return SqlRecoveryRequestDto.LOCATION.valueOf(location.name());
        }
    }

    /**
     * Emits the completion event with ERROR severity for FAILED and INFO for STOPPED or COMPLETED;
     * as with the start event, failures are only logged.
     */
    private void notifyOnCompletion(VirtualMountSessionContext context, FlrConstants.OPERATION_STATUS status, String operationUuid, String reason) {
        try {
            BackupObject bo = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(context.getTargetType(), context.getTargetId()));
            alerter.event(status == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                    EventConstants.SOURCE.RTS, new SqlRecoveryCompleteEvent(operationUuid, status, reason, bo.getName()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
