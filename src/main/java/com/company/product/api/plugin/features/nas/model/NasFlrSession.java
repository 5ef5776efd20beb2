package com.company.product.api.plugin.features.nas.model;

import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.nas.call.NasDownloadRequest;
import com.company.product.api.plugin.features.nas.call.NasOpenResult;

/**
 * A recovery session on the backup of a NAS share.
 */
public interface NasFlrSession extends Session<FlrOpenRequest, NasOpenResult, ListRequest, FlrListResult, FlrSearchRequest,
        FlrSearchResult, NasDownloadRequest> {
}
