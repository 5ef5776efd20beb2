/*
 * A capability interface that a plugin implements to take clean-up requests.
 */
package com.company.product.api.plugin.features.volatiles;

import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;

/**
 * A plugin that can remove the objects its jobs left behind on a host (snapshots, attached disks,
 * ...) when a job could not remove them itself.
 */
public interface SupportsVolatileObjectProcessing {

    /**
     * Reports a failed removal by throwing GenericException rather than by returning a value.
     */
    void remove(RemoveVolatileObjectRequest request) throws GenericException;
}
