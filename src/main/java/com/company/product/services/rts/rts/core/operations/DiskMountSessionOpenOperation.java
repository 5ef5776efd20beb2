/*
 * Opens a disk mount session and returns its UUID together with the id of the operation that
 * tracks disk preparation. The session context is stored in ephemeral data with a timeout of 10.
 * It is kept alive while recovery is in progress and closed through the close operation once
 * removed. Disk preparation runs either queued on the task executor or inline. Only the inline
 * path propagates failures. The opened event is sent in both cases before returning.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.events.DiskMountSessionOpenedEvent;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.session.DiskMountSessionService;
import com.company.product.services.util.ephemeral.EphemeralCallback;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiskMountSessionOpenOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private DiskMountSessionService diskMountSessionService;
    @Autowired
    private DiskMountSessionCloseOperation diskMountSessionCloseOperation;

    public OpenResponse run(final VirtualMountRequest request) throws RtsItemRecoveryException {
        final String sessionUuid = UUID.randomUUID().toString();

        //create sessions context
        final DiskMountSessionContext context = new DiskMountSessionContext(sessionUuid)
                .setTargetType(DtoHelperService.convertTo(ResourceConstants.TYPE.class, request.getType()))
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
                .setTargetId(request.getId());

        // Timeout passed to the ephemeral store and to the creation log message; its unit is
        // whatever the ephemeral data service uses.
        final int backupSessionTimeout = 10;

        alerter.l7info(
                "services.rts.creating.session",
                sessionUuid, backupSessionTimeout, request.toString());

        // setups savepoint from the request
        setupSavepointInfo(request.getSpId(), request.getSpEncryptionPasswordId(), context);

        // The operation is registered in the context under its own id, which is returned in the
        // response so progress and found counts written by the listener can be looked up later.
        final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        context.getOperations().put(operation.getId(), operation);
        // Account info is captured here on the calling thread and handed to the queued task.
        final BasicAccountInfo accountInfo = BasicAccountInfo.create();

        // Stored before disks are prepared, so the session exists while asynchronous preparation
        // runs; shouldProlong reads the in-progress flag under the context lock, and onAfterRemove
        // closes the removed context.
        ephemeralDataService.store("ITEM_RECOVERY_SERVICE", sessionUuid, context, backupSessionTimeout, new EphemeralCallback() {
            @Override
            public boolean shouldProlong(Object object) {
                synchronized (context.getLOCK()) {
                    return context.isRecoveryInProgress();
                }
            }

            @Override
            public void onAfterRemove(Object object) {
                closeSession((DiskMountSessionContext) object);
            }
        });

        // In async mode the response is returned right away and a failure in prepareDisks is only
        // logged; in sync mode it is logged and rethrown as RtsItemRecoveryException, so no opened
        // event is sent.
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.rts.disk.mount.creating.session"), accountInfo, factory -> {
                try {
                    ItemProgressListener progressListener = (totalFound, progress) -> operation
                            .setProgress(progress)
                            .setFound(totalFound);

                    diskMountSessionService.prepareDisks(context, operation, progressListener);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } else {
            try {
                ItemProgressListener progressListener = (totalFound, progress) -> operation
                        .setProgress(progress)
                        .setFound(totalFound);

                diskMountSessionService.prepareDisks(context, operation, progressListener);
            } catch (Throwable t) {
                alerter.error(t);
                throw new RtsItemRecoveryException(t);
            }
        }

        // event hub
        alerter.eventInfo(EventConstants.SOURCE.RTS, new DiskMountSessionOpenedEvent(request.getUserSessionId(), sessionUuid));
        return new OpenResponse(sessionUuid, operation.getId());
    }

    /**
     * Requests a non-forced, synchronous close of the given context; errors are logged and not
     * rethrown because this runs from the ephemeral removal callback.
     */
    private void closeSession(DiskMountSessionContext context) {
        CloseContextRequest closeRequest = (CloseContextRequest) new CloseContextRequest<>()
                .setExplicitContext(context)
                .setAccountInfo(BasicAccountInfo.create())
                .setForce(false)
                .setAsync(false);
        try {
            diskMountSessionCloseOperation.run(closeRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
