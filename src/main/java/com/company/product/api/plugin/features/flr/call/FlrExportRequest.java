/*
 * Mutable request with no explicit constructor, so it is built with the implicit no-argument one
 * and filled through chainable setters. Its generated toString includes the parent's fields.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.repository.model.PluginFolder;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Exports files of a file-level recovery session into a folder on a share, as one archive with
 * the resulting file name.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class FlrExportRequest extends Request {

    private FilesystemObjectNameResolver resolver;
    private PluginFolder folder;
    private String[] paths;
    private String resultingFilename;
    /**
     * Uses the download listener type, so export progress arrives through
     * DownloadProgressListener.
     */
    private DownloadProgressListener listener;
}
