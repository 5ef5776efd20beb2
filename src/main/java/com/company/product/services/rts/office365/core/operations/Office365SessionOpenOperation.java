/*
 * Supplies the Office365-specific pieces that AbstractSessionOpenOperation asks for: a new
 * Office365SessionContext for each open, the SessionOpenService typed to Office365SessionContext
 * and OlrSession, and the Office365SessionCloseOperation it is paired with. Spring injects both
 * collaborators, so the class works only as a managed bean.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AbstractSessionOpenOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens Microsoft 365 sessions in the background, each with a fresh context.
 */
@Component
public class Office365SessionOpenOperation extends AbstractSessionOpenOperation<Office365SessionContext, OlrSession> {

    @Autowired
    private Office365SessionCloseOperation office365SessionCloseOperation;

    @Override
    public AbstractSessionCloseOperation<Office365SessionContext, OlrSession> getSessionCloseOperation() {
        return office365SessionCloseOperation;
    }

    @Override
    @Autowired
    protected void setSessionOpenService(SessionOpenService<Office365SessionContext, OlrSession> sessionOpenService) {
        super.setSessionOpenService(sessionOpenService);
    }

    /**
     * A new object on every call, so no context state is shared between two opens.
     */
    @Override
    protected Office365SessionContext newSessionOpenContext() {
        return new Office365SessionContext();
    }
}
