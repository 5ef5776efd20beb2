/*
 * A request holding a session id and a force flag. Its setters return this so calls can be
 * chained, and asynchronous execution is inherited from AsyncSupportedRequest.
 */
package com.company.product.services.flr.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Closes a recovery session. Unless forced, a session that is still downloading, forwarding or
 * recovering is closed when that work ends.
 */
public class CloseRequest extends AsyncSupportedRequest {

    private String sessionUuid;
    private boolean force;

    public String getSessionUuid() {
        return sessionUuid;
    }

    public CloseRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public boolean isForce() {
        return force;
    }

    public CloseRequest setForce(boolean force) {
        this.force = force;
        return this;
    }

    /**
     * Overridden so that a chain starting with setAsync keeps CloseRequest as its type.
     */
    @Override
    public CloseRequest setAsync(boolean async) {
        super.setAsync(async);
        return this;
    }
}
