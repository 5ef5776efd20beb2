/*
 * Fits NAS share backups into the shared forward-by-email flow of AbstractForwardOperation,
 * fetching items the same way NasDownloadOperation does, through the context's NAS session. It
 * does not override path mapping, and it closes sessions through the shared
 * NasSessionCloseOperation.
 */
package com.company.product.services.rts.nas.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.nas.call.NasDownloadRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.AbstractForwardOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Forwards items of a NAS share backup by email.
 */
@Component
public class NasForwardOperation extends AbstractForwardOperation<NasSessionContext, NasFlrSession, NasDownloadRequest> {

    @Autowired
    private NasSessionCloseOperation nasSessionCloseOperation;

    @Override
    public boolean isOlrDownloading(NasSessionContext sessionContext, OlrSessionInfo olrSessionInfo) {
        // Always false, whatever the arguments, the same as NasDownloadOperation.
        return false;
    }

    @Override
    public void doDownload(NasSessionContext sessionContext, OlrSessionInfo olrSessionInfo, DownloadRequest downloadRequest) throws GenericException {
        // A request of any other DownloadRequest type fails the cast with ClassCastException
        // before it reaches the session.
        sessionContext.getSession().download((NasDownloadRequest) downloadRequest);
    }

    @Override
    public AbstractSessionCloseOperation<NasSessionContext, NasFlrSession> getSessionCloseOperation() {
        return nasSessionCloseOperation;
    }
}
