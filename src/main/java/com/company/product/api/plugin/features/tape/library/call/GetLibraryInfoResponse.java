/*
 * Holds the layout of a library: every slot, and where cartridges sit. The three maps key the
 * barcode of each cartridge by the index of its place, one map each for drives, normal slots and
 * mail slots. AttachLibraryResponse reuses this shape through its constructor.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The slots of the library and, by index, the barcodes of the cartridges in its drives, normal
 * slots and mail slots.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class GetLibraryInfoResponse {

    private List<PluginTapeLibrarySlot> slots;
    /**
     * Maps a drive index to the barcode of the cartridge in it; for example, an entry with key 1
     * says drive 1 is loaded.
     */
    private Map<Integer, String> occupiedDrives;
    private Map<Integer, String> occupiedNormalSlots;
    private Map<Integer, String> occupiedMailSlots;

    /**
     * Stores all four references as passed, so later changes to the given collections show through
     * here.
     */
    public GetLibraryInfoResponse(List<PluginTapeLibrarySlot> slots, Map<Integer, String> occupiedDrives, Map<Integer,
            String> occupiedNormalSlots, Map<Integer, String> occupiedMailSlots) {
        this.slots = slots;
        this.occupiedDrives = occupiedDrives;
        this.occupiedNormalSlots = occupiedNormalSlots;
        this.occupiedMailSlots = occupiedMailSlots;
    }
}
