/*
 * Defines how an item-recovery operation builds and runs a download for a session. Implementers
 * decide whether a download takes the OLR route, how application options become download options,
 * and how the request is executed. The default newDownloadRequest picks the request type from the
 * session context. Its OLR branch pulls options through convertOlSessionDownloadOptions, which
 * delegates to convertOptions.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.filelevel.call.FileLevelDownloadRequest;
import com.company.product.api.plugin.features.flr.call.FlrDownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest.OUTPUT_TYPE;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.nas.call.NasDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest.DownloadOption;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest.ENCODING;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;
import com.company.product.services.rts.nas.core.session.NasSessionContext;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public interface DownloadableOperation<T extends AbstractSessionContext<T, S>, S extends Session> {

    /**
     * Turns string advanced options into download options for one application type;
     * newDownloadRequest reaches it only on its OLR branch.
     */
    List<? extends DownloadOption> convertOptions(FlrConstants.APP_TYPE applicationType, Map<String, String> advancedOptions);

    default List<? extends DownloadOption> convertOlSessionDownloadOptions(OlrSessionInfo olrSessionInfo, Map<String, String> options) {
        // Without session info there is no application type to convert for, so the options map is
        // ignored and an empty list comes back instead of a call to convertOptions.
        return Objects.isNull(olrSessionInfo) ? Collections.emptyList() : convertOptions(olrSessionInfo.getType(), options);
    }

    /**
     * Consulted only after the NAS and file-level checks fail, where it decides between an OLR and
     * an FLR request.
     */
    boolean isOlrDownloading(T sessionContext, OlrSessionInfo olrSessionInfo);

    void doDownload(T sessionContext,
                    OlrSessionInfo olrSessionInfo,
                    DownloadRequest downloadRequest) throws GenericException;

    default DownloadRequest newDownloadRequest(T sessionContext,
                                               OutputStream outputStream,
                                               String[] itemPaths,
                                               OlrSessionInfo olrSessionInfo,
                                               DownloadProgressListener downloadProgressListener,
                                               OUTPUT_TYPE outputType,
                                               String zipComment,
                                               ENCODING encoding,
                                               Map<String, String> options,
                                               String requestId) {
        // The order of the checks matters. A NAS or file-level context gets its own request type
        // before isOlrDownloading is asked, so for those contexts encoding, options and
        // olrSessionInfo are ignored.
        if (sessionContext instanceof NasSessionContext) {
            return new NasDownloadRequest(outputStream,
                    itemPaths,
                    downloadProgressListener,
                    outputType,
                    zipComment,
                    requestId);
        } else if (sessionContext instanceof FileLevelSessionContext) {
            return new FileLevelDownloadRequest(outputStream,
                    itemPaths,
                    downloadProgressListener,
                    outputType,
                    zipComment,
                    requestId);
        } else if (isOlrDownloading(sessionContext, olrSessionInfo)) {

            // This is the only branch that passes encoding and converted options; with a null
            // olrSessionInfo the option list is empty.
            return new OlrDownloadRequest(outputStream,
                    itemPaths,
                    downloadProgressListener,
                    outputType,
                    zipComment,
                    encoding,
                    convertOlSessionDownloadOptions(olrSessionInfo, options),
                    requestId);
        } else {
            // This fallback covers every remaining case and is the only branch that hands the
            // session's resolver to the request.
            return new FlrDownloadRequest(outputStream,
                    itemPaths,
                    downloadProgressListener,
                    outputType,
                    zipComment,
                    sessionContext.getResolver(),
                    requestId);
        }
    }
}
