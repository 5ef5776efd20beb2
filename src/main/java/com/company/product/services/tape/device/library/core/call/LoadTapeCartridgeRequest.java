/*
 * Names the target drive of a load. Its two factories build the loads that other work starts from
 * inside: one for a single-cartridge operation and one for a discovery. Both set skipLocking, so
 * only the changer is locked, and they differ in silence, stop listener and configuration choice.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Moves a cartridge from its slot into the drive with the given index.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LoadTapeCartridgeRequest extends AbstractMoveTapeCartridgeRequest {

    private Integer toDriveIndex;

    /**
     * A load inside another operation on the cartridge, which holds the locks already.
     */
    public static LoadTapeCartridgeRequest createRequestForOperation(TapeCartridge cartridge, Integer toDriveIndex, ErrorInfoRequest.ACTION errorAction) {
        // The subclass setter comes first and the parent setters in a second statement. The parent
        // setters return AbstractMoveTapeCartridgeRequest, so a single chain could not return the
        // LoadTapeCartridgeRequest type.
        LoadTapeCartridgeRequest request = new LoadTapeCartridgeRequest().setToDriveIndex(toDriveIndex);
        // desiredValue stays false and no stop listener is set, so the load uses the current
        // configuration and cannot be stopped from outside.
        request.setTapeCartridge(cartridge).setErrorAction(errorAction).setSkipLocking(true);
        return request;
    }

    /**
     * A load while a library is discovered: silent, stopped with the discovery, and into a drive
     * of the current or the desired configuration.
     */
    public static LoadTapeCartridgeRequest createRequestForDiscovery(TapeCartridge cartridge, Integer toDriveIndex, boolean desiredValue,
                                                                     ErrorInfoRequest.ACTION errorAction, StopListener stopListener) {
        LoadTapeCartridgeRequest request = new LoadTapeCartridgeRequest().setToDriveIndex(toDriveIndex);
        // Unlike the operation factory, this one passes the stop listener through so that stopping
        // the discovery also stops the load. It sets silent so that a failed load raises no alarm.
        request.setTapeCartridge(cartridge).setErrorAction(errorAction).setStopListener(stopListener)
                .setDesiredValue(desiredValue).setSkipLocking(true).setSilent(true);
        return request;
    }
}
