/*
 * Fits Microsoft 365 items into the shared download flow of AbstractDownloadOperation. Requested
 * paths are made relative to the application session they fall under, and downloading is always
 * marked as application-level. Each request goes to that application session or, when there is
 * none, to the context's session. Closing uses the injected Office365SessionCloseOperation.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.AbstractDownloadOperation;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Downloads Microsoft 365 items.
 */
@Component
public class Office365DownloadOperation extends AbstractDownloadOperation<Office365SessionContext, OlrSession, OlrDownloadRequest> {

    @Autowired
    private Office365SessionCloseOperation office365SessionCloseOperation;

    /**
     * Paths are relative to the application session they lie in, when they lie in one.
     */
    @Override
    protected String[] getDownloadPaths(Office365SessionContext sessionContext, OlrSessionInfo olrSessionInfo, List<String> paths) throws ItemRecoveryServiceException {
        // One output path per input path, in the same order; an empty list gives an empty array.
        String[] result = new String[paths.size()];
        String sessionPath = olrSessionInfo == null ? null : olrSessionInfo.getPath();
        for (int i = 0; i < result.length; i++) {
            String path = paths.get(i);
            // A path is shortened only when a non-empty, non-root session path is its prefix, e.g.
            // session path /users/a turns /users/a/Mail/1 into /Mail/1, while /other/x stays as it
            // is.
            result[i] = sessionPath != null && !sessionPath.isEmpty() && !"/".equals(sessionPath) && path.startsWith(sessionPath)
                    ? path.substring(sessionPath.length()) : path;
        }
        return result;
    }

    @Override
    public boolean isOlrDownloading(Office365SessionContext sessionContext, OlrSessionInfo olrSessionInfo) {
        // Always true, whatever the arguments, unlike the NAS operations.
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
        // The cast throws ClassCastException for any request that is not an OlrDownloadRequest.
        session.download((OlrDownloadRequest) downloadRequest);
    }

    @Override
    public AbstractSessionCloseOperation<Office365SessionContext, OlrSession> getSessionCloseOperation() {
        return office365SessionCloseOperation;
    }
}
