package com.company.product.services.exportbackup.core.call;

/**
 * Asks to export backups to an NFS share.
 */
public class ExportToNfsRequest extends ExportToFolderRequest {
}
