/*
 * A TapeDriveServiceException subtype with no state of its own. Each constructor passes the
 * message and cause unchanged to the parent, so catching the parent also catches this type.
 */
package com.company.product.services.tape.device.drive.core.exception;

import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;

public class TapeDriveBusyException extends TapeDriveServiceException {

    public TapeDriveBusyException() {
        super();
    }

    public TapeDriveBusyException(String message) {
        super(message);
    }

    public TapeDriveBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeDriveBusyException(Throwable cause) {
        super(cause);
    }
}
