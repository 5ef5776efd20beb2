package com.company.product.api.plugin.features.tape.library.call;

import lombok.ToString;

/**
 * The cartridge was moved to the other slot.
 */
@ToString
public class ChangeSlotResponse {
}
