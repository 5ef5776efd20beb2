/*
 * A checked service exception for locking failures, built from a message, a cause or both, so lock
 * errors fit the common service exception type.
 */
package com.company.product.services.util.lock;

import com.company.product.services.core.service.GenericServiceException;

public class LockServiceException extends GenericServiceException {

    public LockServiceException() {
        super();
    }

    public LockServiceException(String message) {
        super(message);
    }

    public LockServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public LockServiceException(Throwable cause) {
        super(cause);
    }
}
