/*
 * Locates backups on a cartridge in a drive of a library, reached through a transporter host.
 * Lombok getters fill in the PluginTapeBackupLocation methods; the library identifier is extra.
 */
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A cartridge loaded in a drive of a tape library.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class PluginTapeLibraryBackupLocation implements PluginTapeBackupLocation {

    /**
     * Not part of PluginTapeBackupLocation; only this class carries it.
     */
    private PluginTapeLibraryIdentifier library;
    private PluginTapeDriveIdentifier drive;
    /**
     * Source of the UUID this location reports through the interface's default getUuid.
     */
    private PluginTapeCartridgeIdentifier cartridge;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression;
    private Integer blockSize;
    private TransporterHostInfo hostInfo;

    /**
     * Copies all six values as given, with no checks; the class has no no-argument constructor.
     */
    public PluginTapeLibraryBackupLocation(PluginTapeLibraryIdentifier library, PluginTapeDriveIdentifier drive,
            PluginTapeCartridgeIdentifier cartridge, TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression,
            Integer blockSize, TransporterHostInfo hostInfo) {
        this.library = library;
        this.drive = drive;
        this.cartridge = cartridge;
        this.cartridgeCompression = cartridgeCompression;
        this.blockSize = blockSize;
        this.hostInfo = hostInfo;
    }
}
