/*
 * Names the destination of a slot-to-slot move; the other move fields come from the parent.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Moves a cartridge from its slot to another slot of the library.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ChangeSlotTapeCartridgeRequest extends AbstractMoveTapeCartridgeRequest {

    /**
     * The source slot is not named here; the move starts from the cartridge's current slot.
     */
    private TapeLibrarySlot toSlot;
}
