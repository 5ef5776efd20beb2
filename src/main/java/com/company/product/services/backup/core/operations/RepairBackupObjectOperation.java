/*
 * Marks a repair run as its own Operation subtype; the single constructor forwards both arguments
 * to Operation, with no checks or state of its own.
 */
package com.company.product.services.backup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * The running operation of the repair of a backup, registered under the item's VID so that a second
 * one can't start and a stop can find it. It adds nothing to Operation.
 */
public class RepairBackupObjectOperation extends Operation {
    public RepairBackupObjectOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
