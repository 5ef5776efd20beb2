package com.company.product.libs.vcloud.service.exception;

/* SKELETON */
public class AccessForbiddenException extends Exception {

    public AccessForbiddenException() {
        super();
    }

    public AccessForbiddenException(String message) {
        super(message);
    }

    public AccessForbiddenException(Throwable cause) {
        super(cause);
    }

    public AccessForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }
}
