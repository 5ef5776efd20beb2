/*
 * Binds the generic open operation to file-level recovery sessions. Spring injects the typed open
 * service, the base class is handed the matching close operation on request, and every open starts
 * from a fresh FlrSessionContext.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AbstractSessionOpenOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens file-level recovery sessions on machine backups; each open gets a new context.
 */
@Component
public class FlrSessionOpenOperation extends AbstractSessionOpenOperation<FlrSessionContext, FlrSession> {

    /**
     * Injected sibling close operation, returned as is by getSessionCloseOperation.
     */
    @Autowired
    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Override
    public AbstractSessionCloseOperation<FlrSessionContext, FlrSession> getSessionCloseOperation() {
        return flrSessionCloseOperation;
    }

    @Override
    @Autowired
    protected void setSessionOpenService(SessionOpenService<FlrSessionContext, FlrSession> sessionOpenService) {
        super.setSessionOpenService(sessionOpenService);
    }

    /**
     * A new, empty context per call, so no state is carried from one open to the next.
     */
    @Override
    protected FlrSessionContext newSessionOpenContext() {
        return new FlrSessionContext();
    }
}
