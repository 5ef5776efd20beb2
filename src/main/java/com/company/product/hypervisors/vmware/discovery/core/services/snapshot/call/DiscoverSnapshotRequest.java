/*
 * Carries the inputs of one snapshot discovery call. The fields are final, set once in the
 * constructor and read back through plain getters, and nothing is validated or derived.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.snapshot.call;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.services.core.annotations.N;

import org.joda.time.DateTime;

/**
 * The snapshots with these uuids are to be found on the VM with this managed object id in the
 * datacenter, and recorded with the add date when one is given.
 */
public class DiscoverSnapshotRequest {

    private final String morId;
    private final Datacenter datacenter;
    /**
     * The array is stored and returned by the same reference it was passed with, so a caller that
     * changes it afterwards also changes this request.
     */
    private final String[] savepointUuids;
    private final DateTime savepointAddDate;

    /**
     * Only the add date is marked nullable; a null date means no date was given.
     */
    public DiscoverSnapshotRequest(String morId, Datacenter datacenter, String[] savepointUuids, @N DateTime savepointAddDate) {
        this.morId = morId;
        this.datacenter = datacenter;
        this.savepointUuids = savepointUuids;
        this.savepointAddDate = savepointAddDate;
    }

    public String getMorId() {
        return morId;
    }

    public Datacenter getDatacenter() {
        return datacenter;
    }

    public String[] getSavepointUuids() {
        return savepointUuids;
    }

    public DateTime getSavepointAddDate() {
        return savepointAddDate;
    }
}
