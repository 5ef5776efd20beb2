/*
 * A distinct Operation subtype for refresh runs; its only member is a constructor that hands the
 * name and progress listener to Operation unchanged.
 */
package com.company.product.services.backup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * The running operation of the refresh of a repository, registered under the item's VID so that a second
 * one can't start and a stop can find it. It adds nothing to Operation.
 */
public class DiscoveryOperation extends Operation {
    public DiscoveryOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
