package com.company.product.api.plugin.features.tape.library.call;

import lombok.ToString;

/**
 * The cartridge was moved from the drive into the slot.
 */
@ToString
public class UnloadCartridgeResponse {
}
