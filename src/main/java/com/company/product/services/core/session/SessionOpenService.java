/*
 * Opens a recovery session of one kind for a given context and operation. The implementation
 * reports item progress to the listener and signals failure through ItemRecoveryServiceException.
 */
package com.company.product.services.core.session;

import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;

import java.util.List;

/**
 * Opens a recovery session of one kind: T is its context, S the session it opens.
 */
public interface SessionOpenService<T, S> {

    /**
     * appScan is a boxed Boolean, so callers may pass null as well as true or false.
     */
    void openSession(T sessionContext, ItemRecoveryOperation operation, ItemProgressListener progressListener,
                     Boolean appScan, FlrConstants.APP_TYPE applicationType, List<String> originalDriveUuids)
            throws ItemRecoveryServiceException;
}
