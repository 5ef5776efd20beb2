/*
 * Immutable input built through the Lombok all-args constructor in field order, tapeCartridge then
 * pbo, so the stored object can be linked to the cartridge it was read from.
 */
package com.company.product.services.tape.cartridge.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A backup object found on a tape cartridge, to be stored with its savepoints.
 */
@Getter
@AllArgsConstructor
public class DiscoverBackupObjectRequest {

    private final TapeCartridge tapeCartridge;

    /**
     * The backup object as the plugin read it from the cartridge.
     */
    private final AbstractPluginBackupObject pbo;
}
