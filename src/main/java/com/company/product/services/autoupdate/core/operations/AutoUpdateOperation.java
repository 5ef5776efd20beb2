/*
 * Adds no behaviour of its own: the name and progress listener go unchanged to Operation, and the
 * subclass type is what sets these operations apart.
 */
package com.company.product.services.autoupdate.core.operations;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * A registered step of the automatic update (downloading the installer, updating the remote
 * transporters), which a user can watch and stop.
 */
public class AutoUpdateOperation extends Operation {

    public AutoUpdateOperation(String name, @N ProgressListener progressListener) {
        super(name, progressListener);
    }
}
