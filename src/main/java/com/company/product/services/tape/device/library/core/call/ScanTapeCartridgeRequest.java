package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

/**
 * Reads which backups a cartridge of a library holds.
 */
public class ScanTapeCartridgeRequest extends AbstractTapeDeviceRequest {
}
