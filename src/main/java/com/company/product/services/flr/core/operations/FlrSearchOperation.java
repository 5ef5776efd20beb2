/*
 * Binds the generic search to file-level recovery sessions; the only session-specific step is
 * finding which opened application database, if any, a path lies in, and the context answers that
 * itself.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;

import org.springframework.stereotype.Component;

/**
 * Searches the file systems, or an opened application database, of a file-level recovery session.
 */
@Component
public class FlrSearchOperation extends SearchOperation<FlrSessionContext, FlrSession> {

    /**
     * The application database opened in the session that the path lies in; none for a path of
     * the file systems, which are then searched themselves.
     */
    @Override
    public OlrSessionInfo getOlrSessionInfo(FlrSessionContext sessionContext, String path) {
        // Delegates to the context, the same lookup the list operation uses to choose a database
        // listing.
        return sessionContext.getOlrSessionInfo(path);
    }
}
