/*
 * Base failure type for tape cartridge operations under TapeServiceException; the busy, identifier
 * and duplicate cartridge exceptions extend it, and its constructors only pass message and cause
 * upward.
 */
package com.company.product.services.tape.cartridge.core;

import com.company.product.services.tape.core.TapeServiceException;

public class TapeCartridgeServiceException extends TapeServiceException {

    public TapeCartridgeServiceException() {
        super();
    }

    public TapeCartridgeServiceException(String message) {
        super(message);
    }

    public TapeCartridgeServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeCartridgeServiceException(Throwable cause) {
        super(cause);
    }
}
