/*
 * Export request whose constructor accepts only a PluginLocalFolder, so a request built this way
 * writes on the transporter; all state and accessors come from CommonExportRequest.
 */
package com.company.product.api.plugin.features.exportbackup.call;

import com.company.product.api.plugin.features.exportbackup.ExportBackupConstants;
import com.company.product.api.plugin.features.exportbackup.call.util.ExportProgressListener;
import com.company.product.api.plugin.features.exportbackup.model.ExportSource;
import com.company.product.api.plugin.features.repository.model.PluginLocalFolder;

/**
 * Exports the disks of a savepoint to a folder on the transporter.
 */
public class ExportToLocalRequest extends CommonExportRequest {

    public ExportToLocalRequest(String uuid, ExportSource exportSource, ExportBackupConstants.EXPORT_FORMAT format, PluginLocalFolder folder,
            ExportProgressListener listener) {
        // Passes every argument through unchanged, without any validation here.
        super(uuid, exportSource, format, folder, listener);
    }
}
