/*
 * Describes a tape cartridge as read from a drive: who it is, how it can be accessed, what it
 * holds, whether it is supported, and its size.
 */
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A tape cartridge and what it holds: its identity, access type, content, how full it is, and
 * its capacity and free space in bytes.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class PluginTapeCartridge {

    private PluginTapeCartridgeIdentifier identifier;
    private TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE accessType;
    private TapeConstants.TAPE_CARTRIDGE_CONTENT content;
    private TapeConstants.TAPE_CARTRIDGE_SUPPORTED_STATE supportedState;
    /**
     * Total bytes; boxed, so null when unknown.
     */
    private Long capacity;
    /**
     * Bytes still free; boxed, so null when unknown.
     */
    private Long freeSpace;
}
