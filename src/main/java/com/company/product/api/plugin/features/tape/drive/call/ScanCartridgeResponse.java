/*
 * Holds what a standalone drive scan found: the cartridge as read and the backups on it. It is
 * filled by the two-argument constructor or by chaining setters on an empty instance.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The cartridge read by a scan and the backups found on it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class ScanCartridgeResponse {

    private PluginTapeCartridge cartridge;
    /**
     * Stored by reference as passed; the element type is abstract, so entries are of whatever
     * concrete backup kinds the scan built.
     */
    private List<AbstractPluginBackupObject> backupObjects;

    public ScanCartridgeResponse(PluginTapeCartridge cartridge, List<AbstractPluginBackupObject> backupObjects) {
        this.cartridge = cartridge;
        this.backupObjects = backupObjects;
    }
}
