package com.company.product.api.plugin.features.tape.library.call;

import lombok.ToString;

/**
 * The cartridge was loaded into the drive.
 */
@ToString
public class LoadCartridgeResponse {
}
