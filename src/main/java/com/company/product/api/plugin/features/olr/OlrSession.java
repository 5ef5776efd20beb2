/*
 * Binds the generic Session's seven type arguments to application item recovery: OlrOpenRequest
 * with OlrOpenResult, ListRequest with OlrListResult, OlrSearchRequest with OlrSearchResult, and
 * OlrDownloadRequest for downloads. On top of those it declares one call for loading the details
 * of a single item.
 */
package com.company.product.api.plugin.features.olr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.misc.GenericException;

/**
 * An application item recovery session: browses the items of an application (Exchange, Active
 * Directory, SQL Server, Microsoft 365) in a savepoint and recovers them.
 */
public interface OlrSession extends Session<OlrOpenRequest, OlrOpenResult, ListRequest, OlrListResult, OlrSearchRequest,
        OlrSearchResult, OlrDownloadRequest> {

    /**
     * Takes the path in the request and returns that one item's details wrapped in
     * OlrCollectExtendedInfoResult. Failures surface as GenericException.
     */
    OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest request) throws GenericException;
}
