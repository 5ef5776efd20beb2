/*
 * Signals that a tape action ended because it was asked to stop; checkStoppedActivity throws it.
 * As a TapeServiceException, it is caught along with the other tape failures.
 */
package com.company.product.services.tape.core.exception;

import com.company.product.services.tape.core.TapeServiceException;

public class StoppedTapeOperationException extends TapeServiceException {

    public StoppedTapeOperationException() {
        super();
    }

    public StoppedTapeOperationException(String message) {
        super(message);
    }

    public StoppedTapeOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public StoppedTapeOperationException(Throwable cause) {
        super(cause);
    }
}
