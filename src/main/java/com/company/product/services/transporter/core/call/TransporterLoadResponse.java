/*
 * An immutable load result whose valid flag tells whether the two counts were actually supplied.
 */
package com.company.product.services.transporter.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class TransporterLoadResponse {
    private final boolean valid;
    private final int jobCount;
    private final int currentLoad;

    /**
     * Builds the invalid result, with valid false and both counts zero.
     */
    public TransporterLoadResponse() {
        valid = false;
        jobCount = 0;
        currentLoad = 0;
    }

    /**
     * Any counts passed here, zero included, mark the result valid.
     */
    public TransporterLoadResponse(int jobCount, int currentLoad) {
        this.valid = true;
        this.jobCount = jobCount;
        this.currentLoad = currentLoad;
    }
}
