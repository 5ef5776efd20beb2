/*
 * Immutable holder of one Boolean, set in the constructor and read through getFree.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

/**
 * Kept in the job object run context: whether the host that verifies the VM runs a free ESXi
 * license, which rules out the verification.
 */
public class TargetHostLicenseState {

    /**
     * Boxed, so it may be null; callers must check before unboxing.
     */
    private final Boolean free;

    public TargetHostLicenseState(Boolean free) {
        this.free = free;
    }

    public Boolean getFree() {
        return free;
    }
}
