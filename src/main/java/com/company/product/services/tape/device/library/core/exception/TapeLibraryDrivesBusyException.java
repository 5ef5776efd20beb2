/*
 * Carries only the message and cause that TapeLibraryServiceException takes; as a distinct type it
 * lets a catch block single out this case among the library failures.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * The constructors forward their arguments unchanged to the superclass.
 */
public class TapeLibraryDrivesBusyException extends TapeLibraryServiceException {

    public TapeLibraryDrivesBusyException() {
        super();
    }

    public TapeLibraryDrivesBusyException(String message) {
        super(message);
    }

    public TapeLibraryDrivesBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryDrivesBusyException(Throwable cause) {
        super(cause);
    }
}
