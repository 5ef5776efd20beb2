/*
 * Service exception for direct-connect operations that carries a silent flag, false by default.
 * setSilent returns the same instance, so a throw site can set it inline, e.g. throw new
 * ActiveDirectConnectServiceException(t).setSilent(true).
 */
package com.company.product.services.directconnect.active.core;

import com.company.product.services.core.service.GenericServiceException;

@SuppressWarnings("serial")
public class ActiveDirectConnectServiceException extends GenericServiceException {
    private boolean isSilent;

    public ActiveDirectConnectServiceException() {
        super();
    }

    public ActiveDirectConnectServiceException(String message) {
        super(message);
    }

    public ActiveDirectConnectServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActiveDirectConnectServiceException(Throwable cause) {
        super(cause);
    }

    public boolean isSilent() {
        return isSilent;
    }

    public ActiveDirectConnectServiceException setSilent(boolean isSilent) {
        this.isSilent = isSilent;
        return this;
    }
}
