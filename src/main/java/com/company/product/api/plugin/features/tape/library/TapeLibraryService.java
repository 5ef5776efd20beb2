/*
 * Drives one tape library through paired request and response objects, each call able to fail with
 * TapeException. Slots and drives are named by PluginTapeLibrarySlot and
 * PluginTapeDriveIdentifier: loadCartridge moves a cartridge from a slot into a drive,
 * unloadCartridge moves it back to a slot, and changeSlot moves it between slots. Erase,
 * initialize, scan and drive info all act on the cartridge loaded in a named drive, so the
 * cartridge must be loaded there first. Attach and detach bracket the library's use by the
 * product, and attach returns the same picture of slots and occupied places as getLibraryInfo.
 */
package com.company.product.api.plugin.features.tape.library;

import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryResponse;
import com.company.product.api.plugin.features.tape.library.call.ChangeSlotRequest;
import com.company.product.api.plugin.features.tape.library.call.ChangeSlotResponse;
import com.company.product.api.plugin.features.tape.library.call.DetachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.DetachLibraryResponse;
import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeResponse;

/**
 * Runs one tape library: its slots, its drives and the cartridges moved between them.
 */
public interface TapeLibraryService {

    /**
     * Returns the list of slots and three maps from index to barcode, one each for drives, normal
     * slots and mail slots.
     */
    GetLibraryInfoResponse getLibraryInfo(GetLibraryInfoRequest request) throws TapeException;

    /**
     * Reports the cartridge in the named drive, which may be none.
     */
    GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest request) throws TapeException;

    /**
     * Reports what one slot holds, so a caller can tell whether it is empty before moving a
     * cartridge into it.
     */
    GetSlotInfoResponse getSlotInfo(GetSlotInfoRequest request) throws TapeException;

    /**
     * The source slot must hold a cartridge and the target slot must be empty.
     */
    ChangeSlotResponse changeSlot(ChangeSlotRequest request) throws TapeException;

    /**
     * The drive is named by its identifier and the slot by its index and type.
     */
    LoadCartridgeResponse loadCartridge(LoadCartridgeRequest request) throws TapeException;

    /**
     * Names the cartridge expected in the drive, so a different cartridge there is not moved by
     * mistake.
     */
    UnloadCartridgeResponse unloadCartridge(UnloadCartridgeRequest request) throws TapeException;

    /**
     * @return the scan result, or null when the scan was stopped
     */
    ScanCartridgeResponse scanCartridge(ScanCartridgeRequest request) throws TapeException;

    /**
     * The erase type in the request chooses how the cartridge in the named drive is erased.
     */
    EraseCartridgeResponse eraseCartridge(EraseCartridgeRequest request) throws TapeException;

    /**
     * Writes the new and previous cartridge UUIDs to the cartridge in the named drive, after
     * erasing it as the request asks.
     */
    InitializeCartridgeResponse initializeCartridge(InitializeCartridgeRequest request) throws TapeException;

    /**
     * The response extends GetLibraryInfoResponse, so attaching also yields the library's slots
     * and occupied places.
     */
    AttachLibraryResponse attach(AttachLibraryRequest request) throws TapeException;

    /**
     * Takes only a progress listener and returns an empty response.
     */
    DetachLibraryResponse detach(DetachLibraryRequest request) throws TapeException;
}
