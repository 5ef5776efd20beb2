/*
 * Binds the generic close operation to file-level recovery sessions by having Spring inject the
 * close service typed for FlrSessionContext and FlrSession.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Closes file-level recovery sessions on machine backups.
 */
@Component
public class FlrSessionCloseOperation extends AbstractSessionCloseOperation<FlrSessionContext, FlrSession> {

    @Override
    @Autowired
    protected void setSessionCloseService(SessionCloseService<FlrSessionContext, FlrSession> sessionCloseService) {
        super.setSessionCloseService(sessionCloseService);
    }
}
