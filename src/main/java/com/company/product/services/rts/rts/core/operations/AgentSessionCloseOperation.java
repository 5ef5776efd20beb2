/*
 * Closes a recovery session held in the item recovery store, either an agent session or any other
 * session context. run picks the context, using the explicit one or a lookup by uuid, and either
 * closes it inline or queues the close as a task. close then dispatches on the context's runtime
 * type. Both close paths first flip the state to CLOSED under the context's LOCK, so a repeated or
 * concurrent close returns early and only one caller does the teardown. That caller then reclaims
 * the store entry and releases the context's locks.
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
import com.company.product.services.rts.rts.core.events.AgentSessionClosedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.session.AgentSessionService;
import com.company.product.services.rts.rts.core.session.VirtualMountSessionService;
import com.company.product.services.util.lock.LockService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Closes agent sessions: the agent installed on a machine for a recovery, and the virtual mount
 * opened through it.
 */
@Component
public class AgentSessionCloseOperation extends AbstractItemRecoveryOperation {

    /**
     * Removes the agent session after its virtual mount, if any, has been closed.
     */
    @Autowired
    private AgentSessionService agentSessionService;

    @Autowired
    private VirtualMountSessionService virtualMountSessionService;

    @Autowired
    private LockService lockService;

    /**
     * Closes the session the request names: the context it carries, or else the one stored under
     * its uuid. An async close runs as a task and returns at once; its failure is only logged.
     */
    public void run(CloseRequest request) throws RtsItemRecoveryServiceException {
        // Only a CloseContextRequest can carry an explicit context; any other request type always
        // falls back to the lookup by session uuid.
        Object explicitContext = request instanceof CloseContextRequest
                ? ((CloseContextRequest<?>) request).getExplicitContext() : null;
        // An explicit context wins even when the store holds something under the uuid; the store
        // is consulted only when none was supplied.
        final Object context = explicitContext != null ? explicitContext
                : ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
        // A null context means nothing is stored under the uuid, for example because an earlier
        // close already reclaimed it, so the call ends quietly rather than failing.
        if (context == null) {
            alerter.l7info("services.rts.session.already.closed", request.getSessionUuid());
            return;
        }
        final boolean force = request.isForce();
        if (request.isAsync()) {
            // The task runs as the account a CloseContextRequest carries when it has one;
            // otherwise BasicAccountInfo.create() supplies it.
            BasicAccountInfo accountInfo = request instanceof CloseContextRequest
                    && ((CloseContextRequest<?>) request).getAccountInfo() != null
                    ? ((CloseContextRequest<?>) request).getAccountInfo() : BasicAccountInfo.create();
            // The caller returns once the task is queued. Any throwable from close, including
            // RtsItemRecoveryServiceException, is caught inside the task and only reported, so
            // async callers never see a failure.
            taskExecutorService.queue(Lang.get("services.rts.close.task"), accountInfo, factory -> {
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

    /**
     * Any context that is neither an AgentSessionContext nor an AbstractSessionContext is ignored
     * without a message.
     */
    private void close(Object context, boolean force) throws RtsItemRecoveryServiceException {
        if (context instanceof AgentSessionContext) {
            closeAgentSession((AgentSessionContext) context, force);
        } else if (context instanceof AbstractSessionContext) {
            // other sessions of the store (closing them all) only leave it and drop their plugin
            // session
            closeOtherSession((AbstractSessionContext<?, ?>) context);
        }
    }

    /**
     * Unless forced, an agent running a recovery is only marked to be closed. Otherwise its
     * virtual mount is closed first, then the agent is removed from the machine (and its snapshot
     * destroyed), its locks are released and the closed event is sent.
     */
    private void closeAgentSession(AgentSessionContext context, boolean force) throws RtsItemRecoveryServiceException {
        // The state check and the CLOSED flip share one synchronized block, so of two concurrent
        // closes only the first gets past it. The slow teardown below runs outside the lock.
        synchronized (context.getLOCK()) {
            if (AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED.equals(context.getState())) {
                return;
            }
            // A non-forced close during a recovery only sets closePending and returns; the state
            // stays open, so a later call can still close the session.
            if (!force && context.isRecoveryInProgress()) {
                context.setClosePending(true);
                alerter.l7info("services.rts.session.close.pending", context.getUuid());
                return;
            }
            context.setClosePending(false).setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
        }
        alerter.l7info("services.rts.session.closing", context.getUuid(), force);
        // The entry is reclaimed before teardown, so a later run for the same uuid finds nothing
        // and logs that the session is already closed.
        ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", context.getUuid());
        // Keeps the first failure. Every teardown step still runs after an earlier one fails, and
        // the failure is rethrown only after the locks are released and the event is sent.
        Throwable failure = null;
        try {
            VirtualMountSessionContext virtualMountSessionContext = context.getVirtualMountSessionContext();
            if (virtualMountSessionContext != null) {
                ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", virtualMountSessionContext.getUuid());
                virtualMountSessionService.closeVirtualMountSession(context);
            }
        } catch (Throwable t) {
            failure = t;
        }
        try {
            agentSessionService.closeAgentSession(context);
        } catch (Throwable t) {
            // A later failure never replaces an earlier one: if both the mount close and the agent
            // close throw, the mount's error is the one thrown.
            failure = failure == null ? t : failure;
        } finally {
            // Runs whether or not the agent close threw; a throw from unlock itself would skip the
            // event and the kept failure.
            lockService.unlock(context.getLocks());
        }
        // Sent even when a teardown step failed, since the session is already marked CLOSED.
        alerter.eventInfo(EventConstants.SOURCE.RTS, new AgentSessionClosedEvent(context.getUserSessionId(), context.getUuid()));
        if (failure != null) {
            throw new RtsItemRecoveryServiceException(failure);
        }
    }

    /**
     * Same state guard as closeAgentSession but with no pending check, so these sessions are
     * closed even during a recovery and whatever force says.
     */
    private void closeOtherSession(AbstractSessionContext<?, ?> context) {
        synchronized (context.getLOCK()) {
            if (AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED.equals(context.getState())) {
                return;
            }
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
        }
        ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", context.getUuid());
        try {
            // A context without a plugin session only has its store entry and locks released.
            if (context.getSession() != null) {
                context.getSession().close();
            }
        } finally {
            // An unchecked exception from the session close propagates after the locks are
            // released; no closed event is sent for these sessions.
            lockService.unlock(context.getLocks());
        }
    }
}
