/*
 * Names the savepoint to restore from and says how custom state and the password are handled.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Restores the system from a self backup savepoint.
 */
@Data
@Accessors(chain = true)
public class StartRestoreRequest {

    private Long savepointId;

    /**
     * Required; the facade rejects a request without it.
     */
    private Boolean resetCustomState;

    /**
     * The password of an encrypted savepoint; the one it was encrypted with when not given.
     */
    private Long protectionPasswordId;

    /**
     * Returns the wrapper unchanged, so it is null when not sent; unboxing that null into a
     * boolean would throw NullPointerException.
     */
    public Boolean isResetCustomState() {
        return resetCustomState;
    }
}
