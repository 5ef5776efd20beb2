/*
 * Subclass of ProxmoxException, so any catch of ProxmoxException also takes it; it carries only a
 * message.
 */
package com.company.product.libs.proxmox.exception;

/**
 * The user is logged in but lacks the permission the call needs (HTTP 403).
 */
public class AccessForbiddenException extends ProxmoxException {

    private static final long serialVersionUID = 1L;

    public AccessForbiddenException(String message) {
        super(message);
    }
}
