/*
 * Holds the answer to a slot read: the slot asked about, what it holds and the barcode of its
 * cartridge. isEmptySlot turns the content into a yes-or-no check.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What a slot of the library holds, and the barcode of its cartridge.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class GetSlotInfoResponse {

    private PluginTapeLibrarySlot slot;
    private TapeConstants.TAPE_SLOT_CONTENT content;
    /**
     * Barcode of the cartridge in the slot.
     */
    private String barcode;

    public GetSlotInfoResponse(PluginTapeLibrarySlot slot, TapeConstants.TAPE_SLOT_CONTENT content, String barcode) {
        this.slot = slot;
        this.content = content;
        this.barcode = barcode;
    }

    /**
     * Compares by identity, which is sound for enum values; a null content gives false, so the
     * slot is not counted as empty.
     */
    public boolean isEmptySlot() {
        return TapeConstants.TAPE_SLOT_CONTENT.EMPTY == content;
    }
}
