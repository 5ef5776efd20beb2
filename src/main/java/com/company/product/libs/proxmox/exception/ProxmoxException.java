/*
 * Checked base of the Proxmox errors in this package; its constructors let a caller keep a
 * message, wrap a lower failure as the cause, or both.
 */
package com.company.product.libs.proxmox.exception;

/**
 * A failed call to the Proxmox VE API: the server answered with an error, or it could not be
 * reached or understood.
 */
public class ProxmoxException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProxmoxException(String message) {
        super(message);
    }

    public ProxmoxException(Throwable cause) {
        super(cause);
    }

    public ProxmoxException(String message, Throwable cause) {
        super(message, cause);
    }
}
