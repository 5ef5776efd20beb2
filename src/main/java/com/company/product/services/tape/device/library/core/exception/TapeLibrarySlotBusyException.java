/*
 * A TapeLibraryServiceException subtype that a catch can tell apart by its type alone; each of its
 * four constructors passes message and cause unchanged to the parent.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

public class TapeLibrarySlotBusyException extends TapeLibraryServiceException {

    public TapeLibrarySlotBusyException() {
        super();
    }

    public TapeLibrarySlotBusyException(String message) {
        super(message);
    }

    public TapeLibrarySlotBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibrarySlotBusyException(Throwable cause) {
        super(cause);
    }
}
