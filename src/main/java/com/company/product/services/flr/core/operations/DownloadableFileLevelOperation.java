/*
 * Specialises download handling for sessions over FileLevelFlrSession: every download counts as
 * OLR and goes straight to the session's own download call.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.filelevel.call.FileLevelDownloadRequest;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;

public interface DownloadableFileLevelOperation<T extends AbstractSessionContext<T, FileLevelFlrSession>>
        extends DownloadableOperation<T, FileLevelFlrSession> {

    @Override
    default boolean isOlrDownloading(T sessionContext, OlrSessionInfo olrSessionInfo) {
        // Fixed at true, so in newDownloadRequest a context that is neither NAS nor file-level
        // always gets an OlrDownloadRequest, never an FlrDownloadRequest.
        return true;
    }

    @Override
    default void doDownload(T sessionContext,
                            OlrSessionInfo olrSessionInfo,
                            DownloadRequest downloadRequest) throws GenericException {
        // The cast requires a FileLevelDownloadRequest; any other DownloadRequest subtype throws
        // ClassCastException here.
        sessionContext.getSession().download((FileLevelDownloadRequest) downloadRequest);
    }
}
