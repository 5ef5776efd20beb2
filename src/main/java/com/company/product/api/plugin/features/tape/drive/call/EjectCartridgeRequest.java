/*
 * Carries the identifier of the cartridge expected in the drive. It can be passed to the
 * constructor or set later with the chained setter, and it is null after the no-argument
 * constructor.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Ejects the cartridge from the drive; it must be the given cartridge.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class EjectCartridgeRequest {

    private PluginTapeCartridgeIdentifier cartridge;

    public EjectCartridgeRequest(PluginTapeCartridgeIdentifier cartridge) {
        this.cartridge = cartridge;
    }
}
