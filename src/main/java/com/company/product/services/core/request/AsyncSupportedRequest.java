package com.company.product.services.core.request;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A request that may run in the background: when async, the service queues the work and reports
 * its end through success or failure instead of returning it.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class AsyncSupportedRequest extends AbstractRequest {

    private boolean async = false;
}
