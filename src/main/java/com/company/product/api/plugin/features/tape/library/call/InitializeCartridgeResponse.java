package com.company.product.api.plugin.features.tape.library.call;

import lombok.ToString;

/**
 * The cartridge was initialized for backups.
 */
@ToString
public class InitializeCartridgeResponse {
}
