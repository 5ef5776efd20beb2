/*
 * Fixes the status at 401; the caller supplies only the message text.
 */
package com.company.product.libs.vcloud.service.exception;

/**
 * The vCloud Director refused the credentials or the session (HTTP 401).
 */
public class AuthInvalidException extends HttpException {

    public AuthInvalidException(String message) {
        super(401, message);
    }
}
