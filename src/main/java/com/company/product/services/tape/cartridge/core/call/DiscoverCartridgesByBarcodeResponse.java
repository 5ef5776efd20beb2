/*
 * Result of barcode matching, built through the Lombok all-args constructor with the drive list
 * first, then the slot list.
 */
package com.company.product.services.tape.cartridge.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The cartridges in drives and in slots whose headers still have to be read.
 */
@Getter
@AllArgsConstructor
public class DiscoverCartridgesByBarcodeResponse {

    private final List<TapeCartridge> needDiscoveredDriveList;

    private final List<TapeCartridge> needDiscoveredSlotList;

    /**
     * True if either list holds a cartridge; both lists must be non-null, since isEmpty is called
     * on each without a check.
     */
    public boolean isNeedToDiscoverMore() {
        return !needDiscoveredDriveList.isEmpty() || !needDiscoveredSlotList.isEmpty();
    }
}
