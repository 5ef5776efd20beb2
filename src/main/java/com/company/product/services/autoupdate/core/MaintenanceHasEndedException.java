/*
 * Takes only a message, handed to AutoUpdateManagementException, so it is caught wherever that
 * type is handled.
 */
package com.company.product.services.autoupdate.core;

import com.company.product.api.services.autoupdate.AutoUpdateManagementException;

/**
 * The maintenance of the license is over, so the product may not be updated. It reaches the API caller as it is.
 */
public class MaintenanceHasEndedException extends AutoUpdateManagementException {

    public MaintenanceHasEndedException(String message) {
        super(message);
    }
}
