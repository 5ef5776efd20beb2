/*
 * Reports a failed tenant license operation, from a message or a wrapped cause; with a cause,
 * getMessage returns the cause's toString.
 */
package com.company.product.api.services.msptenantdata.tenantlicense;

/**
 * Checked exception that the TenantLicenseManagement calls throw; a failure's cause is kept.
 */
public class TenantLicenseManagementException extends Exception {

    public TenantLicenseManagementException(String message) {
        super(message);
    }

    public TenantLicenseManagementException(Throwable cause) {
        super(cause);
    }
}
