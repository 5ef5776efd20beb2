package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

/**
 * Reads which backups the cartridge in a standalone drive holds.
 */
public class ScanTapeCartridgeRequest extends AbstractTapeDeviceRequest {
}
