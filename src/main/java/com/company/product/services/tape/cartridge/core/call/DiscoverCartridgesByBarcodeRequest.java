/*
 * Immutable input built through the Lombok all-args constructor, whose parameters follow field
 * order: library, physicalLibraryInfo, useDesiredValues, lockOwner, lockReason. Reordering or
 * adding fields changes that signature, so every caller must change with it.
 */
package com.company.product.services.tape.cartridge.core.call;

import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Matches the barcodes that a library reports in its drives and slots with the stored
 * cartridges; each drive and slot is locked for the owner and reason while it is looked at.
 */
@Getter
@AllArgsConstructor
public class DiscoverCartridgesByBarcodeRequest {

    /**
     * The stored library, whose drive and slot records are set against the reported barcodes.
     */
    private final TapeLibrary library;

    /**
     * What the library reported: the barcodes in its occupied drives and slots.
     */
    private final GetLibraryInfoResponse physicalLibraryInfo;

    private final boolean useDesiredValues;

    private final LockOwner lockOwner;

    private final LockingConstants.LOCK_REASON lockReason;
}
