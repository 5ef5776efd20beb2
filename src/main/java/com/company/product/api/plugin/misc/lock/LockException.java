/*
 * A checked exception that only wraps a cause; its message is the cause's toString.
 */
package com.company.product.api.plugin.misc.lock;

/**
 * Thrown when a Lock cannot be taken.
 */
public class LockException extends Exception {

    public LockException(Throwable cause) {
        super(cause);
    }
}
