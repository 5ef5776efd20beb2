/*
 * Holds the answer to a standalone drive read: the drive as found and the cartridge loaded in it.
 * It can be filled through the two-argument constructor or by chaining setters on an empty
 * instance.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The drive and the cartridge in it, or no cartridge.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class GetDriveInfoResponse {

    private PluginTapeStandaloneDrive drive;
    /**
     * The class comment allows for a drive with no cartridge, so callers should not assume this is
     * set.
     */
    private PluginTapeCartridge cartridge;

    /**
     * Stores both references as passed, with no checks, so either may be null.
     */
    public GetDriveInfoResponse(PluginTapeStandaloneDrive drive, PluginTapeCartridge cartridge) {
        this.drive = drive;
        this.cartridge = cartridge;
    }
}
