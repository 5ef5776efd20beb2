/*
 * Adapts the generic search operation to NAS sessions by building the session info that the search
 * runs against.
 */
package com.company.product.services.nas.core.operation;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.SearchOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;

import org.springframework.stereotype.Component;

/**
 * Searches the folder tree of a NAS share backup for a name.
 */
@Component
public class NasSearchOperation extends SearchOperation<NasSessionContext, NasFlrSession> {

    /**
     * Pairs the context's application type and session with the path searched.
     */
    @Override
    public OlrSessionInfo getOlrSessionInfo(NasSessionContext sessionContext, String path) {
        // The application type and session both come from the same context, so the path is the
        // only caller-chosen part.
        return new OlrSessionInfo(sessionContext.getApplicationType(), path, sessionContext.getSession());
    }
}
