/*
 * Operation subtype for migrating a repository; it only passes the name and progress listener to
 * Operation.
 */
package com.company.product.services.backup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

public class MigrateRepositoryOperation extends Operation {
    public MigrateRepositoryOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
