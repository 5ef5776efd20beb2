package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Locking operations for backup repositories, backup objects and savepoints.
 *
 */
@Component("ManageBackupLockingOperation")
public class ManageBackupLockingOperation extends AbstractRepositoryOperation {

    /**
     * The lock backup repository for processing.
     *
     * @param br         the br
     * @param owner      the lock owner
     * @param exclusive  the is exclusive
     * @param bindToThread bind to caller thread
     * @param lockReason the lock reason
     * @return the lock container
     * @throws BackupServiceException the backup service exception
     */
    public LockContainer lockBackupRepositoryForProcessing(BackupRepository br, LockOwner owner,
            boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        // Every failure, unchecked ones included, is wrapped in BackupServiceException, so callers
        // handle a single exception type.
        try {
            return lock(br, owner, exclusive, bindToThread, lockReason);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }
    
    /**
     * The lock backup object for processing.
     *
     * @param bo         the bo
     * @param owner      the lock owner
     * @param exclusive the exclusive
     * @param bindToThread bind to caller thread
     * @param lockReason the lock reason
     * @return the lock container
     * @throws BackupServiceException the backup service exception
     */
    public LockContainer lockBackupObjectForProcessing(BackupObject bo, LockOwner owner,
            boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        // Same wrapping rule as for repositories: any Throwable becomes a BackupServiceException.
        try {
            return lock(bo, owner, exclusive, bindToThread, lockReason);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Lock savepoint for processing.
     *
     * @param sp         the savepoint
     * @param bo         the backup object
     * @param owner      the lock owner
     * @param exclusive the exclusive
     * @param bindToThread bind to caller thread
     * @param lockReason the lock reason
     * @return the lock container
     * @throws BackupServiceException the backup service exception
     */
    public LockContainer lockSavepointForProcessing(Savepoint sp, BackupObject bo, LockOwner owner,
            boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        try {
            // The savepoint and its backup object are passed together to one lock call. Failures
            // are wrapped like the other lock methods.
            return lock(sp, bo, owner, exclusive, bindToThread, lockReason);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Lock exclusively repository for processing.
     *
     * @param repositories the repositories
     * @param actionName   the action name
     * @param lockReason   the lock reason
     * @return the lock container
     * @throws BackupServiceException the backup service exception
     */
    public LockContainer lockExclusivelyRepositoryForProcessing(List<BackupRepository> repositories, String actionName,
            LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        try {
            // actionName is a message key. It is resolved through Lang to label the lock owner,
            // and all repositories are locked exclusively in one call.
            return lockExclusively(repositories, toLockOwner(Lang.get(actionName)), lockReason);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

}
