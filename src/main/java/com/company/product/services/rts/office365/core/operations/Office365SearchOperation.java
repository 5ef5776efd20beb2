/*
 * Adapts the shared SearchOperation to Microsoft 365 by choosing which application session a
 * search runs in; the rest of the search behaviour is inherited.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.SearchOperation;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import org.springframework.stereotype.Component;

/**
 * Searches Microsoft 365 items.
 */
@Component
public class Office365SearchOperation extends SearchOperation<Office365SessionContext, OlrSession> {

    /**
     * The application session the path lies in; without one, the session of the context taken
     * from the root, so the path searched stays as given.
     */
    @Override
    public OlrSessionInfo getOlrSessionInfo(Office365SessionContext sessionContext, String path) {
        // The same fallback as Office365ListOperation: an OlrSessionInfo with an empty path around
        // the context's session, built on each call and not kept.
        OlrSessionInfo sessionInfo = sessionContext.getOlrSessionInfo(path);
        return sessionInfo != null ? sessionInfo
                : new OlrSessionInfo(sessionContext.getApplicationType(), "", sessionContext.getSession());
    }
}
