/*
 * Holds the two values, a discovery item id and an activity, that the vCloud volatile object
 * integration reads back from a volatile object's JSON data.
 */
package com.company.product.hypervisors.vcloud.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

/**
 * Details kept for a vCloud volatile object: the discovery item it was left on and the activity
 * that left it. They are stored as JSON in the volatile object's data, so renaming a field breaks
 * reading data already stored.
 */
public class VcloudVolatileObjectInfo extends AbstractVolatileObjectInfo {

    /**
     * Null when the stored data held no id; isParentOf then matches no parent.
     */
    private Long diId;

    private EventConstants.ACTIVITY activity;

    public Long getDiId() {
        return diId;
    }

    /**
     * Returns this so that the setters can be chained while the info is built.
     */
    public VcloudVolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public VcloudVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public String toString() {
        return "VcloudVolatileObjectInfo{diId=" + diId + ", activity=" + activity + "} " + super.toString();
    }
}
