/*
 * The cause constructor takes its message from cause.toString(), or null when the cause is null.
 */
package com.company.product.api.services.agent;

/**
 * Checked exception that the VmAgentDiscovery calls throw; a failure's cause is kept.
 */
public class VmAgentDiscoveryException extends Exception {

    public VmAgentDiscoveryException(String message) {
        super(message);
    }

    public VmAgentDiscoveryException(Throwable cause) {
        super(cause);
    }
}
