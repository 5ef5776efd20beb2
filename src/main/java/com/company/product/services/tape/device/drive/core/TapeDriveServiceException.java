/*
 * Signals a failure in the tape drive service; its four constructors mirror the parent's, so a
 * message, a cause, both or neither can be kept.
 */
package com.company.product.services.tape.device.drive.core;

import com.company.product.services.core.service.GenericServiceException;

public class TapeDriveServiceException extends GenericServiceException {

    public TapeDriveServiceException() {
        super();
    }

    public TapeDriveServiceException(String message) {
        super(message);
    }

    public TapeDriveServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeDriveServiceException(Throwable cause) {
        super(cause);
    }
}
