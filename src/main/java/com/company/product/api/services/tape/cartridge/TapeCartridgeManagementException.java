/*
 * Checked failure type of the cartridge calls, built from a message or around a cause.
 */
package com.company.product.api.services.tape.cartridge;

/**
 * Checked exception that the TapeCartridgeManagement calls throw; a failure's cause is kept.
 */
public class TapeCartridgeManagementException extends Exception {

    public TapeCartridgeManagementException(String message) {
        super(message);
    }

    /**
     * Its message is then the cause's toString.
     */
    public TapeCartridgeManagementException(Throwable cause) {
        super(cause);
    }
}
