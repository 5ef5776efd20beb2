package com.company.product.libs.vcloud.service.exception;


/**
 * The configured address does not lead to a vCloud Director API: the server answers, but not as
 * vCloud Director does.
 */
public class InvalidTargetHostException extends VcloudDirectorIoException {

    public InvalidTargetHostException(String message) {
        super(message);
    }

    public InvalidTargetHostException(String message, Throwable cause) {
        super(message, cause);
    }
}
