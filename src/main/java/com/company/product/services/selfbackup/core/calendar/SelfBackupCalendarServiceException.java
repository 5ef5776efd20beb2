/*
 * The self-backup calendar's subtype of GenericServiceException. Its four constructors forward any
 * message and cause to the superclass without change.
 */
package com.company.product.services.selfbackup.core.calendar;

import com.company.product.services.core.service.GenericServiceException;

public class SelfBackupCalendarServiceException extends GenericServiceException {

    public SelfBackupCalendarServiceException() {
        super();
    }

    public SelfBackupCalendarServiceException(String message) {
        super(message);
    }

    public SelfBackupCalendarServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SelfBackupCalendarServiceException(Throwable cause) {
        super(cause);
    }
}
