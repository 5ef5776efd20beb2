/*
 * Adds no state or behavior: the constructor passes uuid, name and progress listener straight to
 * Operation, so the type alone marks an operation as a package download.
 */
package com.company.product.services.transporter.storage.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * A running download of a transporter package; other threads that need the same package wait
 * for it and mirror its progress.
 */
public class DownloadTransporterPackageOperation extends Operation {
    public DownloadTransporterPackageOperation(String uuid, String name, ProgressListener progressListener) {
        super(uuid, name, progressListener);
    }
}
