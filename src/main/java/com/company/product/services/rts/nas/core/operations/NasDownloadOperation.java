/*
 * Fits NAS share backups into the shared download flow by overriding the hooks of
 * AbstractDownloadOperation. Paths pass through unchanged and downloading is never marked as
 * application-level. Each request goes to the context's single NAS session. Closing goes through
 * the injected NasSessionCloseOperation, the same bean the NAS forward and open operations use.
 */
package com.company.product.services.rts.nas.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.nas.call.NasDownloadRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.AbstractDownloadOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Downloads items of a NAS share backup.
 */
@Component
public class NasDownloadOperation extends AbstractDownloadOperation<NasSessionContext, NasFlrSession, NasDownloadRequest> {

    /**
     * Filled in by Spring field injection and handed out unchanged by getSessionCloseOperation.
     */
    @Autowired
    private NasSessionCloseOperation nasSessionCloseOperation;

    /**
     * The share paths are downloaded as they are.
     */
    @Override
    protected String[] getDownloadPaths(NasSessionContext sessionContext, OlrSessionInfo olrSessionInfo, List<String> paths) throws ItemRecoveryServiceException {
        // Keeps the list order with one element per path, so an empty list gives an empty array.
        return paths.toArray(new String[0]);
    }

    @Override
    public boolean isOlrDownloading(NasSessionContext sessionContext, OlrSessionInfo olrSessionInfo) {
        // Always false for NAS, whatever the arguments; doDownload likewise never looks at
        // olrSessionInfo.
        return false;
    }

    @Override
    public void doDownload(NasSessionContext sessionContext, OlrSessionInfo olrSessionInfo, DownloadRequest downloadRequest) throws GenericException {
        // The cast throws ClassCastException for any request that is not a NasDownloadRequest, and
        // the download always runs on the context's own session.
        sessionContext.getSession().download((NasDownloadRequest) downloadRequest);
    }

    @Override
    public AbstractSessionCloseOperation<NasSessionContext, NasFlrSession> getSessionCloseOperation() {
        return nasSessionCloseOperation;
    }
}
