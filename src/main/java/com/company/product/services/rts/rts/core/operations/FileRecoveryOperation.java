/*
 * Runs a file recovery against an open agent session as a queued task and reports it through
 * events. run looks up the AgentSessionContext by session uuid, builds an ItemRecoveryOperation
 * whose id it returns, and queues doRecover. doRecover registers the operation on the agent
 * context, converts the requested paths with the virtual mount's resolver for the started event,
 * installs a stop callback, and calls FileRecoveryService.recover. It then force-closes the agent
 * session synchronously and emits a completion event. Inside the task, both the normal and the
 * failing paths try to close the session and report COMPLETED, STOPPED or FAILED.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.file.recovery.FileRecoveryService;
import com.company.product.services.rts.file.recovery.FileRecoveryServiceException;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.events.FileRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.FileRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Operation to perform single/multiple file recovery from  agent session
 *
 */

@Component
public class FileRecoveryOperation extends AbstractItemRecoveryOperation {

    /**
     * Performs the actual file recovery, and sends the stop signals used by the stop callback in
     * doRecover.
     */
    @Autowired
    private FileRecoveryService fileRecoveryService;

    /**
     * Closes the agent session after a recovery; each call in this class sets force and runs
     * synchronously.
     */
    @Autowired
    private AgentSessionCloseOperation agentSessionCloseOperation;

