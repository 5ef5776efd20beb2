/*
 * Carries the drive that a cleaning request targets, on top of the tape device request fields.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Cleans a drive of a library with a cleaning cartridge: loads it into the drive and back.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CleanTapeCartridgeRequest extends AbstractTapeDeviceRequest {

    /**
     * The index is boxed, so it is null until a caller sets it.
     */
    private Integer toDriveIndex;
}
