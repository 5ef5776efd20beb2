/*
 * Spring component that opens file-level recovery sessions through the generic
 * AbstractSessionOpenOperation. It supplies the file-level open service through an autowired
 * setter, the file-level close operation, and a new FileLevelSessionContext whenever the parent
 * asks for one.
 */
package com.company.product.services.rts.filelevel.core.operations;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AbstractSessionOpenOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileLevelSessionOpenOperation extends AbstractSessionOpenOperation<FileLevelSessionContext, FileLevelFlrSession> {

    @Autowired
    private FileLevelSessionCloseOperation fileLevelSessionCloseOperation;

    @Override
    public AbstractSessionCloseOperation<FileLevelSessionContext, FileLevelFlrSession> getSessionCloseOperation() {
        return fileLevelSessionCloseOperation;
    }

    @Override
    @Autowired
    protected void setSessionOpenService(SessionOpenService<FileLevelSessionContext, FileLevelFlrSession> sessionOpenService) {
        super.setSessionOpenService(sessionOpenService);
    }

    @Override
    protected FileLevelSessionContext newSessionOpenContext() {
        return new FileLevelSessionContext();
    }

}
