/*
 * Locates backups on a cartridge in a standalone drive, reached through a transporter host. Lombok
 * getters fill in the PluginTapeBackupLocation methods.
 */
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A cartridge in a standalone drive.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class PluginTapeStandaloneDriveBackupLocation implements PluginTapeBackupLocation {

    /**
     * Names the drive by UUID and path, with no library.
     */
    private PluginTapeDriveIdentifier drive;
    private PluginTapeCartridgeIdentifier cartridge;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression;
    private Integer blockSize;
    private TransporterHostInfo hostInfo;

    /**
     * Copies all five values as given, with no checks; the class has no no-argument constructor.
     */
    public PluginTapeStandaloneDriveBackupLocation(PluginTapeDriveIdentifier drive, PluginTapeCartridgeIdentifier cartridge,
            TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression, Integer blockSize, TransporterHostInfo hostInfo) {
        this.drive = drive;
        this.cartridge = cartridge;
        this.cartridgeCompression = cartridgeCompression;
        this.blockSize = blockSize;
        this.hostInfo = hostInfo;
    }
}
