/*
 * Holds the inputs of a remote method call whose reply is mapped to a result by a converter, with
 * optional wait time, using chained Lombok accessors.
 */
package com.company.product.services.msp.msp.core.call;

import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class InvokeMethodSyncRequest<R, T> {
    private String action;
    private String methodName;
    private String tenantUuid;
    /**
     * Maps the raw reply of type R to the caller's result type T.
     */
    private Function<R, T> converter;
    private Object[] parameters;
    /**
     * Stays 0 unless a caller sets a wait time.
     */
    private int maxWaitTime = 0;

    public InvokeMethodSyncRequest<R, T> setParameters(Object... parameters) {
        this.parameters = parameters;
        return this;
    }
}
