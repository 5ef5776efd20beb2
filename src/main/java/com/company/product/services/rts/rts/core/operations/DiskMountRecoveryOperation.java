/*
 * Mounts disks from a disk mount session onto an agent session's machine and tracks the work as an
 * ItemRecoveryOperation in the disk mount session's operation map. run first calls prepareData to
 * resolve both sessions from the store. It then flags the disk mount context as recovery in
 * progress while mounting, which makes a non-forced disk mount session close only mark the session
 * pending. Status and reason on the operation are written under the disk mount context's LOCK.
 * Start and completion events surround the work unless the request skips them, and their failures
 * never affect the mount.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.ExpandCloseContextRequest;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.AssignLettersRequest;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.call.ScanServerDiskMountResponse;
import com.company.product.services.rts.rts.core.events.DiskMountCompletedEvent;
import com.company.product.services.rts.rts.core.events.DiskMountStartedEvent;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.DiskMountRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.model.ScanServerSessionContext;
import com.company.product.services.rts.rts.core.session.DiskMountSessionService;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Mounts disks of a disk mount session to the machine of an agent session.
 */
@Component
public class DiskMountRecoveryOperation extends AbstractItemRecoveryOperation {

    /**
     * Does the mount itself and feeds the progress listener that run passes in.
     */
    @Autowired
    private DiskMountSessionService diskMountSessionService;

    /**
     * Assigns drive letters after a successful mount on a Windows agent.
     */
    @Autowired
    private AssignLettersOperation assignLettersOperation;

    /**
     * Mounts the disks chosen from a disk mount session to the machine of an agent session. On a
     * Windows machine the mounted volumes then get drive letters. Unless the request skips it, the
     * mount is reported as a recovery activity (started and completed events), and a failure is
     * thrown instead of only being returned.
     */
    public ScanServerDiskMountResponse run(MountDisksRequestDto request) throws RtsItemRecoveryServiceException {
        // The holder starts empty and is filled by prepareData, which throws before any event or
        // state change when either session is missing.
        ScanServerSessionContext sessionContext = new ScanServerSessionContext();
        // prepareData registers this operation in the disk mount session, so its id can be looked
        // up in the session's operation map while the mount runs.
        ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        prepareData(request, sessionContext, new ExpandCloseContextRequest(), operation);
        AgentSessionContext agentContext = sessionContext.getAgentSessionContext();
        DiskMountSessionContext context = sessionContext.getDiskMountSessionContext();

        // The start event goes out before the operation is marked started; notifyOnStart swallows
        // its failures.
        if (!request.isSkipNotify()) {
            notifyOnStart(request, agentContext, context, operation.getId());
        }
        ScanServerDiskMountResponse response = new ScanServerDiskMountResponse();
        try {
            // A non-forced close checks recoveryInProgress under this same lock, so a close
            // arriving during the mount is deferred instead of tearing the session down.
            synchronized (context.getLOCK()) {
                operation.setStarted();
                context.setRecoveryInProgress(true);
            }
            DiskMountResponse mountResponse;
            // A scan failure reason short-circuits to a failed response carrying that reason; the
            // completion event and the throw below still follow.
            if (request.getMalwareDetectionFailedReason() != null) {
                // the malware scan of the disks failed: they are not mounted
                mountResponse = new DiskMountResponse(true, request.getMalwareDetectionFailedReason());
            } else {
                // The mount calls this with (totalFound, progress) and both are copied onto the
                // operation; these writes do not take the LOCK.
                ItemProgressListener progressListener = (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound);
                mountResponse = diskMountSessionService.mountDisks(context, agentContext, progressListener, request);
            }
            response.setDiskMountResponse(mountResponse);
            // Letter assignment runs only after a successful mount to a Windows agent. Its result
            // is attached to the response but does not decide success.
            if (!mountResponse.isFailed() && agentContext.isWindows()) {
                // useTransporter is true when the agent session has no credential or its
                // credential has no username.
                boolean useTransporter = agentContext.getCredential() == null || agentContext.getCredential().getUsername() == null;
                response.setExecuteScriptResponse(assignLettersOperation.run(
                        new AssignLettersRequest(agentContext, mountResponse.getVolumes(), useTransporter)));
            }
            // Status follows only the mount response; an exception from letter assignment goes to
            // the catch below and fails the operation there.
            synchronized (context.getLOCK()) {
                if (mountResponse.isFailed()) {
                    operation.setFailed().setReason(mountResponse.getReason());
                } else {
                    operation.setSucceeded();
                }
            }
        } catch (Throwable t) {
            // Any throwable from the mount service or letter assignment is logged and becomes a
            // failed operation whose reason is the throwable's description.
            alerter.error(t);
            synchronized (context.getLOCK()) {
                operation.setFailed().setReason(Utils.getDescription(t));
            }
            // A throw before the mount response was set leaves none, so a failed one is built from
            // the reason and the check below never meets null. A throw after that keeps the mount
            // response as it was.
            if (response.getDiskMountResponse() == null) {
                response.setDiskMountResponse(new DiskMountResponse(true, operation.getReason()));
            }
        } finally {
            // Cleared on every path, so later non-forced closes of the session are no longer
            // deferred.
            synchronized (context.getLOCK()) {
                context.setRecoveryInProgress(false);
            }
        }
        // Failure is either a failed mount response or any reason on the operation. For example, a
        // successful mount whose letter assignment threw has a non-failed response but a reason,
        // and counts as failed.
        boolean failed = response.getDiskMountResponse().isFailed() || operation.getReason() != null;
        if (!request.isSkipNotify()) {
            notifyOnCompletion(context, operation.getId(), failed ? FlrConstants.OPERATION_STATUS.FAILED
                    : FlrConstants.OPERATION_STATUS.COMPLETED, operation.getReason());
        }
        // With skipHandleResponse set, a failure is returned in the response instead of thrown;
        // this flag is independent of skipNotify.
        if (failed && !request.isSkipHandleResponse()) {
            throw new RtsItemRecoveryServiceException(operation.getReason());
        }
        return response;
    }

