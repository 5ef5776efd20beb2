/*
 * Keeps which identity clashed and both containers as final fields, read through plain getters, so
 * a handler can tell where each of the pair sits.
 */
package com.company.product.services.tape.cartridge.core.exception;

import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;

/**
 * Two online cartridges carry the same identity (uuid or barcode): the containers that hold
 * them.
 */
public class TapeCartridgeDuplicatedException extends TapeCartridgeServiceException {

    /**
     * Tells which of the two identities matched.
     */
    public enum TYPE {
        UUID,
        BARCODE
    }

    private final TYPE type;
    private final TapeCartridgeContainer firstContainer;
    private final TapeCartridgeContainer secondContainer;

    /**
     * Only the message reaches the superclass; the type and both containers are kept here as
     * given, and none of them is checked for null.
     */
    public TapeCartridgeDuplicatedException(String message, TYPE type, TapeCartridgeContainer firstContainer,
                                            TapeCartridgeContainer secondContainer) {
        super(message);
        this.type = type;
        this.firstContainer = firstContainer;
        this.secondContainer = secondContainer;
    }

    public TYPE getType() {
        return type;
    }

    public TapeCartridgeContainer getFirstContainer() {
        return firstContainer;
    }

    public TapeCartridgeContainer getSecondContainer() {
        return secondContainer;
    }
}
