/*
 * Registers a backup found in a repository as a backup object: it reattaches the requested
 * repository, holds a shared repository lock while backupDiscoveryService discovers the object
 * from the request's backup, and returns that object in the response. The lock is released in the
 * finally block whatever happens, and every failure leaves as a BackupServiceException.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.AccountBackupObjectRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectResponse;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.stereotype.Component;

@Component("AccountBackupObjectOperation")
public class AccountBackupObjectOperation extends AbstractRepositoryOperation {


	/////////////////////////////////
	// BACKUP OBJECT - CREATE
	/////////////////////////////////

	public AccountBackupObjectResponse run(AccountBackupObjectRequest request) throws BackupServiceException {
		// Null until locking succeeds; the finally block hands it to unlock in every case,
		// including when reattach throws first.
		LockContainer lock = null;
		try {
			BackupRepository br = gr.reattach(request.getBr());
			LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.bo.create"));
			// create backup object: lock the repository sharedly, so a maintenance or a removal
			// can't run meanwhile but other jobs can write
			lock = lockShared(br, owner, LockingConstants.LOCK_REASON.CREATE_BACKUP_OBJECT);
			BackupObject bo = backupDiscoveryService.discoverBackupObject(br, request.getBackup());
			return new AccountBackupObjectResponse().setBo(bo);
		} catch (Throwable t) {
			// Any Throwable is wrapped, so a BackupServiceException from below arrives wrapped a
			// second time with the original as its cause.
			throw new BackupServiceException(t);
		} finally {
			lockService.unlock(lock);
		}
	}

}
