/*
 * Pairs the drive with its cartridge. It is built either empty and filled by chained setters, or
 * with both values at once. Either field may be null, for example the cartridge when the
 * no-argument constructor is used and no setter follows.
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
 * The attached drive and the cartridge in it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class AttachDriveResponse {

    private PluginTapeStandaloneDrive drive;
    private PluginTapeCartridge cartridge;

    public AttachDriveResponse(PluginTapeStandaloneDrive drive, PluginTapeCartridge cartridge) {
        this.drive = drive;
        this.cartridge = cartridge;
    }
}
