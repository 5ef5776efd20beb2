/*
 * Immutable: the constructor fixes the RESULT and there is no setter, so whatever is passed, null
 * included, is what getResult returns.
 */
package com.company.product.hypervisors.vmware.util;

/**
 * How waiting for VMware Tools to run in a guest ended: they run, the wait was stopped, the time
 * ran out, or they do not run.
 */
public class WaitForToolsResponse {

    public enum RESULT {
        RUNNING, STOPPED, TIMEOUT, NOT_RUNNING
    }

    private final RESULT result;

    public WaitForToolsResponse(RESULT result) {
        this.result = result;
    }

    public RESULT getResult() {
        return result;
    }
}
