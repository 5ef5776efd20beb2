/*
 * Names the cartridge and how to erase it. The two-argument constructor sets both together, or
 * chained setters set them one by one after the no-argument constructor.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Erases the cartridge in the drive.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class EraseCartridgeRequest {

    private PluginTapeCartridgeIdentifier cartridge;
    /**
     * Either QUICK or FULL, but left null by the no-argument constructor unless a setter fills it,
     * so the plugin would then get null.
     */
    private TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType;

    public EraseCartridgeRequest(PluginTapeCartridgeIdentifier cartridge,
            TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType) {
        this.cartridge = cartridge;
        this.eraseType = eraseType;
    }
}
