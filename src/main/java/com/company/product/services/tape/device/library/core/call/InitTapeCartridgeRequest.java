/*
 * Adds the cartridge's earlier identity to an initialization request.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Writes a new header to a cartridge of a library; the previous uuid is the identity it had.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InitTapeCartridgeRequest extends AbstractTapeDeviceRequest {

    /**
     * The cartridge keeps this uuid until the new header replaces it.
     */
    private String previousCartridgeUuid;
}
