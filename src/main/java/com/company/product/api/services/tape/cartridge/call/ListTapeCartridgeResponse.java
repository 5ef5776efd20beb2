/*
 * Returns a cartridge page together with its total and the device count in one reply, with
 * Lombok-built empty and all-field constructors.
 */
package com.company.product.api.services.tape.cartridge.call;

import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of tape cartridges, their total count and the count of the tape devices.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ListTapeCartridgeResponse {

    private List<TapeCartridgeDto> items;

    private Integer total;

    /**
     * Primitive, so it reads 0 when unset, while total is a nullable Integer.
     */
    private int countTapeDevices;
}
