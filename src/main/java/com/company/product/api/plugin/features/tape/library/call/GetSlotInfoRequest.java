/*
 * Asks the library what one slot holds, with the slot named by its index and type.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Reads what a slot of the library holds.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class GetSlotInfoRequest {

    /**
     * Index and type together name the slot.
     */
    private PluginTapeLibrarySlot slot;

    public GetSlotInfoRequest(PluginTapeLibrarySlot slot) {
        this.slot = slot;
    }
}
