package com.company.product.api.plugin.features.tape.drive.call;

import lombok.ToString;

/**
 * The cartridge was erased.
 */
@ToString
public class EraseCartridgeResponse {
}
