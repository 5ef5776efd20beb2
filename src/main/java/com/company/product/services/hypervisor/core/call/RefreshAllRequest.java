package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refreshes every discovery item of every platform.
 */
public class RefreshAllRequest extends AsyncSupportedRequest {


}
