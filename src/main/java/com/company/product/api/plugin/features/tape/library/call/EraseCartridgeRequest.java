/*
 * Asks the library to erase a cartridge in one of its drives. The request names the drive, the
 * cartridge expected in it and how to erase; it is built with the three-argument constructor or
 * with chained setters.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Erases the cartridge in a drive of the library.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class EraseCartridgeRequest {

    /**
     * Names the cartridge expected in the drive, by UUID, barcode or label.
     */
    private PluginTapeCartridgeIdentifier cartridge;
    /**
     * The drive that holds the cartridge; in a library it also carries the drive's index.
     */
    private PluginTapeDriveIdentifier drive;
    /**
     * Chooses how the erase is done, from the values of TapeConstants.
     */
    private TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType;

    public EraseCartridgeRequest(PluginTapeCartridgeIdentifier cartridge, PluginTapeDriveIdentifier drive,
            TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType) {
        this.cartridge = cartridge;
        this.drive = drive;
        this.eraseType = eraseType;
    }
}
