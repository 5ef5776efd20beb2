/*
 * Carries the discovery item id, host id and activity of a Nutanix volatile object on top of the
 * fields of AbstractVolatileObjectInfo; every setter returns this, so calls chain.
 */
package com.company.product.hypervisors.nutanix.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

/**
 * Details kept for a Nutanix volatile object. They are stored as JSON in the volatile object's
 * data and read back with gson by the service integration, so renaming a field breaks reading data
 * that is already stored.
 */
public class NutanixVolatileObjectInfo extends AbstractVolatileObjectInfo {
    /**
     * Plain ids rather than entity references; either may be null.
     */
    private Long diId;
    private Long hostId;

    /**
     * gson writes enums by constant name, so renaming an ACTIVITY constant also stops stored data
     * from reading back.
     */
    private EventConstants.ACTIVITY activity;

    /**
     * The no-argument constructor leaves all three fields null.
     */
    public NutanixVolatileObjectInfo() {
    }

    /**
     * Gets the activity.
     *
     * @return the activity
     */
    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    /**
     * Sets the activity.
     *
     * @param activity the activity to set
     * @return the nutanix volatile object info
     */
    public NutanixVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Gets the di id.
     *
     * @return the diId
     */
    public Long getDiId() {
        return diId;
    }

    /**
     * Sets the di id.
     *
     * @param diId the diId to set
     * @return the nutanix volatile object info
     */
    public NutanixVolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }

    /**
     * Gets the host id.
     *
     * @return the hostId
     */
    public Long getHostId() {
        return hostId;
    }

    /**
     * Sets the host id.
     *
     * @param hostId the hostId to set
     * @return the nutanix volatile object info
     */
    public NutanixVolatileObjectInfo setHostId(Long hostId) {
        this.hostId = hostId;
        return this;
    }

    /**
     * The output is split over several lines and ends with the superclass's own toString output.
     */
    @Override
    public String toString() {
        // Unset fields print as null; e.g. a new object gives diId=null, hostId=null and
        // activity=null before the superclass text.
        return "NutanixVolatileObjectInfo{" + "\n"
                + "diId=" + diId + ",\n"
                + " hostId=" + hostId + ",\n"
                + " activity=" + activity + "} " + super.toString();
    }
}
