/*
 * Checked exception for the tenant statistics calls, built from either a message or a wrapped
 * cause; both constructors pass straight to Exception.
 */
package com.company.product.api.services.msptenantdata.tenantstatistic;

/**
 * Checked exception that the TenantStatisticManagement calls throw; a failure's cause is kept.
 */
public class TenantStatisticManagementException extends Exception {

    public TenantStatisticManagementException(String message) {
        super(message);
    }

    public TenantStatisticManagementException(Throwable cause) {
        super(cause);
    }
}
