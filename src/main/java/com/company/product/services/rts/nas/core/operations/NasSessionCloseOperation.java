/*
 * Binds the shared session-closing flow of AbstractSessionCloseOperation to NAS contexts. Spring
 * injects the SessionCloseService typed for NasSessionContext and NasFlrSession, which
 * NasSessionCloseService implements, through the overridden setter. The NAS download, forward and
 * open operations all return this bean as their close operation.
 */
package com.company.product.services.rts.nas.core.operations;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Closes NAS sessions.
 */
@Component
public class NasSessionCloseOperation extends AbstractSessionCloseOperation<NasSessionContext, NasFlrSession> {

    @Override
    @Autowired
    protected void setSessionCloseService(SessionCloseService<NasSessionContext, NasFlrSession> sessionCloseService) {
        super.setSessionCloseService(sessionCloseService);
    }
}
