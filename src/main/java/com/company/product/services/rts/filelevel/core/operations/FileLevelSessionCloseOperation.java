/*
 * Spring component that binds the generic session close operation to file-level sessions.
 */
package com.company.product.services.rts.filelevel.core.operations;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileLevelSessionCloseOperation extends AbstractSessionCloseOperation<FileLevelSessionContext, FileLevelFlrSession> {

    /**
     * Overridden only so that Spring can autowire the SessionCloseService typed for the file-level
     * context and session; the parent's setter then keeps it.
     */
    @Override
    @Autowired
    protected void setSessionCloseService(SessionCloseService<FileLevelSessionContext, FileLevelFlrSession> sessionCloseService) {
        super.setSessionCloseService(sessionCloseService);
    }

}
