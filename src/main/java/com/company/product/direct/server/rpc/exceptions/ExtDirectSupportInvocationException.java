/*
 * Carries the failure of an invoked action method. dispatch builds it from the cause alone; the
 * Throwable-only constructor makes the message the cause's toString.
 */
package com.company.product.direct.server.rpc.exceptions;

/**
 * The called method failed; the cause is what it threw.
 */
public class ExtDirectSupportInvocationException extends Exception {

    public ExtDirectSupportInvocationException(String message) {
        super(message);
    }

    public ExtDirectSupportInvocationException(Throwable cause) {
        super(cause);
    }

    public ExtDirectSupportInvocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
