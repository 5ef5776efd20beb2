/*
 * A GenericServiceException for maintenance failures; its four constructors pass a message, a
 * cause, both or neither to the superclass. CheckApplicationHasEnoughMemoryOperation wraps any
 * failure in it.
 */
package com.company.product.services.util.maintenance.core;

import com.company.product.services.core.service.GenericServiceException;

public class MaintenanceServiceException extends GenericServiceException {

    public MaintenanceServiceException() {
        super();
    }

    public MaintenanceServiceException(String message) {
        super(message);
    }

    public MaintenanceServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MaintenanceServiceException(Throwable cause) {
        super(cause);
    }
}
