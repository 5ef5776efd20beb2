/*
 * Adds a single opt-in flag to async removal requests, asking for a volatile object to be left
 * behind when the removal fails.
 */
package com.company.product.services.core.request;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A request to remove or destroy something that, when that fails, may leave a volatile object
 * behind so that the removal is tried again later.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class VolatileObjectAwareRequest extends AsyncSupportedRequest {

    /**
     * Off by default, so a failed removal leaves nothing behind unless the caller asks for it.
     */
    private boolean createVolatileObjectOnFailure = false;
}
