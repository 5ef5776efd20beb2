/*
 * Asks the library to move a cartridge from one slot to another, empty slot, with both slots named
 * by index and type.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Moves the cartridge in one slot of the library to another, empty slot.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class ChangeSlotRequest {

    /**
     * Must hold a cartridge when the move runs.
     */
    private PluginTapeLibrarySlot fromSlot;
    /**
     * Must be empty when the move runs.
     */
    private PluginTapeLibrarySlot toSlot;

    public ChangeSlotRequest(PluginTapeLibrarySlot fromSlot, PluginTapeLibrarySlot toSlot) {
        this.fromSlot = fromSlot;
        this.toSlot = toSlot;
    }
}
