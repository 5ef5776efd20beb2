/*
 * Mirrors the four constructors of GenericServiceException, so calendar failures can be raised
 * with a message, a wrapped cause, both or neither.
 */
package com.company.product.services.autoupdate.core.calendar;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure building the calendar of automatic updates.
 */
public class AutoUpdateCalendarServiceException extends GenericServiceException {

    public AutoUpdateCalendarServiceException() {
        super();
    }

    public AutoUpdateCalendarServiceException(String message) {
        super(message);
    }

    public AutoUpdateCalendarServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AutoUpdateCalendarServiceException(Throwable cause) {
        super(cause);
    }
}
