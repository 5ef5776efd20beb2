/*
 * Carries the diId, the host id and the activity of a Hyper-V volatile object, on top of the
 * fields kept by AbstractVolatileObjectInfo. All three start null and are filled by chained
 * setters.
 */
package com.company.product.hypervisors.hyperv.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

/**
 * Details kept for a Hyperv volatile object. They are stored as JSON in the volatile object's
 * data and read back with gson by the service integration, so renaming a field breaks reading data
 * that is already stored.
 */
public class HypervVolatileObjectInfo extends AbstractVolatileObjectInfo {
    /**
     * Both ids are boxed, so a value absent from the stored JSON stays null rather than becoming
     * 0.
     */
    private Long diId;
    private Long hostId;

    /**
     * With gson's default enum handling this is stored as the constant name, so renaming a
     * constant also breaks reading stored data.
     */
    private EventConstants.ACTIVITY activity;

    /**
     * gson uses a no-argument constructor when one exists, so the fields stay null until the
     * stored JSON supplies them.
     */
    public HypervVolatileObjectInfo() {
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
     * @return the hyperv volatile object info
     */
    public HypervVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        // Each setter returns this so calls chain, e.g. new
        // HypervVolatileObjectInfo().setDiId(diId).setHostId(hostId).setActivity(activity).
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
     * @return the hyperv volatile object info
     */
    public HypervVolatileObjectInfo setDiId(Long diId) {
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
     * @return the hyperv volatile object info
     */
    public HypervVolatileObjectInfo setHostId(Long hostId) {
        this.hostId = hostId;
        return this;
    }

    /**
     * The output is split over several lines and ends with the superclass's own toString output.
     */
    @Override
    public String toString() {
        return "HypervVolatileObjectInfo{" + "\n"
                + "diId=" + diId + ",\n"
                + " hostId=" + hostId + ",\n"
                + " activity=" + activity + "} " + super.toString();
    }
}
