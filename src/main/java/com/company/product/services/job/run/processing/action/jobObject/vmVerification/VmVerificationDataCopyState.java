/*
 * Immutable holder for the created VM's identifier: the constructor sets it once, it is only read
 * back, and it is not checked, so it may be null.
 */
package com.company.product.services.job.run.processing.action.jobObject.vmVerification;

/**
 * Run state left by the data copy of a VM verification: the identifier of the VM the plugin
 * created to boot the backup, for the verification and its cleanup.
 */
public class VmVerificationDataCopyState {

    private final String createdVirtualMachineIdentifier;

    public VmVerificationDataCopyState(String createdVirtualMachineIdentifier) {
        this.createdVirtualMachineIdentifier = createdVirtualMachineIdentifier;
    }

    public String getCreatedVirtualMachineIdentifier() {
        return createdVirtualMachineIdentifier;
    }
}
