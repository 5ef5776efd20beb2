/*
 * Hands back the stored result of a finished list or search operation; the work itself was done
 * earlier by the operation that registered it under the session. The static collect is shared with
 * ListFileSystemResultOperation and only needs a stored AbstractSessionContext.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;

import org.springframework.stereotype.Component;

/**
 * Collects the result of a list or search operation of a virtual mount session.
 */
@Component
public class VirtualMountListResultOperation extends AbstractItemRecoveryOperation {

    /**
     * The result of a finished list or search operation of the virtual mount session.
     */
    public FlrSessionListResult run(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        return collect(ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid), uuid, operationId);
    }

    static FlrSessionListResult collect(Object storedContext, String uuid, String operationId) throws RtsItemRecoveryServiceException {
        // An absent session and a stored value of another type both give the no-session error.
        if (!(storedContext instanceof AbstractSessionContext)) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", uuid));
        }
        AbstractSessionContext<?, ?> context = (AbstractSessionContext<?, ?>) storedContext;
        // Read under the session lock, the same lock the list and search operations hold while
        // they set an operation's outcome.
        synchronized (context.getLOCK()) {
            ItemRecoveryOperation operation = context.getOperations().get(operationId);
            if (operation == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.operation", operationId));
            }
            // A failed operation reports its recorded reason. One still queued or running has no
            // reason and gives the not-completed error, so callers poll until it succeeds.
            if (!operation.isSucceeded()) {
                throw new RtsItemRecoveryServiceException(operation.getReason() != null ? operation.getReason()
                        : Lang.get("services.rts.error.operation.not.completed", operationId));
            }
            if (!(operation.getResult() instanceof FlrSessionListResult)) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.olr.wrong.operation.result.type"));
            }
            return (FlrSessionListResult) operation.getResult();
        }
    }
}