    /**
     * Returns the id of the new operation, not a recovery result; the outcome is reported later
     * through the completion event and the operation's status. Any failure while looking up the
     * context or queueing the task is wrapped in RtsItemRecoveryServiceException.
     */
    public String run(FileRecoveryRequest request) throws RtsItemRecoveryServiceException {
        try {
             // The context is read from the ephemeral store under the item recovery key and the
             // session uuid given by the caller.
             AgentSessionContext context = (AgentSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());

            // The operation carries an empty RecoveryRequest so that doRecover can later attach
            // its stop callback to it.
            final ItemRecoveryOperation operation = new ItemRecoveryOperation(false)
            .setRequest(new RecoveryRequest());

            taskExecutorService.queue(Lang.get("services.rts.recovery.task"), BasicAccountInfo.create(), ((genericTask) -> {
                try {
                    doRecover(context, request, operation);
                } catch (Throwable t) {
                    // Reached only for errors that escape doRecover, which catches everything from
                    // operation start onwards, so mainly errors from path conversion. The
                    // operation is marked failed, the session force-closed and a FAILED completion
                    // sent, with each step guarded so that one failing step does not skip the
                    // next.
                    alerter.error(t);
                    operation.setFailed();
                    try {
                        agentSessionCloseOperation.run(new CloseContextRequest()
                                .setExplicitContext(context)
                                .setAccountInfo(BasicAccountInfo.create())
                                .setForce(true)
                                .setAsync(false));
                    } catch (Throwable t1) {
                        alerter.error(t1);
                    }
                    try {
                        notifyOnCompletion(context.getVirtualMountSessionContext(), FlrConstants.OPERATION_STATUS.FAILED, operation.getId(), operation.getReason());
                    } catch (Throwable t1) {
                        alerter.error(t1);
                    }
                }
            }));

            // The id is fixed when the operation is built, so it can be returned here even though
            // the registration on the agent context happens inside the queued task.
            return operation.getId();
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }
    
    /**
     * Runs on the task thread, and its main try block never rethrows: a successful response maps
     * to COMPLETED or STOPPED, while a failed response or any Throwable maps to FAILED.
     */
    private void doRecover(AgentSessionContext agentContext, FileRecoveryRequest request, ItemRecoveryOperation operation) {
        
            // CIFS credentials held by the agent session replace any credential on the request;
            // without them the request's own credential is kept.
            if (agentContext.getCifsCredentials() != null) {
                request.setCredentialDto(agentContext.getCifsCredentials());
            }

            // Registered before the started event, so the operation sits in the agent context's
            // map for the whole recovery.
            agentContext.getOperations().put(operation.getId(), operation);

            FilesystemObjectNameResolver resolver = agentContext.getVirtualMountSessionContext().getResolver();

            // The converted paths are used only for the started event; recover still receives the
            // request with its original paths.
            List<String> convertedPaths = new ArrayList<>(request.getPaths().size());
            for (String path : request.getPaths()) {
                convertedPaths.add(RtsUtils.convertPath(path, resolver, true));
            }
            notifyOnStart(operation.getId(), request, agentContext, convertedPaths);
            RecoveryResponse response = null;
            try {
                // The stop callback is set on the operation's RecoveryRequest, and it signals the
                // agent only while the agent context reports a recovery in progress.
                operation.setStarted();
                RecoveryRequest recoveryRequest = (RecoveryRequest) operation.getRequest();
                recoveryRequest.setStopCallback(() -> {
                    if(agentContext.isRecoveryInProgress()) {
                        try {
                            // With a username on the agent credential, the stop goes straight to
                            // the agent. Otherwise it goes via the VM agent, unless the mount is
                            // on the proxy transporter, in which case no signal is sent. A stop
                            // failure is reported and otherwise ignored.
                            if (agentContext.getCredential().getUsername() != null) {
                                fileRecoveryService.sendStopSignal(agentContext);
                            } else if (!agentContext.isMountToProxyTransporter()) {
                                fileRecoveryService.sendStopSignalViaVmAgent(agentContext);
                            }
                        } catch (FileRecoveryServiceException e) {
                            alerter.error(e);
                        }
                    }

                });
                // If recover throws, response stays null and the catch below uses the operation's
                // own reason.
                response = fileRecoveryService.recover(agentContext, request);

                alerter.l7info("services.rts.response", response);

                // The session is closed before the outcome is evaluated, and a close failure is
                // only reported, so it cannot turn a finished recovery into a failed one.
                CloseContextRequest closeRequest = new CloseContextRequest()
                        .setExplicitContext(agentContext)
                        .setAccountInfo(BasicAccountInfo.create())
                        .setForce(true)
                        .setAsync(false);

                try {
                    agentSessionCloseOperation.run(closeRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }

                // Read after recover returns: a non-failed response whose request was stopped is
                // reported as STOPPED rather than COMPLETED.
                boolean wasStopped = operation.getRequest().isStop();

                // A failed response copies its reason onto the operation before the FAILED event,
                // so the event and the operation carry the same text.
                if (response.isFailed()) {
                    operation.setFailed().setReason(response.getReason());
                    notifyOnCompletion(agentContext.getVirtualMountSessionContext(), FlrConstants.OPERATION_STATUS.FAILED, operation.getId(), operation.getReason());
                } else {
                    operation.setSucceeded();
                    notifyOnCompletion(agentContext.getVirtualMountSessionContext(), wasStopped ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.COMPLETED, operation.getId(), operation.getReason());
                }

            } catch(Throwable t) {
                // This is the same forced synchronous close as on the success path, so the session
                // is released whatever went wrong.
                CloseContextRequest closeRequest = new CloseContextRequest()
                        .setExplicitContext(agentContext)
                        .setAccountInfo(BasicAccountInfo.create())
                        .setForce(true)
                        .setAsync(false);

                try {
                    agentSessionCloseOperation.run(closeRequest);
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
                operation.setFailed();
                // The reason comes from the response when one was returned, as when the error
                // struck after recover, and otherwise from the operation.
                notifyOnCompletion(agentContext.getVirtualMountSessionContext(), FlrConstants.OPERATION_STATUS.FAILED, operation.getId(), response == null ? operation.getReason(): response.getReason());
            }
    }

    /**
     * Builds the started event from the virtual mount session, the agent session and the request;
     * the proxy transporter vid is set only when a proxy host is known. Any failure, including the
     * backup object lookup, is only reported, so a missing event never stops the recovery.
     */
    private void notifyOnStart(String operationUuid, FileRecoveryRequest request,
                               AgentSessionContext agentContext, List<String> convertedPaths) {
        try {
            VirtualMountSessionContext context = agentContext.getVirtualMountSessionContext();

            BackupObject bo = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(context.getTargetType(), context.getTargetId()));

            alerter.eventInfo(EventConstants.SOURCE.RTS, new FileRecoveryStartedEvent(agentContext.getUuid(), context.getUuid(), operationUuid,
                    new SessionRequestDto()
                            .setHvType(context.getHvType())
                            .setTargetType(context.getTargetType())
                            .setTargetId(context.getTargetId())
                            .setSavePointId(context.getSpId())
                            .setOlrSupport(false)
                            .setAppScan(false),
                    new AgentSessionRequestDto().setCredentialDto(agentContext.getCredential())
                            .setVid(agentContext.getVid())
                            .setTransporterVid(agentContext.getTransporterVid())
                            .setProxyTransporterVid(agentContext.getProxyTransporterHost() != null ? InventoryTypeService.toVid(agentContext.getProxyTransporterHost()) : null)
                            .setMountToProxyTransporter(agentContext.isMountToProxyTransporter())
                            .setIpAddress(agentContext.getIpAddress())
                            .setPort(agentContext.getPort()),
                    new FileRecoveryRequestDto().setRecoveryType(DtoHelperService.convertTo(FileRecoveryRequestDto.RECOVERY_TYPE.class, request.getRecoveryType()))
                            .setPaths(convertedPaths)
                            .setPathObjects(request.getPathObjects())
                            .setLocation(DtoHelperService.convertTo(FileRecoveryRequestDto.LOCATION.class, request.getLocation()))
                            .setOverwriteBehaviour(DtoHelperService.convertTo(FileRecoveryRequestDto.OVERWRITE_BEHAVIOUR.class, request.getOverwriteBehaviour()))
                            .setCredentialDto(request.getCredentialDto())
                            .setPath(request.getPath()),
                    bo.getName()
                    ));
        } catch (Throwable t) {

            alerter.error(t);
        }
    }

    /**
     * Emits the completion event naming the backup object of the mounted target, with ERROR
     * severity for FAILED and INFO for any other status; errors here are only reported.
     */
    private void notifyOnCompletion(VirtualMountSessionContext virtualMountSessionContext,
                                    FlrConstants.OPERATION_STATUS operationStatus,
                                    String operationUuid, String reason) {
        try {
            BackupObject bo = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(virtualMountSessionContext.getTargetType(), virtualMountSessionContext.getTargetId()));
            alerter.event(
                    operationStatus == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                    EventConstants.SOURCE.RTS,
                    new FileRecoveryCompleteEvent(
                            operationUuid, operationStatus, reason,
                            bo.getName()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
