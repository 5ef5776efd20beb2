/*
 * Adds no state to TapeDriveServiceException. Every constructor hands its message and cause
 * straight to the parent, so a handler for the parent also receives this type.
 */
package com.company.product.services.tape.device.drive.core.exception;

import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;

public class TapeDriveDetachedException extends TapeDriveServiceException {

    public TapeDriveDetachedException() {
        super();
    }

    public TapeDriveDetachedException(String message) {
        super(message);
    }

    public TapeDriveDetachedException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeDriveDetachedException(Throwable cause) {
        super(cause);
    }
}
