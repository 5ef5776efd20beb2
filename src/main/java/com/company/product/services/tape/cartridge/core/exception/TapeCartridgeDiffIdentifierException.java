/*
 * Distinct subtype of TapeCartridgeServiceException that callers can catch on its own; each
 * constructor forwards its message and cause unchanged, and the type adds no fields.
 */
package com.company.product.services.tape.cartridge.core.exception;

import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;

public class TapeCartridgeDiffIdentifierException extends TapeCartridgeServiceException {

    public TapeCartridgeDiffIdentifierException() {
        super();
    }

    public TapeCartridgeDiffIdentifierException(String message) {
        super(message);
    }

    public TapeCartridgeDiffIdentifierException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeCartridgeDiffIdentifierException(Throwable cause) {
        super(cause);
    }
}
