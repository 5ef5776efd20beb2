/*
 * Common view of anything that holds one cartridge, so moves between drives and slots read and set
 * the inserted cartridge the same way.
 */
package com.company.product.services.tape.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * A place that holds at most one cartridge: a standalone drive, or a drive or slot of a library.
 */
public interface TapeCartridgeContainer extends Identifiable {

    TapeCartridge getInsertedCartridge();

    /**
     * Returns a TapeCartridgeContainer, so calls can be chained.
     */
    TapeCartridgeContainer setInsertedCartridge(TapeCartridge cartridge);
}
