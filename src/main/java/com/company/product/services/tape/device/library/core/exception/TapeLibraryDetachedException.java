/*
 * A stateless subtype of TapeLibraryServiceException; catching it by type separates this condition
 * from the other library failures, which share the same base.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * Constructors simply delegate to the matching superclass constructor with the same arguments.
 */
public class TapeLibraryDetachedException extends TapeLibraryServiceException {

    public TapeLibraryDetachedException() {
        super();
    }

    public TapeLibraryDetachedException(String message) {
        super(message);
    }

    public TapeLibraryDetachedException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryDetachedException(Throwable cause) {
        super(cause);
    }
}
