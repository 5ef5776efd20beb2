package com.company.product.api.plugin.features.flr;

import com.company.product.api.plugin.features.flr.call.FlrDownloadRequest;
import com.company.product.api.plugin.features.flr.call.FlrExportRequest;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.misc.GenericException;

/**
 * A file-level recovery session on a VM savepoint: mounts its disks on the transporter and reads
 * their file systems.
 */
public interface FlrSession extends Session<FlrOpenRequest, FlrOpenResult, ListRequest, FlrListResult, FlrSearchRequest,
        FlrSearchResult, FlrDownloadRequest> {

    /**
     * Writes the requested files as one archive into a folder on a share.
     */
    void exportToShare(FlrExportRequest request) throws GenericException;
}
