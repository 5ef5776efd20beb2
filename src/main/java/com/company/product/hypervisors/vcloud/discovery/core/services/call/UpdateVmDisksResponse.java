/*
 * Pairs a support verdict with a warning about a VM's disks. Both values are fixed in the
 * constructor and only read afterwards, so one instance always gives the same answer.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.call;

/**
 * Whether the disks of a vCloud VM let it be protected, and what to warn about when they do.
 */
public class UpdateVmDisksResponse {

    /**
     * SUPPORTED is the one verdict under which protection goes ahead; each other value names the
     * disk condition that stops it.
     */
    public enum VM_DISKS_NOT_SUPPORTED {
        SUPPORTED,
        ALL_INDEPENDENT_OR_RDM_PHYSICAL,
        ONE_DISK_AT_PMEM_DATASTORE,
        ALL_TOO_LARGE_AND_LOW_HOST_VERSION
    }

    /**
     * NO_WARNING means there is nothing to report. The other two values match verdicts that lack
     * the ALL_ prefix.
     */
    public enum VM_DISKS_WARNING {
        NO_WARNING,
        INDEPENDENT_OR_RDM_PHYSICAL,
        TOO_LARGE_AND_LOW_HOST_VERSION
    }

    private final VM_DISKS_NOT_SUPPORTED vmSupported;
    private final VM_DISKS_WARNING vmWarning;

    public UpdateVmDisksResponse(VM_DISKS_NOT_SUPPORTED vmSupported, VM_DISKS_WARNING vmWarning) {
        this.vmSupported = vmSupported;
        this.vmWarning = vmWarning;
    }

    public VM_DISKS_NOT_SUPPORTED getVmSupported() {
        return vmSupported;
    }

    public VM_DISKS_WARNING getVmWarning() {
        return vmWarning;
    }
}
