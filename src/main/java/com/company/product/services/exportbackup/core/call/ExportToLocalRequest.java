package com.company.product.services.exportbackup.core.call;

/**
 * Asks to export backups to a folder of the repository's transporter.
 */
public class ExportToLocalRequest extends ExportToFolderRequest {
}
