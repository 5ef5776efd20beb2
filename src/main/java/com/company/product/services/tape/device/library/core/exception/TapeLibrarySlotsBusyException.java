package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * A TapeLibraryServiceException subtype, separate from the single-slot one, so a catch can tell
 * the two cases apart; its constructors only hand message and cause to the parent.
 */
public class TapeLibrarySlotsBusyException extends TapeLibraryServiceException {

    public TapeLibrarySlotsBusyException() {
        super();
    }

    public TapeLibrarySlotsBusyException(String message) {
        super(message);
    }

    public TapeLibrarySlotsBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibrarySlotsBusyException(Throwable cause) {
        super(cause);
    }
}
