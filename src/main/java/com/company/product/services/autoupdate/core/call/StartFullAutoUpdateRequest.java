package com.company.product.services.autoupdate.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Asks to download the new version, update the product and then its transporters.
 */
public class StartFullAutoUpdateRequest extends AsyncSupportedRequest {
}
