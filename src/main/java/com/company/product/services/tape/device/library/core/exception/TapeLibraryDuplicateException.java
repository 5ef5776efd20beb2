/*
 * A subtype of TapeLibraryServiceException that has no state; its type alone lets callers
 * distinguish this condition from other library service errors.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * Each constructor just passes its message and cause on to the superclass constructor of the same
 * shape.
 */
public class TapeLibraryDuplicateException extends TapeLibraryServiceException {

    public TapeLibraryDuplicateException() {
        super();
    }

    public TapeLibraryDuplicateException(String message) {
        super(message);
    }

    public TapeLibraryDuplicateException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryDuplicateException(Throwable cause) {
        super(cause);
    }
}
