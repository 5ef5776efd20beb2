/*
 * Edits savepoints while holding exclusive EDIT locks on them. `updateSavepointInfo` loads one
 * savepoint and locks it. It rewrites its stored metadata only when the expiration date changes,
 * then sets policy, description and expiration and saves, all in a transaction rolled back on any
 * Throwable. `changeAllProtectedPolicySavepoint` turns vids into savepoint ids, loads the matching
 * savepoints and locks them all in one batch. It then clears their expiration and applies one
 * protected policy. Both wrap every failure in BackupServiceException and release only locks they
 * obtained.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.ChangeSavepointProtectedPolicyRequest;
import com.company.product.services.backup.core.call.UpdateSavepointInfoRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Savepoint management operations.
 *
 */
@Component("ManageSavepointOperation")
public class ManageSavepointOperation extends AbstractRepositoryOperation {

    /**
     * Operation lock owner.
     */
    protected static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Manage savepoint operation");

    /**
     * Update backupSavepoint info.
     *
     * @param request the request
     * @throws BackupServiceException the backup service exception
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateSavepointInfo(UpdateSavepointInfoRequest request) throws BackupServiceException {
        // Stays null until the lock call returns, so the finally block unlocks nothing when
        // loading or locking fails.
        LockResult lock = null;
        Savepoint savepoint = null;

        try {
            // Loaded before locking; the log below uses String.valueOf, so a null savepoint still
            // logs.
            savepoint = gr.get(Savepoint.class, request.getSavepointId());

            alerter.l7info("services.backup.update.savepoint.start", String.valueOf(savepoint), String.valueOf(request.getSavepointId()),
                request.getProtectedPolicy(), String.valueOf(request.getExpired()), String.valueOf(request.getDescription()));

            lock = lockService.lock(
                LockRequest.exclusive(savepoint, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.EDIT));

            // Checks that the lock was granted before any metadata or field is changed.
            LockUtils.assertLocked(lock);

            // update metadata
            if (!Objects.equals(savepoint.getExpirationDate(), request.getExpired())) {
                // the expiration date has changed, rewrite it in the savepoint metadata
                byte[] savepointMetadata = savepointService.editSavepointMetadata(new EditSavepointMetadataRequest(savepoint)
                        .setExpired(request.getExpired()));
                // When editing returns no metadata, the stored metadata is left as is, but the
                // expiration date is still set below.
                if (savepointMetadata != null) {
                    savepointService.updateSavepointMetadata(savepoint, savepointMetadata);
                    // Keeps the in-memory metadata in step with the stored bytes, decoded as
                    // UTF-8.
                    savepoint.setMetadata(new String(savepointMetadata, StandardCharsets.UTF_8));
                }
            }

            // These fields are always set. The metadata above is rewritten only when the savepoint's
            // expiration date differs from the requested one.
            savepoint.setProtectedPolicy(request.getProtectedPolicy())
                    .setDescription(request.getDescription())
                    .setExpirationDate(request.getExpired());

            // The saved instance replaces the local one, so the log line shows what was persisted.
            savepoint = gr.save(savepoint);
            alerter.l7info("services.savepoint.update.database.savepoint.metadata", savepoint.toString());
        } catch (Throwable t) {
            // The wrapped exception leaves the method, so the transaction rolls back under
            // rollbackFor Throwable.
            throw new BackupServiceException(t);
        } finally {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    public void changeAllProtectedPolicySavepoint(ChangeSavepointProtectedPolicyRequest request) throws BackupServiceException {
        LockContainer locks = null;
        try {
            // Only the second element of each decoded vid pair is used, as the savepoint id
            // matched by the filter below.
            List<Long> savepointIdList = request.getVidList().stream()
                    .map(vid -> InventoryTypeService.fromVid(vid).getTwo()).collect(Collectors.toList());

            Filter filter = Filter.create(FilterCriterion.create("backupObjectSavepointId", FilterCriterion.TYPE.IN, savepointIdList));

            List<Savepoint> sps = this.gr.getList(Savepoint.class, filter).getList();

            // With no matching savepoints, nothing is locked; locks stays null and the finally
            // block skips unlocking.
            if(CollectionUtils.isNullOrEmpty(sps)){
                return;
            }

            List<LockRequest> savepointsToLock = new ArrayList<>();
            sps.forEach(sp -> savepointsToLock.add(
                    LockRequest.exclusive(sp, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.EDIT)));

            // All savepoints are requested in one batch, and nothing is edited unless the whole
            // batch is confirmed locked.
            locks = lockService.lock(savepointsToLock, null);
            LockUtils.assertLocked(locks);

            // Every matched savepoint loses its expiration date and takes the requested policy;
            // unlike `updateSavepointInfo`, no metadata is rewritten.
            sps.forEach(sp -> sp.setExpirationDate(null).setProtectedPolicy(request.getProtectedPolicy()));
            gr.save(sps);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        } finally {
            if (locks != null) {
                lockService.unlock(locks);
            }
        }
    }
}