    /**
     * Finds the agent and disk mount sessions of the request, registers the operation in the
     * disk mount session and prepares the requests that close both sessions when the work on the
     * disks is done.
     */
    public void prepareData(MountDisksRequestDto request, ScanServerSessionContext sessionContext,
            ExpandCloseContextRequest closeRequest, ItemRecoveryOperation operation) throws RtsItemRecoveryServiceException {
        // Both lookups need the stored object to have the right type; a missing uuid and an object
        // of another type give the same no-session error.
        Object agentContext = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getAgentSession());
        if (!(agentContext instanceof AgentSessionContext)) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", request.getAgentSession()));
        }
        Object diskMountContext = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getDiskMountSession());
        if (!(diskMountContext instanceof DiskMountSessionContext)) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", request.getDiskMountSession()));
        }
        DiskMountSessionContext context = (DiskMountSessionContext) diskMountContext;
        sessionContext.setAgentSessionContext((AgentSessionContext) agentContext)
                .setDiskMountSessionContext(context);
        closeRequest.setAgentCloseRequest(AgentSessionOpenOperation.createCloseRequest((AgentSessionContext) agentContext, true))
                .setDiskMountCloseRequest(AgentSessionOpenOperation.createCloseRequest(context, true));
        // The operation goes into the disk mount session's map under that context's LOCK; the
        // agent context's map is not touched.
        synchronized (context.getLOCK()) {
            context.getOperations().put(operation.getId(), operation);
        }
    }

    /**
     * Failures here are only logged, so the mount still runs.
     */
    private void notifyOnStart(MountDisksRequestDto request, AgentSessionContext agentContext, DiskMountSessionContext context,
            String operationUuid) {
        // The event carries the session's target and savepoint, the agent's connection details and
        // credential, and the selected disks with their malware detection settings.
        try {
            alerter.eventInfo(EventConstants.SOURCE.RTS, new DiskMountStartedEvent(agentContext.getUuid(), context.getUuid(), operationUuid,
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
                            .setIpAddress(agentContext.getIpAddress())
                            .setPort(agentContext.getPort()),
                    new DiskMountRequestDto().setSelectedDisks(request.getSelectedDisks())
                            .setMalwareDetectionDto(request.getMalwareDetectionDto()),
                    getBackupObjectName(context)));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * A FAILED status raises an ERROR-severity event and any other status an INFO one. Failures
     * here are only logged, so run's return or throw is unchanged.
     */
    private void notifyOnCompletion(DiskMountSessionContext context, String operationUuid, FlrConstants.OPERATION_STATUS status, String reason) {
        try {
            alerter.event(status == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                    EventConstants.SOURCE.RTS, new DiskMountCompletedEvent(operationUuid, status, reason, getBackupObjectName(context)));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Looks up the backup object by the vid built from the session's target type and id; when none
     * is found, the localized n/a text is used.
     */
    private String getBackupObjectName(DiskMountSessionContext context) {
        BackupObject bo = InventoryUtils.get(gr, InventoryTypeService.toVid(context.getTargetType(), context.getTargetId()));
        return bo == null ? Lang.get("common.na") : bo.getName();
    }
}
