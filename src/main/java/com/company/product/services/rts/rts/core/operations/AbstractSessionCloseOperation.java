/*
 * Closes a recovery session in three steps. run finds the session context and either closes it now
 * or queues the close as a task. close then decides under the context's lock whether the session
 * closes or is only marked close pending. Last, closeSession releases the plugin session. A
 * subclass supplies the close service through setSessionCloseService.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.flr.core.session.CommonSessionCloseService;
import com.company.product.services.i18n.Lang;

/**
 * Base for the operations that close a recovery session of one kind: T is its context, S its
 * plugin session.
 */
public abstract class AbstractSessionCloseOperation<T extends AbstractSessionContext<T, S>, S extends Session>
        extends AbstractItemRecoveryOperation<T, S> {

    /**
     * Null until a subclass sets it; while null, closeSession closes the plugin session directly.
     */
    private SessionCloseService<T, S> sessionCloseService;

    protected void setSessionCloseService(SessionCloseService<T, S> sessionCloseService) {
        this.sessionCloseService = sessionCloseService;
    }

    /**
     * Closes the session the request names: the context it carries, or else the one stored under
     * its uuid. A session that is gone or already closed is left alone. An async close runs as a
     * task and returns at once; its failure is only logged.
     */
    @SuppressWarnings("unchecked")
    public void run(CloseRequest request) throws ItemRecoveryServiceException {
        // The casts are unchecked, so a context of the wrong kind is not caught here, only where
        // it is first used as T.
        T explicitContext = request instanceof CloseContextRequest
                ? (T) ((CloseContextRequest<?>) request).getExplicitContext() : null;
        final T sessionContext = explicitContext != null ? explicitContext
                : (T) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
        // A second close of the same uuid ends here, with an info alert and no exception.
        if (sessionContext == null) {
            alerter.l7info("services.flr.session.already.closed", request.getSessionUuid());
            return;
        }
        // force and sessionContext are fixed before branching, so the queued task captures these
        // exact values.
        final boolean force = request.isForce();
        if (request.isAsync()) {
            // The task runs as the account a CloseContextRequest carries, if any; otherwise
            // BasicAccountInfo.create() supplies one.
            BasicAccountInfo accountInfo = request instanceof CloseContextRequest
                    && ((CloseContextRequest<?>) request).getAccountInfo() != null
                    ? ((CloseContextRequest<?>) request).getAccountInfo() : BasicAccountInfo.create();
            taskExecutorService.queue(Lang.get("services.flr.close.task"), accountInfo, factory -> {
                try {
                    close(sessionContext, force);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } else {
            close(sessionContext, force);
        }
    }

    /**
     * Unless forced, a session running a download, forward or recovery is only marked to be
     * closed once that operation ends. Otherwise it leaves the store, is marked closed, and its
     * close service releases what it holds.
     */
    protected void close(T sessionContext, boolean force) throws ItemRecoveryServiceException {
        synchronized (sessionContext.getLOCK()) {
            // Checked under the lock, so two concurrent closes cannot both pass: the first sets
            // CLOSED and the second returns here.
            if (AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED.equals(sessionContext.getState())) {
                return;
            }
            if (!force && sessionContext.isProlongableOperationInProgress()) {
                // For example, with a recovery running and force false, only this flag is set;
                // nothing is released and the context stays stored.
                sessionContext.setClosePending(true);
                alerter.l7info("services.flr.session.close.pending", sessionContext.getUuid());
                return;
            }
            // The state turns CLOSED inside the lock, while the reclaim and the release below run
            // outside it.
            sessionContext.setClosePending(false)
                    .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
        }
        alerter.l7info("services.flr.session.closing", sessionContext.getUuid(), force);
        // taken out without its callback, which would close the session again
        ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", sessionContext.getUuid());
        closeSession(sessionContext);
    }

    /**
     * Closes the plugin session and releases its locks through the close service of this kind of
     * session.
     */
    @SuppressWarnings("unchecked")
    protected void closeSession(T sessionContext) throws ItemRecoveryServiceException {
        // With a close service of any other type, or none, the plugin session is closed directly;
        // with no plugin session, nothing is done.
        if (sessionCloseService instanceof CommonSessionCloseService) {
            ((CommonSessionCloseService<T, S>) sessionCloseService).closeSession(sessionContext);
        } else if (sessionContext.getSession() != null) {
            sessionContext.getSession().close();
        }
    }
}
