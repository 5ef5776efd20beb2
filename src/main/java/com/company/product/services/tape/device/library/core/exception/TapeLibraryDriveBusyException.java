/*
 * Holds nothing beyond what TapeLibraryServiceException holds; it exists as a separate type so
 * callers can tell this case apart in a catch.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * All four constructors forward their message and cause unchanged to the superclass.
 */
public class TapeLibraryDriveBusyException extends TapeLibraryServiceException {

    public TapeLibraryDriveBusyException() {
        super();
    }

    public TapeLibraryDriveBusyException(String message) {
        super(message);
    }

    public TapeLibraryDriveBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryDriveBusyException(Throwable cause) {
        super(cause);
    }
}
