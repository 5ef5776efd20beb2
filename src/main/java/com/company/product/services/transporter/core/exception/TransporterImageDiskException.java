/*
 * Checked exception that carries only a message, for transporter image disk failures.
 */
package com.company.product.services.transporter.core.exception;

public class TransporterImageDiskException extends Exception {

    public TransporterImageDiskException(String message) {
        super(message);
    }

}
