/*
 * Checked failure type of the tape device calls, made from a message or by wrapping a cause.
 */
package com.company.product.api.services.tape.device;

/**
 * Checked exception that the TapeDeviceManagement calls throw; a failure's cause is kept.
 */
public class TapeDeviceManagementException extends Exception {

    public TapeDeviceManagementException(String message) {
        super(message);
    }

    /**
     * Its message then comes from the cause.
     */
    public TapeDeviceManagementException(Throwable cause) {
        super(cause);
    }
}
