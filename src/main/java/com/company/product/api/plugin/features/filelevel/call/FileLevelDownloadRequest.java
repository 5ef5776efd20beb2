/*
 * Download request specific to file-level sessions that adds nothing to DownloadRequest and passes
 * all six arguments straight to it, so all of its behaviour comes from the parent.
 */
package com.company.product.api.plugin.features.filelevel.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;

import java.io.OutputStream;

/**
 * Downloads files of a file-level backup session.
 */
public class FileLevelDownloadRequest extends DownloadRequest {

    /**
     * OUTPUT_TYPE resolves to the type nested in DownloadRequest.
     */
    public FileLevelDownloadRequest(OutputStream stream, String[] paths, DownloadProgressListener listener,
            OUTPUT_TYPE outputType, String comment, String requestId) {
        super(stream, paths, listener, outputType, comment, requestId);
    }
}
