package com.company.product.libs.vcloud.service.exception;

/* SKELETON */
public class AuthInvalidException extends Exception {

    public AuthInvalidException() {
        super();
    }

    public AuthInvalidException(String message) {
        super(message);
    }

    public AuthInvalidException(Throwable cause) {
        super(cause);
    }

    public AuthInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
