/*
 * Contract with one export entry point per destination kind. Each takes the matching request
 * subclass, whose folder type fixes where the export goes. All of them report failure as
 * GenericException, which subclasses such as ExportBackupException can refine with a reason.
 * testShareConnection lets a caller check a share before starting an export to it.
 */
package com.company.product.api.plugin.features.exportbackup;

import com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest;
import com.company.product.api.plugin.features.exportbackup.call.ExportToLocalRequest;
import com.company.product.api.plugin.features.exportbackup.call.ExportToNfsRequest;
import com.company.product.api.plugin.features.repository.model.PluginFolder;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;

/**
 * Backup export feature of a plugin: writes the disks of savepoints as disk image files into a
 * folder on the transporter or on a share.
 */
public interface ExportBackupService {

    /**
     * Writes into a folder on the transporter itself, as given by the request's PluginLocalFolder.
     */
    void exportToLocal(ExportToLocalRequest request) throws GenericException;

    void exportToCifs(ExportToCifsRequest request) throws GenericException;

    void exportToNfs(ExportToNfsRequest request) throws GenericException;

    /**
     * Checks that the transporter can write to the share folder.
     */
    void testShareConnection(TransporterHostInfo transporter, PluginFolder folder) throws GenericException;
}
