/*
 * Immutable holder of one RESULT, fixed at construction. Nothing rejects a null result, so
 * getResult can return null.
 */
package com.company.product.hypervisors.hyperv.util;

/**
 * How waiting for the Integration Services of a guest ended: they are available, the wait was
 * stopped, or the time ran out, with the guest operating system booted or not.
 */
public class WaitForIntegrationToolsAvailableResponse {

    public enum RESULT {
        AVAILABLE, STOPPED, OS_BOOTED, OS_BOOT_TIMEOUT
    }

    private final RESULT result;

    public WaitForIntegrationToolsAvailableResponse(RESULT result) {
        this.result = result;
    }

    public RESULT getResult() {
        return result;
    }
}
