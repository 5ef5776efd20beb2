package com.company.product.services.autoupdate.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Asks to update the remote transporters to the product's version.
 */
public class StartUpdateRemoteTransportersRequest extends AsyncSupportedRequest {
}
