/*
 * Signals a failed tape library operation. It carries a silent flag so that a caller can report
 * the failure without an alarm. The flag is false unless setSilent is called, whichever
 * constructor built the exception.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.services.core.service.GenericServiceException;

public class TapeLibraryServiceException extends GenericServiceException {

    /**
     * A failure the caller reports without raising an alarm.
     */
    private boolean silent;

    public TapeLibraryServiceException() {
        super();
    }

    public TapeLibraryServiceException(String message) {
        super(message);
    }

    public TapeLibraryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryServiceException(Throwable cause) {
        super(cause);
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns this exception so that it can be flagged inside a throw expression, as in throw new
     * TapeLibraryServiceException(msg).setSilent(true).
     */
    public TapeLibraryServiceException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }
}
