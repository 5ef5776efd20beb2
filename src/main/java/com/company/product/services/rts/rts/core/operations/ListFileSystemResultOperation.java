/*
 * Returns the listing held by a finished list operation of a session, looked up by session uuid
 * and operation id. The lookup and all its checks are shared with
 * VirtualMountListResultOperation.collect, which accepts any stored AbstractSessionContext.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;

import org.springframework.stereotype.Component;

/**
 * Collects the listing of a folder of the machine of an agent.
 */
@Component
public class ListFileSystemResultOperation extends AbstractItemRecoveryOperation {

    /**
     * The listing of a finished list operation of the session.
     */
    public FlrSessionListResult run(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        return VirtualMountListResultOperation.collect(ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid), uuid, operationId);
    }
}
