/*
 * Distinct subtype of TapeCartridgeServiceException, so a busy cartridge can be caught apart from
 * other cartridge failures; its constructors only forward message and cause.
 */
package com.company.product.services.tape.cartridge.core.exception;

import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;

public class TapeCartridgeBusyException extends TapeCartridgeServiceException {

    public TapeCartridgeBusyException() {
        super();
    }

    public TapeCartridgeBusyException(String message) {
        super(message);
    }

    public TapeCartridgeBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeCartridgeBusyException(Throwable cause) {
        super(cause);
    }
}
