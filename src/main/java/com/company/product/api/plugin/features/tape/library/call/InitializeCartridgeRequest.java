/*
 * Carries what a library drive needs to start a new cartridge: the drive, the UUID to write, the
 * UUID of the cartridge before it, how to erase first, and the compression and block size to use.
 * It differs from the standalone request only by naming the drive.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Writes a new identity on the cartridge in a drive of the library: its UUID and the UUID of the cartridge
 * before it, after erasing it as asked, with the compression and block size to use.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class InitializeCartridgeRequest {

    /**
     * The drive whose loaded cartridge is initialized.
     */
    private PluginTapeDriveIdentifier drive;
    private String cartridgeUuid;
    /**
     * Links this cartridge to the one before it, so a chain of cartridges can be followed back.
     */
    private String previousCartridgeUuid;
    private TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression;
    /**
     * Boxed, so it stays null when not set; no range check is made here.
     */
    private Integer blockSize;

    /**
     * Copies all six values as given, with no checks; an empty instance with chained setters is
     * the other way to build one.
     */
    public InitializeCartridgeRequest(PluginTapeDriveIdentifier drive, String cartridgeUuid,
            String previousCartridgeUuid, TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType,
            TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression, Integer blockSize) {
        this.drive = drive;
        this.cartridgeUuid = cartridgeUuid;
        this.previousCartridgeUuid = previousCartridgeUuid;
        this.eraseType = eraseType;
        this.cartridgeCompression = cartridgeCompression;
        this.blockSize = blockSize;
    }
}
