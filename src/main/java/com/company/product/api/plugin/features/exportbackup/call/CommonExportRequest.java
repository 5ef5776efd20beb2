/*
 * Holds the fields the three export requests share: request id, source savepoint, target format,
 * destination folder and progress listener. Lombok generates getters, chainable setters that
 * return this, and a toString that leaves out the listener. Subclasses only narrow the folder type
 * in their constructors. The generated setter accepts any PluginFolder, so that narrowing holds
 * only at construction.
 */
package com.company.product.api.plugin.features.exportbackup.call;

import com.company.product.api.plugin.features.exportbackup.ExportBackupConstants;
import com.company.product.api.plugin.features.exportbackup.call.util.ExportProgressListener;
import com.company.product.api.plugin.features.exportbackup.model.ExportSource;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.repository.model.PluginFolder;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Exports the disks of a savepoint to a folder in the given format.
 */
@Getter
@Setter
@ToString(exclude = {"listener"})
@Accessors(chain = true)
public abstract class CommonExportRequest extends Request {

    private String uuid;
    private ExportSource exportSource;
    private ExportBackupConstants.EXPORT_FORMAT format;
    private PluginFolder folder;
    private ExportProgressListener listener;

    // Protected, so only subclasses can build a request, and each of them fixes the kind of
    // folder.
    protected CommonExportRequest(String uuid, ExportSource exportSource, ExportBackupConstants.EXPORT_FORMAT format,
                                  PluginFolder folder, ExportProgressListener listener) {
        this.uuid = uuid;
        this.exportSource = exportSource;
        this.format = format;
        this.folder = folder;
        this.listener = listener;
    }

    /**
     * The path of the folder the export writes to.
     */
    public String getPath() {
        // Returns null instead of throwing when no folder is set.
        return folder == null ? null : folder.getPath();
    }
}
