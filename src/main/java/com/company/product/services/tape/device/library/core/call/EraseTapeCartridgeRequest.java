/*
 * Adds the erase mode to a tape device request.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Erases a cartridge of a library, quickly or fully.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EraseTapeCartridgeRequest extends AbstractTapeDeviceRequest {

    /**
     * Stays null until set, because no default is given.
     */
    private ERASE_TYPE eraseType;
}
