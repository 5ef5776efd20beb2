/*
 * Binds the shared session-opening flow of AbstractSessionOpenOperation to NAS. Spring injects the
 * SessionOpenService typed for NAS through the overridden setter, each open builds a
 * NasSessionContext, and the shared NasSessionCloseOperation is offered for closing.
 */
package com.company.product.services.rts.nas.core.operations;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AbstractSessionOpenOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens NAS sessions in the background, each with a fresh context.
 */
@Component
public class NasSessionOpenOperation extends AbstractSessionOpenOperation<NasSessionContext, NasFlrSession> {

    /**
     * The same bean that the NAS download and forward operations return, so every NAS session is
     * closed the same way.
     */
    @Autowired
    private NasSessionCloseOperation nasSessionCloseOperation;

    @Override
    public AbstractSessionCloseOperation<NasSessionContext, NasFlrSession> getSessionCloseOperation() {
        return nasSessionCloseOperation;
    }

    @Override
    @Autowired
    protected void setSessionOpenService(SessionOpenService<NasSessionContext, NasFlrSession> sessionOpenService) {
        super.setSessionOpenService(sessionOpenService);
    }

    @Override
    protected NasSessionContext newSessionOpenContext() {
        return new NasSessionContext();
    }
}
