/*
 * Contract for handling one hypervisor type's volatile objects: remove an object, and tell whether
 * an object was created for a given item.
 */
package com.company.product.services.util.volatiles.integration;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

/**
 * Removes the volatile objects of one hypervisor type.
 */
public interface VolatileObjectServiceIntegration {

    /**
     * Fails with VolatileObjectServiceException when the object cannot be removed.
     */
    void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException;

    /**
     * True when the object was created for the item.
     */
    boolean isParentOf(Identifiable parent, VolatileObject vo);
}
