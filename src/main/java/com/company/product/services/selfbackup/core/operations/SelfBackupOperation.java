/*
 * Operation type for a self backup or restore. It adds no behaviour to Operation and passes the
 * name and progress listener straight to it.
 */
package com.company.product.services.selfbackup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * A running self backup or restore; stopping it goes through its progress listener.
 */
public class SelfBackupOperation extends Operation {
    public SelfBackupOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
