/*
 * A TapeDriveServiceException subtype with no fields. Its four constructors pass the message and
 * cause unchanged to the parent, so catching the parent also catches it.
 */
package com.company.product.services.tape.device.drive.core.exception;

import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;

public class TapeDriveDuplicateException extends TapeDriveServiceException {

    public TapeDriveDuplicateException() {
        super();
    }

    public TapeDriveDuplicateException(String message) {
        super(message);
    }

    public TapeDriveDuplicateException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeDriveDuplicateException(Throwable cause) {
        super(cause);
    }
}
