/*
 * Common base of the folder export requests, carrying the export sources, the disk format and the
 * destination path with chained setters. It is abstract, so each request is created as a concrete
 * subclass, and that subclass's simple name heads the text from toString.
 */
package com.company.product.services.exportbackup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.utils.CommonUtils;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to export backups (their chosen recovery points and disks) in a format to a folder.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class ExportToFolderRequest extends AsyncSupportedRequest {

    private List<ExportSourceRequest> exportSources;
    private ExportBackupConstants.FORMAT format;
    private String path;

    @Override
    public String toString() {
        // getClass() names the runtime subclass, so an NFS request prints as
        // ExportToNfsRequest{format=VMDK, path='...', exportSources=...} rather than under this
        // base name.
        return getClass().getSimpleName() + "{format=" + format + ", path='" + path + "', exportSources="
                + CommonUtils.toString(exportSources) + "}";
    }
}
