package com.company.product.api.plugin.features.filelevel.model;

import com.company.product.api.plugin.features.filelevel.call.FileLevelDownloadRequest;
import com.company.product.api.plugin.features.filelevel.call.FileLevelOpenResult;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;

/**
 * A recovery session on a file-level backup: the backup holds files and folders, not disks.
 */
public interface FileLevelFlrSession extends Session<FlrOpenRequest, FileLevelOpenResult, ListRequest, FlrListResult,
        FlrSearchRequest, FlrSearchResult, FileLevelDownloadRequest> {
}
