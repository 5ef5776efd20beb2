/*
 * Signals a failed recovery step as an unchecked exception tagged with an ExceptionCode. Each
 * constructor sets the final code once, and Lombok adds getCode to read it.
 */
package com.company.product.api.services.recovery.data;

import lombok.Getter;

/**
 * Unchecked failure of a recovery step (a script run, an upload), with the kind of failure.
 */
@Getter
public class CommonException extends RuntimeException {

    private final ExceptionCode code;

    public CommonException(ExceptionCode code, String message) {
        super(message);
        this.code = code;
    }

    public CommonException(ExceptionCode code, Throwable cause) {
        super(cause);
        this.code = code;
    }
}
