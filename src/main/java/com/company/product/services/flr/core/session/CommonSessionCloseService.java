/*
 * Shared close path for recovery sessions. The plugin session is closed first; then, whether or
 * not that worked, the context's locks are released and a closed event is sent with the user
 * session id and the context uuid. A close failure surfaces only after those steps, wrapped in
 * ItemRecoveryServiceException.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.events.FlrSessionClosedEvent;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Closes a recovery session of any kind: closes its plugin session, releases the locks it holds and
 * tells the listeners that the HTTP session has one recovery session less. A failure to close the
 * plugin session does not keep the locks.
 */
public class CommonSessionCloseService<T extends AbstractSessionContext<T, S>, S extends Session> implements SessionCloseService<T, S> {

    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    @Autowired
    protected LockService lockService;

    public void closeSession(T sessionContext) throws ItemRecoveryServiceException {
        Throwable failure = null;
        try {
            S session = sessionContext.getSession();
            // A context whose plugin session was never set has nothing to close and goes straight
            // to unlocking.
            if (session != null) {
                session.close();
            }
        } catch (Throwable t) {
            // Any Throwable, errors included, is logged and kept instead of thrown at once, so the
            // cleanup below runs before the caller sees it.
            failure = t;
            alerter.error(t);
        } finally {
            // Runs on every path, so a failed plugin close never leaves the session's locks held;
            // the event is sent after the unlock.
            lockService.unlock(sessionContext.getLocks());
            alerter.eventInfo(EventConstants.SOURCE.FLR, new FlrSessionClosedEvent(sessionContext.getUserSessionId(), sessionContext.getUuid()));
        }
        // The kept failure is rethrown as the cause of an ItemRecoveryServiceException.
        if (failure != null) {
            throw new ItemRecoveryServiceException(failure);
        }
    }
}
