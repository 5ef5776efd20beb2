/*
 * Session context typed to Office365 sessions; it adds only a recovery-in-progress check that
 * reads the inherited prolongable-operation flag.
 */
package com.company.product.services.rts.office365.core.session;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.flr.core.model.AbstractSessionContext;

/**
 * Context of one Microsoft 365 item recovery session.
 */
public class Office365SessionContext extends AbstractSessionContext<Office365SessionContext, OlrSession> {

    /**
     * Gives the generic base class this object with its concrete type.
     */
    @Override
    protected Office365SessionContext me() {
        return this;
    }

    public boolean isRecoveryInProgress() {
        return isProlongableOperationInProgress();
    }
}
