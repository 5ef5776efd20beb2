/*
 * Opens a virtual mount session for an item recovery and registers it for later lookup. It builds
 * a VirtualMountSessionContext under a fresh random uuid and links it both ways with an agent
 * session context, creating one when none is passed. It then copies savepoint and encryption info
 * and registers an initial ItemRecoveryOperation. The context goes into the ephemeral store with a
 * callback that keeps it alive while an open or a recovery is running and closes the mount when it
 * is removed. The mount is opened either as a queued task or inline, and the session and operation
 * ids are returned.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.events.VirtualMountSessionClosedEvent;
import com.company.product.services.rts.rts.core.events.VirtualMountSessionOpenedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.session.VirtualMountSessionService;
import com.company.product.services.util.ephemeral.EphemeralCallback;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Operation to open virtual mount session
 */

@Component
public class VirtualMountSessionOpenOperation extends AbstractItemRecoveryOperation {

    /**
     * Performs the actual mount opening and reports progress through the listener it is given.
     */
    @Autowired
    private VirtualMountSessionService virtualMountSessionService;

    public OpenResponse createVirtualMountSession(AgentSessionContext agentContext, VirtualMountRequest request) throws RtsItemRecoveryServiceException {
        final String sessionUuid = UUID.randomUUID().toString();
        // The later setTargetType call overrides the converted request type, so the context always
        // ends with BACKUP_OBJECT as its target type.
        final VirtualMountSessionContext context = new VirtualMountSessionContext(sessionUuid)
                .setUserSessionId(request.getUserSessionId())
                .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL)
                .setTargetType(DtoHelperService.convertTo(ResourceConstants.TYPE.class, request.getType()))
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
                .setTargetId(request.getId())
                .setAgentSessionContext(agentContext)
                .setAppScan(request.getAppScan())
                .setTargetType(ResourceConstants.TYPE.BACKUP_OBJECT)
                .setOriginalDriveUuids(request.getOriginalDriveUuids());

        // Without an agent context, a new one is created and linked to this session, so the code
        // below can always reach it through context.getAgentSessionContext().
        if(agentContext == null) {
            agentContext = new AgentSessionContext("uuid1").setVirtualMountSessionContext(context);
            context.setAgentSessionContext(agentContext);
        }

        agentContext.setVirtualMountSessionContext(context);

        FlrConstants.APP_TYPE appType = DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, request.getAppType());
        agentContext.setApplicationType(appType);
        // The same value is logged and given to the ephemeral store as the entry's timeout.
        int timeout = 10;
        alerter.l7info("services.rts.creating.session", sessionUuid, timeout, request.toString());

        setupSavepointInfo(request.getSpId(), request.getSpEncryptionPasswordId(), context);
        // Must follow setupSavepointInfo, whose encryption info on the session context is copied
        // to the agent context here.
        context.getAgentSessionContext().setBackupEncryptionInfo(context.getBackupEncryptionInfo());

        // This operation tracks the open itself, and its id is returned to the caller alongside
        // the session uuid.
        final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        context.getOperations().put(operation.getId(), operation);

        final BasicAccountInfo accountInfo = BasicAccountInfo.create();

        // Stored before opening, so the session can be looked up while the mount is in progress.
        ephemeralDataService.store("ITEM_RECOVERY_SERVICE", sessionUuid, context, timeout, new EphemeralCallback() {
            @Override
            public boolean shouldProlong(Object object) {
                // Both flags are read under the context lock, and while either is true the entry
                // is prolonged instead of expiring.
                synchronized (context.getLOCK()) {
                    return context.getAgentSessionContext().isRecoveryInProgress() || context.isOpeningInProgress();
                }
            }

            @Override
            public void onAfterRemove(Object object) {
                // Removal from the store closes the mount, so an expired or removed entry releases
                // its session.
                closeSession((VirtualMountSessionContext) object);
            }
        });

        // In async mode, errors are only reported, and the opened event and ids are still
        // returned; openingInProgress is not set on this path.
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.rts.virtualmount.open.task"), accountInfo, ((genericTask) -> {
                try {
                    ItemProgressListener progressListener = (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound);
                    virtualMountSessionService.openVirtualMountSession(context.getAgentSessionContext(), operation, progressListener);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }));
        } else {
            try {

                ItemProgressListener progressListener = (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound);
                // Set for the inline open so that shouldProlong keeps the entry alive during it;
                // the finally block clears it even when opening throws.
                context.setOpeningInProgress(true);
                virtualMountSessionService.openVirtualMountSession(context.getAgentSessionContext(), operation, progressListener);
            } catch (Throwable t) {
                throw new RtsItemRecoveryServiceException(t);
            } finally {
                context.setOpeningInProgress(false);
            }
        }

        alerter.eventInfo(EventConstants.SOURCE.RTS, new VirtualMountSessionOpenedEvent(request.getUserSessionId(), sessionUuid));

        return new OpenResponse(sessionUuid, operation.getId());
    }

    /**
     * Does nothing when no mount session was ever attached, so no closed event is sent for a
     * session that never opened.
     */
    private void closeSession(VirtualMountSessionContext context) {
        if (context.getVirtualMountSession() != null) {
            context.getVirtualMountSession().close();
            alerter.eventInfo(EventConstants.SOURCE.RTS, new VirtualMountSessionClosedEvent(context.getUserSessionId(), context.getUuid()));
        }
    }
}
