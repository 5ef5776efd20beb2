/*
 * Fixes the status at 403, so callers supply only the message, which check takes from the reason
 * phrase.
 */
package com.company.product.libs.vcloud.service.exception;

/**
 * The user is known but lacks the rights the request needs (HTTP 403 without an error document
 * naming a missing entity).
 */
public class AccessForbiddenException extends HttpException {

    public AccessForbiddenException(String message) {
        super(403, message);
    }
}
