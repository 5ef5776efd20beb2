/*
 * Carries what a session needs to write items to a caller's stream: the output stream, the item
 * paths, a start listener, the output kind, an archive comment and a request identifier. Concrete
 * subclasses set all six through the protected constructor. Lombok chained setters keep every
 * field mutable, and each setter returns the request itself. The stop flag comes from Request.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;

import java.io.OutputStream;
import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Writes items of a recovery session to a stream: zipped, with the comment as the archive
 * comment, or as the raw content of a single file.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class DownloadRequest extends Request {

    public enum OUTPUT_TYPE {FILE_ZIP, FILE_RAW}

    private OutputStream stream;
    private String[] paths;
    private DownloadProgressListener listener;
    private OUTPUT_TYPE outputType;
    private String comment;
    private String requestId;

    protected DownloadRequest(OutputStream stream, String[] paths, DownloadProgressListener listener, OUTPUT_TYPE outputType,
                              String comment, String requestId) {
        this.stream = stream;
        this.paths = paths;
        this.listener = listener;
        this.outputType = outputType;
        this.comment = comment;
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        // Leaves out the stream, listener and comment. The simple name is the concrete subclass's,
        // and Arrays.toString prints a null paths array as "null".
        return getClass().getSimpleName() + "[paths=" + Arrays.toString(paths) + ", outputType=" + outputType
                + ", requestId=" + requestId + "]";
    }
}
