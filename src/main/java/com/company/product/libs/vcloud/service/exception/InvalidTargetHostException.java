package com.company.product.libs.vcloud.service.exception;

/* SKELETON */
public class InvalidTargetHostException extends Exception {

    public InvalidTargetHostException() {
        super();
    }

    public InvalidTargetHostException(String message) {
        super(message);
    }

    public InvalidTargetHostException(Throwable cause) {
        super(cause);
    }

    public InvalidTargetHostException(String message, Throwable cause) {
        super(message, cause);
    }
}
