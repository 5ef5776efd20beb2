/*
 * The volume manager's GenericServiceException subtype; its constructors forward the message and
 * cause unchanged, so callers can catch volume failures apart from errors of other services.
 */
package com.company.product.services.backup.volume;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the volume manager service.
 */
public class VolumeManagerServiceException extends GenericServiceException {

    public VolumeManagerServiceException() {
        super();
    }

    public VolumeManagerServiceException(String message) {
        super(message);
    }

    public VolumeManagerServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VolumeManagerServiceException(Throwable cause) {
        super(cause);
    }
}
