/*
 * Adds two values, a diId and an activity, to the fields of AbstractVolatileObjectInfo; the
 * setters return this, so both can be set in one chained call.
 */
package com.company.product.hypervisors.physical.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

/**
 * Details kept for a volatile object that a job left on a physical machine. They are stored as
 * JSON in the volatile object's data and read back with gson by the service integration, so
 * renaming a field breaks reading data that is already stored.
 */
public class PhysicalVolatileObjectInfo extends AbstractVolatileObjectInfo {

    private Long diId;

    private EventConstants.ACTIVITY activity;

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    /**
     * Returns this rather than void, so it is not a JavaBean setter; field-based serialization, as
     * gson uses by default, is not affected.
     */
    public PhysicalVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    public Long getDiId() {
        return diId;
    }

    public PhysicalVolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }

    @Override
    public String toString() {
        // Puts a line break after the class name and after diId, then appends the superclass text.
        return "PhysicalVolatileObjectInfo{" + "\n"
                + "diId=" + diId + ",\n"
                + " activity=" + activity + "} " + super.toString();
    }
}
