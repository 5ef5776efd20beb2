/*
 * A checked exception with two constructors, one for a message and one wrapping a cause.
 */
package com.company.product.api.plugin.misc;

/**
 * Checked exception of the plugin calls; a failure's cause is kept.
 */
public class GenericException extends Exception {

    public GenericException(String message) {
        super(message);
    }

    /**
     * As with Exception(Throwable), the message becomes the cause's toString.
     */
    public GenericException(Throwable cause) {
        super(cause);
    }
}
