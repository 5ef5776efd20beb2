/*
 * Has only a cause constructor, so every instance wraps another throwable and takes its message
 * from that throwable's toString.
 */
package com.company.product.api.hypervisors.vmware.transporter;

/**
 * Checked exception that the VmwareTransporterManagement calls throw; a failure's cause is kept.
 */
public class VmwareTransporterManagementException extends Exception {

    public VmwareTransporterManagementException(Throwable cause) {
        super(cause);
    }
}
