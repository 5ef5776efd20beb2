/*
 * Chained request for a bulk cartridge edit; ids start as an empty list rather than null.
 */
package com.company.product.services.tape.cartridge.core.call;

import com.company.product.services.core.annotations.N;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Sets the location and media pool of the tape cartridges with the given ids, and the label when
 * a single cartridge is edited.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateTapeCartridgesRequest {

    private List<Long> ids = new ArrayList<>();

    private String label;

    @N
    private Long locationId;

    @N
    private Long mediaPoolId;

    /**
     * Takes the place of a Lombok setter for ids: a null array yields an empty list, and any other
     * array is copied into a new ArrayList, so the list can be changed and does not share the
     * caller's array.
     */
    public UpdateTapeCartridgesRequest setIds(Long... ids) {
        this.ids = ids == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids));
        return this;
    }
}
