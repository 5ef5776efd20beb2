/*
 * A checked exception, so every tape service method declares it. The reason is not a constructor
 * argument; setReason adds it and returns the exception, so it can be thrown in one expression, as
 * in throw new TapeException(msg).setReason(REASON.TAPE_DRIVE_BUSY).
 */
package com.company.product.api.plugin.features.tape;

import com.company.product.api.plugin.features.tape.TapeConstants;

/**
 * Failure of a tape call, with the reason when the plugin knows it.
 */
public class TapeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setReason is called.
     */
    private TapeConstants.REASON reason;

    public TapeException() {
        super();
    }

    public TapeException(String message) {
        super(message);
    }

    public TapeException(Throwable cause) {
        super(cause);
    }

    public TapeConstants.REASON getReason() {
        return reason;
    }

    public TapeException setReason(TapeConstants.REASON reason) {
        this.reason = reason;
        return this;
    }
}
