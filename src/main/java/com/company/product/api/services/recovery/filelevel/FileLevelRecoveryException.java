/*
 * Because it extends Exception rather than RuntimeException, the compiler makes every caller of a
 * file level recovery call catch or declare it.
 */
package com.company.product.api.services.recovery.filelevel;

/**
 * Checked exception that the FileLevelRecoveryManagement calls throw; a failure's cause is kept.
 */
public class FileLevelRecoveryException extends Exception {

    public FileLevelRecoveryException(String message) {
        super(message);
    }

    public FileLevelRecoveryException(Throwable cause) {
        super(cause);
    }
}
