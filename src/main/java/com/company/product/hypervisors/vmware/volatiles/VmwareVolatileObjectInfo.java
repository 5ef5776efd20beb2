/*
 * Adds a discovery item id and an activity to the base volatile object info; setters return this
 * for chaining, and the public no-argument constructor lets gson build instances when it reads
 * stored data.
 */
package com.company.product.hypervisors.vmware.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

/**
 * Details kept for a VMware volatile object: the discovery item it was made under and the
 * activity that made it. They are stored as JSON in the volatile object's data and read back with
 * gson by the service integration, so renaming a field breaks reading data that is already stored.
 */
public class VmwareVolatileObjectInfo extends AbstractVolatileObjectInfo {

    /**
     * isParentOf matches it against a parent's discovery item id, and removal uses it to load the
     * discovery item; a null value makes isParentOf answer false and removeVm find no VM.
     */
    private Long diId;

    private EventConstants.ACTIVITY activity;

    public VmwareVolatileObjectInfo() {
    }

    public Long getDiId() {
        return diId;
    }

    public VmwareVolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public VmwareVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public String toString() {
        // Example: diId 7 with no activity prints VmwareVolatileObjectInfo{diId=7, activity=null},
        // then a space and the base class text.
        return "VmwareVolatileObjectInfo{diId=" + diId + ", activity=" + activity + "} " + super.toString();
    }
}
