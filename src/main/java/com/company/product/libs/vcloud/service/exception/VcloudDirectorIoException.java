package com.company.product.libs.vcloud.service.exception;

/* SKELETON */
public class VcloudDirectorIoException extends Exception {

    public VcloudDirectorIoException() {
        super();
    }

    public VcloudDirectorIoException(String message) {
        super(message);
    }

    public VcloudDirectorIoException(Throwable cause) {
        super(cause);
    }

    public VcloudDirectorIoException(String message, Throwable cause) {
        super(message, cause);
    }
}
