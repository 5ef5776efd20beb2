/*
 * Serves as the download request type of NasFlrSession. It adds no state and passes every argument
 * to DownloadRequest unchanged, so the NAS session gets a download type of its own.
 */
package com.company.product.api.plugin.features.nas.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;

import java.io.OutputStream;

/**
 * Downloads files of a NAS backup session.
 */
public class NasDownloadRequest extends DownloadRequest {

    public NasDownloadRequest(OutputStream stream, String[] paths, DownloadProgressListener listener,
            OUTPUT_TYPE outputType, String comment, String requestId) {
        super(stream, paths, listener, outputType, comment, requestId);
    }
}
