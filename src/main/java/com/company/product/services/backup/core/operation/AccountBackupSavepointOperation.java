/*
 * Creates a savepoint for a backup object while holding a shared lock on it. The object is
 * reattached, locked with a localized owner text and the CREATE_SAVEPOINT reason, and then
 * backupDiscoveryService discovers the savepoint against the given target storage; the result is
 * wrapped in a response. Any Throwable becomes a BackupServiceException, and the lock is released
 * in the finally block.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointResponse;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.stereotype.Component;

@Component("AccountBackupSavepointOperation")
public class AccountBackupSavepointOperation extends AbstractRepositoryOperation {


	/////////////////////////////////
	// BACKUP OBJECT SAVEPOINT - CREATE
	/////////////////////////////////

	public AccountBackupObjectSavepointResponse run(AccountBackupObjectSavepointRequest request) throws BackupServiceException {
		// Only the savepoint, backup object and actual target storage are taken from the request.
		return doCreateBackupObjectSavepoint(request.getSp(), request.getBo(), request.getActualTargetStorage());
	}

	private AccountBackupObjectSavepointResponse doCreateBackupObjectSavepoint(AbstractPluginSavepoint savepoint, BackupObject boArg,
	                                                                           BackupRepository actualTargetStorage) throws BackupServiceException {
		// If a failure happens before lockShared returns, unlock in the finally block receives
		// this null.
		LockContainer lock = null;
		try {
			BackupObject bo = gr.reattach(boArg);
			LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.sp.create"));
			// create savepoint: lock sharedly
			lock = lockShared(bo, owner, LockingConstants.LOCK_REASON.CREATE_SAVEPOINT);
			Savepoint sp = backupDiscoveryService.discoverBackupObjectSavepoint(bo, savepoint, actualTargetStorage);
			return new AccountBackupObjectSavepointResponse().setSp(sp);
		} catch (Throwable t) {
			// Lock, discovery and reattach failures all reach the caller as a
			// BackupServiceException.
			throw new BackupServiceException(t);
		} finally {
			lockService.unlock(lock);
		}
	}

}
