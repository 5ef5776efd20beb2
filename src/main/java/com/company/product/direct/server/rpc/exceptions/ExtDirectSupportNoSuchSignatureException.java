/*
 * Signals that a call matches no method: an unknown action or method name, the wrong number of
 * arguments, or a method that cannot be invoked on the action's bean.
 */
package com.company.product.direct.server.rpc.exceptions;

/**
 * No method of the action has the name, or the parameters do not fit it.
 */
public class ExtDirectSupportNoSuchSignatureException extends Exception {

    public ExtDirectSupportNoSuchSignatureException(String message) {
        super(message);
    }

    public ExtDirectSupportNoSuchSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
