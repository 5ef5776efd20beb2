/*
 * Carries one label, location and media pool for every id in the array; the wrapper fields are
 * null when not given.
 */
package com.company.product.api.services.tape.cartridge.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Label, location and media pool for the given cartridges.
 */
@Data
@Accessors(chain = true)
public class TapeCartridgeUpdateDto {

    private Long[] ids;

    private String label;

    private Long locationId;

    private Long mediaPoolId;
}
