/*
 * Holds the answer to a library drive read: just the cartridge in the drive, without the drive
 * details that the standalone response adds.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The cartridge in a drive of the library, or none.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class GetDriveInfoResponse {

    /**
     * The class comment allows for no cartridge, so callers should not assume this is set.
     */
    private PluginTapeCartridge cartridge;

    public GetDriveInfoResponse(PluginTapeCartridge cartridge) {
        this.cartridge = cartridge;
    }
}
