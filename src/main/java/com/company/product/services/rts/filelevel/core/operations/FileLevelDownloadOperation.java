/*
 * Spring component that handles downloads for file-level recovery sessions on top of the generic
 * AbstractDownloadOperation. It supplies two hooks: the file paths to fetch, which are the
 * requested paths exactly as given, and the close operation for file-level sessions, which it
 * receives by setter injection.
 */
package com.company.product.services.rts.filelevel.core.operations;

import com.company.product.api.plugin.features.filelevel.call.FileLevelDownloadRequest;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.AbstractDownloadOperation;
import com.company.product.services.flr.core.operations.DownloadableFileLevelOperation;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileLevelDownloadOperation extends AbstractDownloadOperation<FileLevelSessionContext, FileLevelFlrSession, FileLevelDownloadRequest> implements DownloadableFileLevelOperation<FileLevelSessionContext> {

    /**
     * Set by Spring through the setter below; until then it is null, and getSessionCloseOperation
     * returns null.
     */
    private FileLevelSessionCloseOperation fileLevelSessionCloseOperation;

    @Autowired
    public void setFileLevelSessionCloseOperation(FileLevelSessionCloseOperation fileLevelSessionCloseOperation) {
        this.fileLevelSessionCloseOperation = fileLevelSessionCloseOperation;
    }

    @Override
    protected String[] getDownloadPaths(FileLevelSessionContext sessionContext, OlrSessionInfo olrSessionInfo, List<String> paths) throws ItemRecoveryServiceException {
        return paths.toArray(new String[0]);
    }

    @Override
    public AbstractSessionCloseOperation<FileLevelSessionContext, FileLevelFlrSession> getSessionCloseOperation() {
        return fileLevelSessionCloseOperation;
    }

}
