/*
 * Checked exception that carries only a message; a method that throws it must declare it on its
 * own, because a ProxmoxException clause does not cover it.
 */
package com.company.product.libs.proxmox.exception;

/**
 * The object asked for (a VM, storage, pool, network or snapshot) does not exist on the Proxmox VE
 * server. Callers catch it beside ProxmoxException, so it is not a subclass of it.
 */
public class ProxmoxNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProxmoxNotFoundException(String message) {
        super(message);
    }
}
