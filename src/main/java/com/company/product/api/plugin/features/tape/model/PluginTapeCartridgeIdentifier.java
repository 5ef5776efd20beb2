/*
 * Names a tape cartridge by the UUIDs the product wrote on it, plus its barcode and label.
 */
package com.company.product.api.plugin.features.tape.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A tape cartridge by the UUID the product wrote on it, the UUID of the cartridge before it in a
 * backup that spans cartridges, its barcode and label.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class PluginTapeCartridgeIdentifier {

    private String uuid;
    /**
     * Lets a backup that spans cartridges be followed from one cartridge back to the one before
     * it.
     */
    private String previousUuid;
    private String barcode;
    private String label;
}
