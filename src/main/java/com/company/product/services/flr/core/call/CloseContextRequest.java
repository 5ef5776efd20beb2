/*
 * Adds an explicit context object and an account to CloseRequest. It overrides the inherited
 * setters only to narrow their return type, so a chain of setters keeps this type and the extra
 * setters stay reachable.
 */
package com.company.product.services.flr.core.call;

import com.company.product.services.authentication.runas.BasicAccountInfo;

/**
 * Closes the given session context, which need not be in the session store, as the given account.
 */
public class CloseContextRequest<T> extends CloseRequest {

    /**
     * The context to close, handed over directly; the caller fixes its type T.
     */
    private T explicitContext;
    private BasicAccountInfo accountInfo;

    public T getExplicitContext() {
        return explicitContext;
    }

    public CloseContextRequest<T> setExplicitContext(T explicitContext) {
        this.explicitContext = explicitContext;
        return this;
    }

    public BasicAccountInfo getAccountInfo() {
        return accountInfo;
    }

    public CloseContextRequest<T> setAccountInfo(BasicAccountInfo accountInfo) {
        this.accountInfo = accountInfo;
        return this;
    }

    /**
     * Without these overrides, setSessionUuid would return CloseRequest, and a following
     * setExplicitContext in the same chain would not compile.
     */
    @Override
    public CloseContextRequest<T> setSessionUuid(String sessionUuid) {
        super.setSessionUuid(sessionUuid);
        return this;
    }

    @Override
    public CloseContextRequest<T> setForce(boolean force) {
        super.setForce(force);
        return this;
    }

    @Override
    public CloseContextRequest<T> setAsync(boolean async) {
        super.setAsync(async);
        return this;
    }
}
