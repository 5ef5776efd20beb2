/*
 * Adds the erase mode to the base device request, with a chained getter and setter from Lombok.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Erases the cartridge in a standalone drive, quickly or fully.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EraseTapeCartridgeRequest extends AbstractTapeDeviceRequest {

    /**
     * Stays null until a caller sets it.
     */
    private ERASE_TYPE eraseType;
}
