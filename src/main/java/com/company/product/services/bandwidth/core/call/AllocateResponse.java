/*
 * Outcome of an allocation call, built through Lombok getters and chained setters.
 */
package com.company.product.services.bandwidth.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AllocateResponse {
    private Long bandwidthAllocated;
    private boolean skipped;

    /**
     * True once an amount is set, whatever skipped holds.
     */
    public boolean isValid() {
        return bandwidthAllocated != null;
    }
}
