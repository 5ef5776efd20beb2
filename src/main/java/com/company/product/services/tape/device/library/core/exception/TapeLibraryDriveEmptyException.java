/*
 * A TapeLibraryServiceException subtype without its own fields; callers catch it by type to treat
 * this condition separately from the other library errors.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * Every constructor delegates directly to the superclass constructor that has the same parameters.
 */
public class TapeLibraryDriveEmptyException extends TapeLibraryServiceException {

    public TapeLibraryDriveEmptyException() {
        super();
    }

    public TapeLibraryDriveEmptyException(String message) {
        super(message);
    }

    public TapeLibraryDriveEmptyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryDriveEmptyException(Throwable cause) {
        super(cause);
    }
}
