/*
 * A TapeLibraryServiceException subtype with no state of its own; its purpose is to let callers
 * catch this condition separately from other library service failures.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * Each constructor passes its arguments unchanged to the superclass constructor of the same shape.
 */
public class TapeLibraryBusyException extends TapeLibraryServiceException {

    public TapeLibraryBusyException() {
        super();
    }

    public TapeLibraryBusyException(String message) {
        super(message);
    }

    public TapeLibraryBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryBusyException(Throwable cause) {
        super(cause);
    }
}
