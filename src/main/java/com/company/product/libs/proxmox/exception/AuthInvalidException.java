/*
 * Subclass of ProxmoxException, so any catch of ProxmoxException also takes it; it carries only a
 * message.
 */
package com.company.product.libs.proxmox.exception;

/**
 * The server refused the user name or password (HTTP 401, or a failed ticket request).
 */
public class AuthInvalidException extends ProxmoxException {

    private static final long serialVersionUID = 1L;

    public AuthInvalidException(String message) {
        super(message);
    }
}
