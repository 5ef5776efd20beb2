/*
 * Exception type for the repository maintenance calendar service. Its four constructors only
 * forward a message and a cause to GenericServiceException and add no state of their own.
 */
package com.company.product.services.backup.core.calendar;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the repository maintenance calendar service.
 */
public class RepoMaintenanceCalendarServiceException extends GenericServiceException {

    public RepoMaintenanceCalendarServiceException() {
        super();
    }

    public RepoMaintenanceCalendarServiceException(String message) {
        super(message);
    }

    public RepoMaintenanceCalendarServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RepoMaintenanceCalendarServiceException(Throwable cause) {
        super(cause);
    }
}
