/*
 * Checked exception for Nutanix transporter management, made only from a cause; unlike the
 * discovery exceptions, it has no message-only constructor.
 */
package com.company.product.api.hypervisors.nutanix.transporter;

/**
 * Checked exception that the NutanixTransporterManagement calls throw; a failure's cause is kept.
 */
public class NutanixTransporterManagementException extends Exception {

    public NutanixTransporterManagementException(Throwable cause) {
        super(cause);
    }
}
