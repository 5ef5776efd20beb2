/*
 * Export request whose constructor accepts only a PluginNfsFolder, so a request built this way
 * targets an NFS share; all state and accessors come from CommonExportRequest.
 */
package com.company.product.api.plugin.features.exportbackup.call;

import com.company.product.api.plugin.features.exportbackup.ExportBackupConstants;
import com.company.product.api.plugin.features.exportbackup.call.util.ExportProgressListener;
import com.company.product.api.plugin.features.exportbackup.model.ExportSource;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;

/**
 * Exports the disks of a savepoint to a folder on an NFS share.
 */
public class ExportToNfsRequest extends CommonExportRequest {

    public ExportToNfsRequest(String uuid, ExportSource exportSource, ExportBackupConstants.EXPORT_FORMAT format, PluginNfsFolder folder,
            ExportProgressListener listener) {
        // Passes every argument through unchanged, without any validation here.
        super(uuid, exportSource, format, folder, listener);
    }
}
