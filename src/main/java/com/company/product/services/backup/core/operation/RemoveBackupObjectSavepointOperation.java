package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.exception.BackupServiceException;

import org.springframework.stereotype.Component;

/**
 * This operation purpose is remove the backup object savepoints As save point, we represent the points stored in the
 * backup object. A single save point can be removed. <p>
 */
@Component("RemoveBackupObjectSavepointOperation")
public class RemoveBackupObjectSavepointOperation extends AbstractRemoveBackupObjectSavepointOperation {
    /**
     * Removes the provided savepoints
     *
     * @param request Operation parameter
     * @return Result of the removal
     * @throws BackupServiceException In case of unexpected error
     */
    public RemoveSavepointsResponse run(RemoveSavepointsRequest request) throws BackupServiceException {
        // All removal work happens in the shared base logic. This entry point only fixes its
        // second argument to false.
        return runInternal(request, false);
    }
}
