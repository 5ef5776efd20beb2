/*
 * Binds the shared closing flow of AbstractSessionCloseOperation to Microsoft 365 contexts. Spring
 * injects the SessionCloseService typed for Office365SessionContext and OlrSession through the
 * overridden setter. The download and forward operations return this bean as their close
 * operation.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Closes Microsoft 365 sessions.
 */
@Component
public class Office365SessionCloseOperation extends AbstractSessionCloseOperation<Office365SessionContext, OlrSession> {

    @Override
    @Autowired
    protected void setSessionCloseService(SessionCloseService<Office365SessionContext, OlrSession> sessionCloseService) {
        super.setSessionCloseService(sessionCloseService);
    }
}
