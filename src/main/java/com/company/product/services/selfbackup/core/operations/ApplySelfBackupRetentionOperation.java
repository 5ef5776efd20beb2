/*
 * Operation type for a retention run. It adds no behaviour to Operation and passes the name and
 * progress listener straight to it.
 */
package com.company.product.services.selfbackup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * A running removal of the self-backup savepoints beyond the retention.
 */
public class ApplySelfBackupRetentionOperation extends Operation {
    public ApplySelfBackupRetentionOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
