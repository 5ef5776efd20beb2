/*
 * Gives tape jobs one view of where to read or write, whether the drive stands alone or sits in a
 * library. The implementing classes supply the getters through Lombok fields.
 */
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

/**
 * Where a tape job reads or writes backups: a cartridge in a drive, reached through a
 * transporter, with the compression and block size to use. Its UUID is the cartridge's.
 */
public interface PluginTapeBackupLocation extends PluginBackupDataStorage {

    PluginTapeDriveIdentifier getDrive();

    PluginTapeCartridgeIdentifier getCartridge();

    TapeConstants.TAPE_CARTRIDGE_COMPRESSION getCartridgeCompression();

    Integer getBlockSize();

    TransporterHostInfo getHostInfo();

    @Override
    default String getUuid() {
        // Reads the cartridge once to test for null and again to get its UUID; when no cartridge
        // is set it returns null rather than throwing. Neither implementing class overrides this,
        // so both take their UUID from the cartridge.
        return getCartridge() == null ? null : getCartridge().getUuid();
    }
}
