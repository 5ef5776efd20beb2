/*
 * The read view that library drives and slots share, adding owner library, index and desired flag
 * to TapeCartridgeContainer; AbstractTapeLibraryCartridgeContainer backs it with persisted
 * columns.
 */
package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.core.model.TapeCartridgeContainer;

/**
 * A drive or slot of a library, numbered by its index in the library. Desired marks a container
 * of the library's pending (edited) configuration.
 */
public interface TapeLibraryCartridgeContainer extends TapeCartridgeContainer {

    TapeLibrary getLibrary();

    Integer getIndex();

    Boolean getDesired();
}
