/*
 * Spring component that plugs file-level sessions into the generic AbstractForwardOperation. Its
 * one hook hands back the file-level close operation, which Spring injects directly into a field.
 */
package com.company.product.services.rts.filelevel.core.operations;

import com.company.product.api.plugin.features.filelevel.call.FileLevelDownloadRequest;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.services.flr.core.operations.AbstractForwardOperation;
import com.company.product.services.flr.core.operations.DownloadableFileLevelOperation;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileLevelForwardOperation extends AbstractForwardOperation<FileLevelSessionContext, FileLevelFlrSession, FileLevelDownloadRequest> implements
        DownloadableFileLevelOperation<FileLevelSessionContext> {

    /**
     * Injected by Spring on the field itself rather than through a setter; it is null until the
     * component is wired.
     */
    @Autowired
    private FileLevelSessionCloseOperation fileLevelSessionCloseOperation;

    @Override
    public AbstractSessionCloseOperation<FileLevelSessionContext, FileLevelFlrSession> getSessionCloseOperation() {
        return fileLevelSessionCloseOperation;
    }

}
