package com.company.product.services.autoupdate.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Asks to update the product with the downloaded installer, and then its transporters.
 */
public class StartUpdateProductAndTransportersRequest extends AsyncSupportedRequest {
}
