/*
 * Adds export state to the file-level session context: the share account used by the last export
 * and a running-operation flag. Setters return the context so that calls can be chained.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.services.credential.dto.CredentialDto;

/**
 * The context of a file-level recovery session on a backup of a machine: besides the base state,
 * the share account of the last export and whether an export runs.
 */
public class FlrSessionContext extends AbstractFlrSessionContext<FlrSessionContext> {

    /**
     * Volatile, as is the flag below, so that a value set by one thread is seen by others without
     * taking the session lock.
     */
    private volatile CredentialDto cifsCredentials;
    private volatile boolean runningOperation;

    public FlrSessionContext() {
    }

    public FlrSessionContext(String uuid) {
        // Sets the inherited uuid field directly; the no-argument constructor leaves it unset.
        this.uuid = uuid;
    }

    @Override
    protected FlrSessionContext me() {
        // Lets inherited chaining setters return the concrete FlrSessionContext type.
        return this;
    }

    public CredentialDto getCifsCredentials() {
        return cifsCredentials;
    }

    public FlrSessionContext setCifsCredentials(CredentialDto cifsCredentials) {
        this.cifsCredentials = cifsCredentials;
        return this;
    }

    public boolean isRunningOperation() {
        return runningOperation;
    }

    public FlrSessionContext setRunningOperation(boolean runningOperation) {
        this.runningOperation = runningOperation;
        return this;
    }
}
