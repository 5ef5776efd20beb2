/*
 * Extends the async request settings with an optional handler that the work calls once for each
 * object it has finished with.
 */
package com.company.product.services.core.request;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A request on several objects whose work tells a handler about each object it is done with.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractObjectProgressReportingRequest<T> extends AsyncSupportedRequest {

    /**
     * Gets each object that the work is done with.
     */
    @FunctionalInterface
    public interface ObjectProcessedHandler<T> {
        void handle(T object);
    }

    /**
     * With chained accessors, the generated setter returns this request, so the handler can be set
     * inline while the request is built.
     */
    private ObjectProcessedHandler<T> objectProcessedHandler;
}
