/*
 * Fits Microsoft 365 items into the shared forward-by-email flow of AbstractForwardOperation.
 * Items are fetched the same way Office365DownloadOperation fetches them: through the item's
 * application session when there is one, else through the context's session. It does not override
 * path mapping, and it closes sessions through the shared Office365SessionCloseOperation.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.AbstractForwardOperation;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Forwards Microsoft 365 items by email.
 */
@Component
public class Office365ForwardOperation extends AbstractForwardOperation<Office365SessionContext, OlrSession, OlrDownloadRequest> {

    /**
     * Filled in by Spring and handed out unchanged by getSessionCloseOperation.
     */
    @Autowired
    private Office365SessionCloseOperation office365SessionCloseOperation;

    @Override
    public boolean isOlrDownloading(Office365SessionContext sessionContext, OlrSessionInfo olrSessionInfo) {
        // Always true, whatever the arguments, the same as Office365DownloadOperation.
        return true;
    }

    /**
     * The item's own application session when the path lies in one, else the session of the
     * context.
     */
    @Override
    public void doDownload(Office365SessionContext sessionContext, OlrSessionInfo olrSessionInfo, DownloadRequest downloadRequest) throws GenericException {
        OlrSession session = olrSessionInfo != null && olrSessionInfo.getSession() != null
                ? olrSessionInfo.getSession() : sessionContext.getSession();
        // A request of any type other than OlrDownloadRequest fails the cast with
        // ClassCastException.
        session.download((OlrDownloadRequest) downloadRequest);
    }

    @Override
    public AbstractSessionCloseOperation<Office365SessionContext, OlrSession> getSessionCloseOperation() {
        return office365SessionCloseOperation;
    }
}
