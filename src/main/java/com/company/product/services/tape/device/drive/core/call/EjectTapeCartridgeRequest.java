package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

/**
 * Ejects the cartridge from a standalone drive.
 */
public class EjectTapeCartridgeRequest extends AbstractTapeDeviceRequest {
}
