/*
 * Gives the result of attaching a library in the same shape as a library info read, adding no
 * fields of its own, so code that reads GetLibraryInfoResponse can read this too.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

import java.util.List;
import java.util.Map;

import lombok.ToString;

/**
 * The attached library, as GetLibraryInfoResponse describes it.
 */
@ToString(callSuper = true)
public class AttachLibraryResponse extends GetLibraryInfoResponse {

    /**
     * Passes all four values straight to the parent constructor; there is no no-argument form
     * here.
     */
    public AttachLibraryResponse(List<PluginTapeLibrarySlot> slots, Map<Integer, String> occupiedDrives,
            Map<Integer, String> occupiedNormalSlots, Map<Integer, String> occupiedMailSlots) {
        super(slots, occupiedDrives, occupiedNormalSlots, occupiedMailSlots);
    }
}
