/*
 * Reports a failure in tracking unsupported-version alarms; the four constructors pass message and
 * cause to GenericServiceException.
 */
package com.company.product.services.alarmTracking.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure tracking the alarms of unsupported versions.
 */
public class AlarmTrackingServiceException extends GenericServiceException {

    public AlarmTrackingServiceException() {
        super();
    }

    public AlarmTrackingServiceException(String message) {
        super(message);
    }

    public AlarmTrackingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlarmTrackingServiceException(Throwable cause) {
        super(cause);
    }
}
