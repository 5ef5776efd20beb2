/*
 * A static helper that runs an ExecuteClosure as the system user of a tenant. It wraps the closure
 * in a one-off RunAsClosure whose null result is discarded, so the switch and restore come from
 * runAsSystem.
 */
package com.company.product.services.authentication.runas.closures;

import com.company.product.services.core.closure.ExecuteClosure;

/**
 * Runs a lambda the way a {@link RunAsClosure} runs.
 */
public final class ClosureRunner {

    private ClosureRunner() {
    }

    /**
     * Runs the work as the system user of the given tenant.
     */
    public static void runAsSystem(ExecuteClosure closure, String tid) throws Exception {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                closure.execute();
                return null;
            }
        }.runAsSystem(tid);
    }
}
