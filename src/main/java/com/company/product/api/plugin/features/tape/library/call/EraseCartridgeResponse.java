package com.company.product.api.plugin.features.tape.library.call;

import lombok.ToString;

/**
 * The cartridge was erased.
 */
@ToString
public class EraseCartridgeResponse {
}
