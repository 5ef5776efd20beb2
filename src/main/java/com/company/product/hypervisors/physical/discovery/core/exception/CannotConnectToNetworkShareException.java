/*
 * Checked exception for a machine that could not reach a network share; the share path is both the
 * exception message and a field that callers read back through getSharePath.
 */
package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * The machine could not reach the network share at sharePath.
 */
public class CannotConnectToNetworkShareException extends Exception {

    private final String sharePath;

    public CannotConnectToNetworkShareException(String sharePath) {
        super(sharePath);
        this.sharePath = sharePath;
    }

    public String getSharePath() {
        return sharePath;
    }
}
