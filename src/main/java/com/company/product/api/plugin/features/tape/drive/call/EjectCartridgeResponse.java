package com.company.product.api.plugin.features.tape.drive.call;

import lombok.ToString;

/**
 * The cartridge was ejected from the drive.
 */
@ToString
public class EjectCartridgeResponse {
}
