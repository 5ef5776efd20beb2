/*
 * Closes a virtual mount session, either at once or as a queued task, and releases what it holds.
 * The close sets the session's state to CLOSED under its lock, which makes the list and search
 * operations refuse new work. It then drops the stored context and closes the mount. The mount is
 * closed through the virtual mount session service when the agent session points to this context,
 * and through the context's own mount session object otherwise.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.events.VirtualMountSessionClosedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.session.VirtualMountSessionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Closes virtual mount sessions: the savepoint mounted to the machine of an agent session.
 */
@Component
public class VirtualMountSessionCloseOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private VirtualMountSessionService virtualMountSessionService;

    /**
     * Closes the virtual mount session stored under the request's uuid; the agent session it was
     * opened through stays open. Unless forced, a mount whose agent runs a recovery is only marked
     * to be closed. An async close runs as a task; its failure is only logged.
     */
    public void closeVirtualMountSession(CloseRequest request) throws RtsItemRecoveryServiceException {
        final VirtualMountSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
        // A missing context counts as already closed, so a repeated close only logs.
        if (context == null) {
            alerter.l7info("services.rts.session.already.closed", request.getSessionUuid());
            return;
        }
        final boolean force = request.isForce();
        if (request.isAsync()) {
            // The context is captured now; a failure of the async close is logged and never
            // reaches the caller.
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

    private void close(VirtualMountSessionContext context, boolean force) throws RtsItemRecoveryServiceException {
        AgentSessionContext agentContext = context.getAgentSessionContext();
        synchronized (context.getLOCK()) {
            // A second close of the same context returns here.
            if (AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED.equals(context.getState())) {
                return;
            }
            // Without force, a recovery in progress on the agent defers the close: only the
            // pending flag is set, and the session stays open.
            if (!force && agentContext != null && agentContext.isRecoveryInProgress()) {
                context.setClosePending(true);
                alerter.l7info("services.rts.session.close.pending", context.getUuid());
                return;
            }
            // The state is set before the mount is released. If releasing then throws, the state
            // stays CLOSED and any later close returns at the first check.
            context.setClosePending(false).setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
        }
        // Reclaimed outside the lock; after this, lookups by the session uuid find nothing.
        ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", context.getUuid());
        // Identity comparison: the service closes the agent session's mount only when that mount
        // is this very context.
        if (agentContext != null && agentContext.getVirtualMountSessionContext() == context) {
            try {
                virtualMountSessionService.closeVirtualMountSession(agentContext);
            } finally {
                // The agent session's reference is cleared even when the service close throws.
                agentContext.setVirtualMountSessionContext(null);
            }
        } else if (context.getVirtualMountSession() != null) {
            try {
                context.getVirtualMountSession().close();
            } catch (Throwable t) {
                throw new RtsItemRecoveryServiceException(t);
            }
            // The closed event is raised only on this branch, and only after the mount session
            // closed without error.
            alerter.eventInfo(EventConstants.SOURCE.RTS, new VirtualMountSessionClosedEvent(context.getUserSessionId(), context.getUuid()));
        }
    }
}
