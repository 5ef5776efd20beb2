/*
 * Rejects every removal request for HPE 3PAR volatile objects and claims no object as a child.
 * This integration never owns or deletes anything.
 */
package com.company.product.hypervisors.hpe3par.volatiles;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.integration.VolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.model.VolatileObject;

import org.springframework.stereotype.Component;

/**
 * Volatile objects of HPE 3PAR arrays. Nothing on a 3PAR array is created for a job (it takes no
 * storage snapshots), so no volatile object belongs to it and none can be removed through it.
 */
@Component
public class Hpe3ParVolatileObjectServiceIntegration implements VolatileObjectServiceIntegration {

    /**
     * Always throws; the message carries the object's type id to show which request was refused.
     */
    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject volatileObject = request.getVolatileObject();
        throw new VolatileObjectServiceException("HPE 3PAR volatile object type not supported: " + volatileObject.getObjectTypeId());
    }

    /**
     * False for every pair, so no parent owns a 3PAR volatile object through this integration.
     */
    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        return false;
    }
}
