/*
 * Lets a request choose between synchronous and background execution, and fans its completion out
 * to an optional callback. The success and failure overrides first run the parent's handling and
 * then notify the callback, so the callback always sees the outcome after the request has recorded
 * it.
 */
package com.company.product.services.core.request;

import java.util.function.BiConsumer;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A request that may run in the background: when async, the service queues the work and reports
 * its end through success or failure instead of returning it. A callback, when set, is told of
 * that end: true and no error on success, false and the error on failure.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class AsyncSupportedRequest extends AbstractRequest {

    /**
     * False by default, so a request runs synchronously unless the caller asks otherwise.
     */
    private boolean async = false;
    private BiConsumer<Boolean, Throwable> callback;

    /**
     * The explicit setters stand in for the generated ones and are generic over the subtype, so a
     * chain on a subclass keeps its own type. The cast is unchecked, so assigning the result to an
     * unrelated request type fails at run time with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T extends AsyncSupportedRequest> T setAsync(boolean async) {
        this.async = async;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends AsyncSupportedRequest> T setCallback(BiConsumer<Boolean, Throwable> callback) {
        this.callback = callback;
        return (T) this;
    }

    @Override
    public void success() {
        super.success();
        // No callback is set by default, so the null check makes notification optional.
        if (callback != null) {
            callback.accept(true, null);
        }
    }

    @Override
    public void failure(Throwable throwable) {
        super.failure(throwable);
        if (callback != null) {
            callback.accept(false, throwable);
        }
    }
}
