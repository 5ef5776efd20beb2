/*
 * Lets an operation close its own session by handing a close request to the close operation of the
 * session's kind. Each implementer supplies only that close operation. The default methods build
 * the request and offer three forms: with a chosen account and mode, synchronous as the current
 * account, and only when a close is pending.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

/**
 * An operation that may close its session, which it does through the close operation of the
 * session's kind.
 */
public interface CloseableItemRecoveryOperation<T extends AbstractSessionContext<T, S>, S extends Session> {

    /**
     * Supplies the close operation of the session's kind; the default methods below all go through
     * it.
     */
    AbstractSessionCloseOperation<T, S> getSessionCloseOperation();

    /**
     * Closes the session, as the given account, at once or as a task; a forced close does not
     * wait for running operations.
     */
    default void closeSession(T sessionContext, BasicAccountInfo accountInfo, boolean async, boolean force)
            throws ItemRecoveryServiceException {
        // Passes the context explicitly and also its uuid, so the close acts on this very context
        // and not on a fresh lookup.
        getSessionCloseOperation().run(new CloseContextRequest<T>()
                .setExplicitContext(sessionContext)
                .setAccountInfo(accountInfo)
                .setSessionUuid(sessionContext.getUuid())
                .setForce(force)
                .setAsync(async));
    }

    /**
     * Closes the session at once, as the current account; a failure is not a checked exception
     * here.
     */
    default void closeSession(T sessionContext, boolean force) {
        try {
            // Always synchronous, always as the account from BasicAccountInfo.create().
            closeSession(sessionContext, BasicAccountInfo.create(), false, force);
        } catch (ItemRecoveryServiceException e) {
            // Rethrows unchecked, so callers of this overload need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes the session when a close was asked for while an operation ran on it.
     */
    default void closeIfPending(T sessionContext, BasicAccountInfo accountInfo) throws ItemRecoveryServiceException {
        // A pending close is carried out synchronously and forced, so it does not wait for other
        // operations still running on the session.
        if (sessionContext.isClosePending()) {
            closeSession(sessionContext, accountInfo, false, true);
        }
    }
}
