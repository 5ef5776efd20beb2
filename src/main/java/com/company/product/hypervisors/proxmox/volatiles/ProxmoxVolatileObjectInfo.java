package com.company.product.hypervisors.proxmox.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

/**
 * Details kept for a Proxmox volatile object. They are stored as JSON in the volatile object's
 * data and read back with gson by the service integration, so renaming a field breaks reading data
 * that is already stored.
 */
public class ProxmoxVolatileObjectInfo extends AbstractVolatileObjectInfo {
    private Long diId;
    private Long hostId;

    private EventConstants.ACTIVITY activity;

    public ProxmoxVolatileObjectInfo() {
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
     * @return the proxmox volatile object info
     */
    public ProxmoxVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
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
     * @return the proxmox volatile object info
     */
    public ProxmoxVolatileObjectInfo setDiId(Long diId) {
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
     * @return the proxmox volatile object info
     */
    public ProxmoxVolatileObjectInfo setHostId(Long hostId) {
        this.hostId = hostId;
        return this;
    }

    /**
     * The output is split over several lines and ends with the superclass's own toString output.
     */
    @Override
    public String toString() {
        return "ProxmoxVolatileObjectInfo{" + "\n"
                + "diId=" + diId + ",\n"
                + " hostId=" + hostId + ",\n"
                + " activity=" + activity + "} " + super.toString();
    }
}
