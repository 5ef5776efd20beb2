/*
 * Carries the import options through chained setters.
 */
package com.company.product.api.services.maintenance.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Starts the import of the attached export bundle.
 */
@Data
@Accessors(chain = true)
public class StartImportRequest {

    /**
     * Required; the facade rejects a request without it.
     */
    private Boolean resetCustomState;

    private Long protectionPasswordId;

    /**
     * Lombok's getter for a Boolean wrapper is getResetCustomState, so this adds an is-prefixed
     * form; it returns null if the field was never set.
     */
    public Boolean isResetCustomState() {
        return resetCustomState;
    }
}
