/*
 * Holds the inputs of a remote method call with no result converter: an action, a method name, the
 * target tenant UUID and the call arguments.
 */
package com.company.product.services.msp.msp.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class InvokeMethodAsyncRequest<R> {
    private String action;
    private String methodName;
    private String tenantUuid;
    private Object[] parameters;

    /**
     * Varargs lets callers pass arguments inline; a passed array is stored by reference, not
     * copied.
     */
    public InvokeMethodAsyncRequest<R> setParameters(Object... parameters) {
        this.parameters = parameters;
        return this;
    }
}
