/*
 * Asks the library to move the cartridge out of a drive into an empty slot. Naming the cartridge
 * lets the move check that the drive holds the expected one.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Moves the cartridge in a drive of the library into an empty slot; it must be the given
 * cartridge.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class UnloadCartridgeRequest {

    /**
     * The cartridge that must be in the drive for the move to go ahead.
     */
    private PluginTapeCartridgeIdentifier cartridge;
    private PluginTapeDriveIdentifier fromDrive;
    /**
     * Must be empty when the move runs.
     */
    private PluginTapeLibrarySlot toSlot;

    public UnloadCartridgeRequest(PluginTapeCartridgeIdentifier cartridge, PluginTapeDriveIdentifier fromDrive,
            PluginTapeLibrarySlot toSlot) {
        this.cartridge = cartridge;
        this.fromDrive = fromDrive;
        this.toSlot = toSlot;
    }
}
