/*
 * Holds the cause of a failed move together with an alert string and a BasicEvent alarm, so that
 * whoever catches it can report both without rebuilding them.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * A move of a cartridge in a library failed: the cause, and the alert text and alarm that the
 * error processing made of it. The message is the alert text.
 */
public class TapeLibraryMoveCartridgeException extends TapeLibraryServiceException {

    private final String alert;
    private final BasicEvent alarm;

    /**
     * None of the three arguments is checked for null; each is kept exactly as given.
     */
    public TapeLibraryMoveCartridgeException(Throwable cause, String alert, BasicEvent alarm) {
        // The alert is passed up as the exception message and is also stored below for getAlert.
        super(alert, cause);
        this.alert = alert;
        this.alarm = alarm;
    }

    public String getAlert() {
        return alert;
    }

    public BasicEvent getAlarm() {
        return alarm;
    }
}
