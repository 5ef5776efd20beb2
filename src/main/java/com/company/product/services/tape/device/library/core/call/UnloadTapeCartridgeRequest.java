/*
 * Names the target slot of an unload. Its two factories build the unloads that a single-cartridge
 * operation or a discovery starts, and both skip locking because the caller already holds the
 * locks. A null slot is allowed, and the choice of slot is then left to whatever runs the unload.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Moves a cartridge from its drive into a slot. Without a slot the cartridge goes back to the
 * slot it came from, or to a free slot.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UnloadTapeCartridgeRequest extends AbstractMoveTapeCartridgeRequest {

    /**
     * Nullable. Null means the target slot is chosen when the unload runs, not here.
     */
    private TapeLibrarySlot toSlot;

    /**
     * An unload inside another operation on the cartridge, which holds the locks already.
     */
    public static UnloadTapeCartridgeRequest createRequestForOperation(TapeCartridge cartridge, @N TapeLibrarySlot toSlot,
                                                                       ErrorInfoRequest.ACTION errorAction) {
        // The subclass setter is called first, and the parent setters are called on the local
        // variable, because the parent setters return the abstract type.
        UnloadTapeCartridgeRequest request = new UnloadTapeCartridgeRequest().setToSlot(toSlot);
        request.setTapeCartridge(cartridge).setErrorAction(errorAction).setSkipLocking(true);
        return request;
    }

    /**
     * An unload while a library is discovered: silent, stopped with the discovery, and into a
     * slot of the current or the desired configuration.
     */
    public static UnloadTapeCartridgeRequest createRequestForDiscovery(TapeCartridge cartridge, @N TapeLibrarySlot toSlot, Boolean desiredValue,
                                                                       ErrorInfoRequest.ACTION errorAction, StopListener stopListener) {
        // Like the operation factory, this one sets skipLocking; it also adds the stop listener
        // and the silent flag for a discovery.
        UnloadTapeCartridgeRequest request = new UnloadTapeCartridgeRequest().setToSlot(toSlot);
        // desiredValue is a Boolean here, unlike the primitive used by the load factory.
        // Boolean.TRUE.equals maps null to false, so null and FALSE both select the current
        // configuration and only TRUE selects the desired one.
        request.setTapeCartridge(cartridge).setErrorAction(errorAction).setStopListener(stopListener)
                .setDesiredValue(Boolean.TRUE.equals(desiredValue)).setSkipLocking(true).setSilent(true);
        return request;
    }
}
