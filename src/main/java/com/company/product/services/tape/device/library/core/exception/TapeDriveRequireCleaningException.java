/*
 * Pairs a message with the Drive it concerns, so a handler can reach that drive through getDrive
 * instead of parsing the text.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * A drive reported that it needs cleaning before it can be used: the drive.
 */
public class TapeDriveRequireCleaningException extends TapeLibraryServiceException {

    /**
     * Assigned once in the constructor; a null drive is not rejected, so getDrive can return null.
     */
    private final Drive drive;

    public TapeDriveRequireCleaningException(String message, Drive drive) {
        super(message);
        this.drive = drive;
    }

    public Drive getDrive() {
        return drive;
    }
}
