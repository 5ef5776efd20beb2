/*
 * Marks a session context as belonging to file-system recovery on a backed-up machine, binding the
 * session type to FlrSession.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.flr.FlrSession;

/**
 * The context of a recovery session on the file systems of a backed-up machine.
 */
public abstract class AbstractFlrSessionContext<T extends AbstractFlrSessionContext<T>> extends AbstractSessionContext<T, FlrSession> {

    /**
     * A recovery counts as in progress while a download, forward or recovery of the session runs.
     */
    public boolean isRecoveryInProgress() {
        // Gives the same answer as the base class's prolongable-operation check; the two never
        // differ.
        return isProlongableOperationInProgress();
    }
}
