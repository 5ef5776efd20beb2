/*
 * Fills in the session-specific download steps for file-level sessions. When an application
 * database is open, the paths are rewritten relative to it and the request goes to that database's
 * session. Otherwise the paths stay as given and the request goes to the file-level session. The
 * close operation it supplies lets the base class close the session when needed.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrDownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Downloads files of a file-level recovery session, or items of an application database opened in
 * it (their paths taken relative to the database).
 */
@Component
public class FlrDownloadOperation extends AbstractDownloadOperation<FlrSessionContext, FlrSession, FlrDownloadRequest> {

    @Autowired
    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Override
    protected String[] getDownloadPaths(FlrSessionContext sessionContext, OlrSessionInfo olrSessionInfo, List<String> paths) throws ItemRecoveryServiceException {
        String[] result = new String[paths.size()];
        // Null when no database session is open, which leaves every path unchanged.
        String sessionPath = olrSessionInfo == null || olrSessionInfo.getSession() == null ? null : olrSessionInfo.getPath();
        for (int i = 0; i < result.length; i++) {
            String path = paths.get(i);
            // Example: with "/vol/db.edb" open, "/vol/db.edb/Inbox" becomes "/Inbox" and
            // "/other/a.txt" stays as given; an empty or "/" database path changes nothing.
            result[i] = sessionPath != null && !sessionPath.isEmpty() && !"/".equals(sessionPath) && path.startsWith(sessionPath)
                    ? path.substring(sessionPath.length()) : path;
        }
        return result;
    }

    @Override
    public boolean isOlrDownloading(FlrSessionContext sessionContext, OlrSessionInfo olrSessionInfo) {
        // A database counts as open only when both the info and its session are present.
        return olrSessionInfo != null && olrSessionInfo.getSession() != null;
    }

    @Override
    public void doDownload(FlrSessionContext sessionContext, OlrSessionInfo olrSessionInfo, DownloadRequest downloadRequest) throws GenericException {
        if (isOlrDownloading(sessionContext, olrSessionInfo)) {
            // The request must be an OlrDownloadRequest here and an FlrDownloadRequest in the
            // other branch; a mismatched request throws ClassCastException.
            olrSessionInfo.getSession().download((OlrDownloadRequest) downloadRequest);
        } else {
            sessionContext.getSession().download((FlrDownloadRequest) downloadRequest);
        }
    }

    @Override
    public AbstractSessionCloseOperation<FlrSessionContext, FlrSession> getSessionCloseOperation() {
        // The file-level close operation, used by the default close methods.
        return flrSessionCloseOperation;
    }
}
