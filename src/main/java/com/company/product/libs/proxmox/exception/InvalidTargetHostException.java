/*
 * Subclass of ProxmoxException, so any catch of ProxmoxException also takes it; it carries only a
 * message text.
 */
package com.company.product.libs.proxmox.exception;

/**
 * The node the call is addressed to is unknown to the Proxmox VE server or cannot be reached from it.
 */
public class InvalidTargetHostException extends ProxmoxException {

    private static final long serialVersionUID = 1L;

    public InvalidTargetHostException(String message) {
        super(message);
    }
}
