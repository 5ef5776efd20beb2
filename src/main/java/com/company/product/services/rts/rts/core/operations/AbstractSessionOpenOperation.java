/*
 * Opens an item-recovery session without waiting for the work: run builds a context from the
 * request under a fresh random uuid, registers one operation on it and stores it in ephemeral
 * storage with a timeout of 10. It then queues the real opening on the task executor and returns
 * the session and operation ids at once. The storage callback keeps the entry while a prolongable
 * operation runs and closes the session when the entry is removed. Subclasses supply the context
 * through newSessionOpenContext and either pass a SessionOpenService per call or set one for the
 * one-argument run.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.events.FlrSessionOpenedEvent;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.flr.core.operations.CloseableItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.events.CommonRecoveryFailedEvent;
import com.company.product.services.util.ephemeral.EphemeralCallback;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.UUID;

public abstract class AbstractSessionOpenOperation<T extends AbstractSessionContext<T, S>, S extends Session>
        extends AbstractItemRecoveryOperation<T, S> implements CloseableItemRecoveryOperation<T, S> {

    private SessionOpenService<T, S> sessionOpenService;

    /**
     * Called once per run; the returned context gets the new uuid, state INITIAL and the request
     * fields before it is stored.
     */
    protected abstract T newSessionOpenContext();

    protected void setSessionOpenService(SessionOpenService<T, S> sessionOpenService) {
        this.sessionOpenService = sessionOpenService;
    }

    public OpenResponse run(final OpenRequest request, SessionOpenService<T, S> sessionOpenService) throws ItemRecoveryServiceException {
        String sessionUuid = UUID.randomUUID().toString();

        T sessionContext = newSessionOpenContext().setUuid(sessionUuid)
                .setUserSessionId(request.getUserSessionId())
                .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL)
                .setTargetType(request.getType())
                .setHvType(request.getHvType())
                .setTargetId(request.getId())
                .setOlrSupport(request.getOlrSupport())
                .setAppScan(request.getAppScan())
                .setApplicationType(request.getApplicationType())
                .setProxyTransporterVid(request.getProxyTransporterVid());

        // The same 10 goes to the log message and to ephemeral storage; closeSessionOnTimeout logs
        // its own literal 10, so the two must be kept in step by hand.
        final int timeout = 10;
        alerter.l7info("services.flr.creating.session", sessionUuid, timeout, request.toString());

        // Savepoint id and its encryption password id are set on the context before it is stored
        // where other code can reach it.
        setupSavepointInfo(request.getSpId(), request.getSavepointEncryptionPasswordId(), sessionContext);

        // One operation per session; its id is returned to the caller, and the progress listener
        // in the task writes onto it.
        final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        // add operation to context
        sessionContext.getOperations().put(operation.getId(), operation);

        // Captured on the calling thread and passed to the task queue together with the task.
        final BasicAccountInfo accountInfo = BasicAccountInfo.create();

        // add to ephemeral storage
        ephemeralDataService.store("ITEM_RECOVERY_SERVICE", sessionUuid, sessionContext, timeout, new EphemeralCallback() {
            @Override
            public boolean shouldProlong(Object object) {
                boolean prolongableOperationInProgress;
                // Read under the context lock; returning true keeps the entry from being removed.
                synchronized (sessionContext.getLOCK()) {
                    prolongableOperationInProgress = sessionContext.isProlongableOperationInProgress();
                }
                return prolongableOperationInProgress;
            }

            @Override
            public void onAfterRemove(Object object) {
                // When the entry is removed, the session is closed without force.
                closeSessionOnTimeout((T) object);
            }
        });

        // processing itself is moved to a task, so that the session is created and returned quickly
        taskExecutorService.queue(Lang.get("services.flr.open.task"), accountInfo, factory -> {
            try {
                // Each progress callback writes both the progress value and the found count onto
                // the shared operation.
                ItemProgressListener progressListener = (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound);
                sessionOpenService.openSession(sessionContext, operation, progressListener, request.getAppScan(), request.getApplicationType(), request.getOriginalDriveUuids());
            } catch (Throwable t) {
                BasicEvent failedEvent = new CommonRecoveryFailedEvent(sessionContext.getUuid(), sessionContext.getUuid(), Utils.getRootCause(t).getMessage(), request.getOriginalRecoveryActivityId());
                alerter.event(PlatformEventConstants.SEVERITY.ERROR, EventConstants.SOURCE.RTS, failedEvent);
                alerter.error(t);
            }
        });
        // Sent right after queueing, so the opening task may still be running.
        alerter.eventInfo(EventConstants.SOURCE.FLR, new FlrSessionOpenedEvent(request.getUserSessionId(), sessionUuid));
        return new OpenResponse(sessionUuid, operation.getId());
    }

    /**
     * Uses the service stored by setSessionOpenService, which must have been set first.
     */
    public OpenResponse run(OpenRequest request) throws ItemRecoveryServiceException {
        return run(request, sessionOpenService);
    }

    /**
     * Each context under ITEM_RECOVERY_SERVICE is logged and closed without force.
     */
    public void closeAllSessions() {
        List<T> sessions = ephemeralDataService.getAll("ITEM_RECOVERY_SERVICE");

        for (T storedObject : sessions) {
            T sessionContext = storedObject;
            alerter.l7info("services.flr.session.force.close", sessionContext.getUuid());
            closeSession(sessionContext, false);
        }
    }

    private void closeSessionOnTimeout(T sessionContext) {
        alerter.l7info("services.flr.session.timeout", sessionContext.getUuid(), 10);
        closeSession(sessionContext, false);
    }
}
