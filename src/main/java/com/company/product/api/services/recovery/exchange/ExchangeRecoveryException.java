/*
 * Has two constructors: one keeps only a message, and the other wraps a cause, whose toString
 * becomes this exception's message.
 */
package com.company.product.api.services.recovery.exchange;

/**
 * Checked exception that the ExchangeRecoveryManagement calls throw; a failure's cause is kept.
 */
public class ExchangeRecoveryException extends Exception {

    public ExchangeRecoveryException(String message) {
        super(message);
    }

    public ExchangeRecoveryException(Throwable cause) {
        super(cause);
    }
}
