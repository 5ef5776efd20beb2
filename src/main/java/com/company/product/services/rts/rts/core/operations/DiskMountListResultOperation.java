/*
 * Reads back the result of a disk mount session's prepare operation from the item recovery store
 * and turns it into a PrepareDisksResponse. Each missing piece raises an
 * RtsItemRecoveryServiceException: the session, the operation, or its success.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;

import org.springframework.stereotype.Component;

/**
 * Collects the disks a disk mount session prepared.
 */
@Component
public class DiskMountListResultOperation extends AbstractItemRecoveryOperation {

    /**
     * The disks a disk mount session found once its prepare operation has succeeded.
     */
    public PrepareDisksResponse run(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        DiskMountSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
        if (context == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", uuid));
        }
        // The operation map and the operation's status are read under the context's LOCK, the same
        // lock other operations hold while they write these.
        synchronized (context.getLOCK()) {
            ItemRecoveryOperation operation = context.getOperations().get(operationId);
            if (operation == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.operation", operationId));
            }
            // A failed operation reports its own reason; one with no reason set, such as one still
            // running, gets the not-completed message instead.
            if (!operation.isSucceeded()) {
                throw new RtsItemRecoveryServiceException(operation.getReason() != null ? operation.getReason()
                        : Lang.get("services.rts.error.operation.not.completed", operationId));
            }
            // The result must be a VirtualMountOpenResult or null. A missing result or disk array
            // gives an empty array, never null.
            VirtualMountOpenResult result = (VirtualMountOpenResult) operation.getResult();
            return new PrepareDisksResponse().setObjects(result == null || result.getDisks() == null
                    ? new VirtualMountDisk[0] : result.getDisks());
        }
    }
}
