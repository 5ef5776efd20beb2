/*
 * Adds no fields or behaviour to TapeLibraryServiceException; as a distinct type it lets a catch
 * block handle this case apart from the other library exceptions.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * The four constructors only forward to the superclass constructor with the same arguments.
 */
public class TapeLibraryChangerBusyException extends TapeLibraryServiceException {

    public TapeLibraryChangerBusyException() {
        super();
    }

    public TapeLibraryChangerBusyException(String message) {
        super(message);
    }

    public TapeLibraryChangerBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryChangerBusyException(Throwable cause) {
        super(cause);
    }
}
