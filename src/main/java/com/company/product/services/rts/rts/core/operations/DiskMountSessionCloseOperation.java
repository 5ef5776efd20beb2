/*
 * Closes disk mount sessions found in the item recovery store, either inline or as a queued task.
 * closeSession wraps run for callers that expect RtsItemRecoveryException. run resolves the
 * context, and close makes the guarded CLOSED flip under the context's LOCK. close then reclaims
 * the store entry and hands the context to DiskMountSessionService.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.session.DiskMountSessionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Closes disk mount sessions and releases the savepoint and transporter they hold.
 */
@Component
public class DiskMountSessionCloseOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private DiskMountSessionService diskMountSessionService;

    /**
     * Closes the disk mount session stored under the request's uuid.
     */
    public void closeSession(CloseRequest request) throws RtsItemRecoveryException {
        try {
            run(request);
        } catch (RtsItemRecoveryServiceException e) {
            // The service exception becomes the cause of the API-level exception.
            throw new RtsItemRecoveryException(e);
        }
    }

    /**
     * Closes the session the request names: the context it carries, or else the one stored under
     * its uuid. Unless forced, a session whose disks are in use is only marked to be closed. An
     * async close runs as a task; its failure is only logged.
     */
    public void run(CloseRequest request) throws RtsItemRecoveryServiceException {
        Object explicitContext = request instanceof CloseContextRequest
                ? ((CloseContextRequest<?>) request).getExplicitContext() : null;
        // An explicit context is used only when it is a DiskMountSessionContext; any other
        // explicit object falls back to the lookup by session uuid.
        final DiskMountSessionContext context = explicitContext instanceof DiskMountSessionContext
                ? (DiskMountSessionContext) explicitContext
                : ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
        if (context == null) {
            alerter.l7info("services.rts.session.already.closed", request.getSessionUuid());
            return;
        }
        final boolean force = request.isForce();
        if (request.isAsync()) {
            // Unlike the agent session close, this task always runs as BasicAccountInfo.create(),
            // even when the request carries account info.
            taskExecutorService.queue(Lang.get("services.rts.close.task"), BasicAccountInfo.create(), factory -> {
                try {
                    close(context, force);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } else {
            close(context, force);
        }
    }

    private void close(DiskMountSessionContext context, boolean force) throws RtsItemRecoveryServiceException {
        synchronized (context.getLOCK()) {
            if (AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED.equals(context.getState())) {
                return;
            }
            // DiskMountRecoveryOperation sets recoveryInProgress during a mount, so a non-forced
            // close at that time only sets closePending.
            if (!force && context.isRecoveryInProgress()) {
                context.setClosePending(true);
                alerter.l7info("services.rts.session.close.pending", context.getUuid());
                return;
            }
            context.setClosePending(false).setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
        }
        // Reclaim happens after the CLOSED flip and outside the lock; a concurrent run that still
        // finds the context returns at the state check.
        ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", context.getUuid());
        // A failure here reaches the caller after the state is already CLOSED and the entry
        // reclaimed, so a repeated close returns early.
        diskMountSessionService.closeSession(context);
    }
}
