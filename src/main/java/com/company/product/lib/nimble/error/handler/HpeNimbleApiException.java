package com.company.product.lib.nimble.error.handler;

import lombok.Getter;

/**
 * A failed call to the HPE Nimble Storage REST API, by kind: the credentials were refused
 * (UNAUTHENTICATED), the user lacks the permission (UNAUTHORIZED), the array cannot be reached
 * (SERVICE_UNAVAILABLE), the object is not there (NOT_FOUND), or the array refused the call
 * (REQUEST_FAILED).
 */
@Getter
public class HpeNimbleApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum ExceptionType {
        UNAUTHENTICATED,
        UNAUTHORIZED,
        SERVICE_UNAVAILABLE,
        NOT_FOUND,
        REQUEST_FAILED
    }

    private final ExceptionType type;

    public HpeNimbleApiException(ExceptionType type, String message) {
        super(message);
        this.type = type;
    }

    public HpeNimbleApiException(ExceptionType type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }
}
