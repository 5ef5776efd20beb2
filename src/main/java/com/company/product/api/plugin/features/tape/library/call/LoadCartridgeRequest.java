/*
 * Asks the library to move the cartridge in a slot into one of its drives.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Loads the cartridge in a slot of the library into a drive.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class LoadCartridgeRequest {

    /**
     * Must hold a cartridge; named by index and type.
     */
    private PluginTapeLibrarySlot fromSlot;
    /**
     * The drive to load into; in a library its identifier also carries the drive's index.
     */
    private PluginTapeDriveIdentifier toDrive;

    public LoadCartridgeRequest(PluginTapeLibrarySlot fromSlot, PluginTapeDriveIdentifier toDrive) {
        this.fromSlot = fromSlot;
        this.toDrive = toDrive;
    }
}
