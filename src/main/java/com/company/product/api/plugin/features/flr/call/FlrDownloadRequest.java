/*
 * Download request for VM file-level sessions that adds a name resolver to DownloadRequest. Lombok
 * generates only a getter and a chainable setter for it, so toString is the one inherited from the
 * parent.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;

import java.io.OutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Downloads files of a file-level recovery session; the resolver maps the disk and partition
 * names in the paths back to their identifiers.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FlrDownloadRequest extends DownloadRequest {

    private FilesystemObjectNameResolver resolver;

    /**
     * Every argument except resolver goes to DownloadRequest in the same order. Note that resolver
     * comes before requestId here, unlike in the parent's parameter list.
     */
    public FlrDownloadRequest(OutputStream stream, String[] paths, DownloadProgressListener listener, OUTPUT_TYPE outputType,
                              String comment, FilesystemObjectNameResolver resolver, String requestId) {
        super(stream, paths, listener, outputType, comment, requestId);
        this.resolver = resolver;
    }
}
