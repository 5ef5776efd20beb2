/*
 * File-level session state built on AbstractSessionContext, where recovery counts as in progress
 * exactly when the base class reports a prolongable operation.
 */
package com.company.product.services.rts.filelevel.core.session;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.services.flr.core.model.AbstractSessionContext;

public class FileLevelSessionContext
        extends AbstractSessionContext<FileLevelSessionContext, FileLevelFlrSession> {

    /**
     * Returns this so that generic base-class methods typed on the context parameter yield
     * FileLevelSessionContext without casts.
     */
    @Override
    protected FileLevelSessionContext me() {
        return this;
    }

    public boolean isRecoveryInProgress() {
        return isProlongableOperationInProgress();
    }
}
