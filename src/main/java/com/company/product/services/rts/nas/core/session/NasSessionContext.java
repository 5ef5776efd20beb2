/*
 * Holds the state of one NAS recovery session; me() returns this, so the self-typed base class can
 * hand back NasSessionContext.
 */
package com.company.product.services.rts.nas.core.session;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.flr.core.model.AbstractSessionContext;

/**
 * Context of one NAS item recovery session.
 */
public class NasSessionContext extends AbstractSessionContext<NasSessionContext, NasFlrSession> {

    @Override
    protected NasSessionContext me() {
        return this;
    }

    /**
     * True exactly when the base context reports a prolongable operation in progress.
     */
    public boolean isRecoveryInProgress() {
        return isProlongableOperationInProgress();
    }
}
