/*
 * Export request whose constructor accepts only a PluginCifsFolder, so a request built this way
 * targets a CIFS share; all state and accessors come from CommonExportRequest.
 */
package com.company.product.api.plugin.features.exportbackup.call;

import com.company.product.api.plugin.features.exportbackup.ExportBackupConstants;
import com.company.product.api.plugin.features.exportbackup.call.util.ExportProgressListener;
import com.company.product.api.plugin.features.exportbackup.model.ExportSource;
import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;

/**
 * Exports the disks of a savepoint to a folder on a CIFS share.
 */
public class ExportToCifsRequest extends CommonExportRequest {

    public ExportToCifsRequest(String uuid, ExportSource exportSource, ExportBackupConstants.EXPORT_FORMAT format, PluginCifsFolder folder,
            ExportProgressListener listener) {
        // Passes every argument through unchanged, without any validation here.
        super(uuid, exportSource, format, folder, listener);
    }
}
