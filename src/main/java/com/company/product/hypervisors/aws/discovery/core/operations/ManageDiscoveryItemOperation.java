/*
 * Persists changes to AWS discovery items while keeping a pending edit that can later be applied
 * or undone. create builds and saves a new item together with its StateInfo. update and rollback
 * reattach the given item, hold an exclusive lock on it while they change it, and release the lock
 * in finally. An edit either goes through applyEditChanges at once or waits under CHANGE_PENDING,
 * and rollback undoes a waiting edit with rollbackEditChanges and then sets the item's state back
 * to OK.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.CreateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.UpdateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryItemServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, edits and rolls back AWS discovery items.
 *
 * @see AwsDiscoveryItem
 */
@Component("AwsManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractAwsDiscoveryOperation {

    /**
     * Used by rollback to set the item's state once its settings are restored.
     */
    @Autowired
    private AwsDiscoveryItemService awsDiscoveryItemService;

    /**
     * A new item starts in the after-creation state, so refresh treats it as create-pending and
     * removes its contents if the first discovery fails.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public AwsDiscoveryItem create(CreateAwsDiscoveryItemRequest request) {
        // A null type defaults to NORMAL, and the regions are copied into a new list, so later
        // changes to the request's list do not reach the item; a null list becomes an empty one.
        AwsDiscoveryItem di = new AwsDiscoveryItem()
                .setName(request.getName())
                .setType(request.getType() == null ? AwsDiscoveryItem.TYPE.NORMAL : request.getType())
                .setAccessKey(request.getAccessKey())
                .setSecretAccessKey(request.getSecretAccessKey())
                .setRegions(request.getRegions() == null ? new ArrayList<>() : new ArrayList<>(request.getRegions()))
                .setStateInfo(StateInfo.createAfterInitialCreationState())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false);
        // Changes are applied at once because there is no earlier state to roll back to.
        di.applyEditChanges();
        di = gr.save(di);
        // The StateInfo is saved on its own after the item, taken from the item returned by save.
        gr.save(di.getStateInfo());

        return di;
    }

    /**
     * Critical changes (keys, regions) of an item already discovered wait as CHANGE_PENDING until
     * the next refresh succeeds; a rename is applied at once.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public AwsDiscoveryItem update(UpdateAwsDiscoveryItemRequest request) throws LockServiceException {
        LockResult lock = null;

        try {
            // The request's item is reattached before locking, and every change below is made
            // while the EDIT lock is held.
            AwsDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            lock = lockExclusively(di, LockOwner.create(Lang.get("aws.services.discovery.item.lock.update")),
                    LockingConstants.LOCK_REASON.EDIT);

            // Every edit clears the state alert, whichever branch below is taken.
            di.setName(request.getName())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey())
                    .setRegions(request.getRegions() == null ? new ArrayList<>() : new ArrayList<>(request.getRegions()))
                    .getStateInfo()
                    .setAlert(null);

            // For example, new keys on an item whose creation is still pending are applied here at
            // once, while the same keys on an item already discovered only set CHANGE_PENDING
            // without calling applyEditChanges.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                di.applyEditChanges();
            } else if (di.areCriticalChanges()) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                di.applyEditChanges();
            }

            di = gr.save(di);
            gr.save(di.getStateInfo());

            return di;
        } finally {
            // Runs whether the update returns or throws, so the lock taken above is handed back on
            // both paths.
            lockService.unlock(lock);
        }
    }

    /**
     * Restores the last applied settings of an item whose edit is pending.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(AwsDiscoveryItem di) throws AwsDiscoveryItemServiceException {
        LockResult lock = null;

        try {
            di = gr.reattach(di);
            // An item with no pending change is left untouched, and no lock is taken for it.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }

            lock = lockExclusively(di, LockOwner.create(Lang.get("aws.services.discovery.item.lock.rollback")),
                    LockingConstants.LOCK_REASON.ROLLBACK);

            // Reattached again once the lock is held, so the rollback works on the item as loaded
            // under the lock.
            di = gr.reattach(di);
            di.rollbackEditChanges();
            gr.saveAndFlush(di);
            awsDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
        } catch (Throwable t) {
            // Any failure, including one from locking, reaches the caller as
            // AwsDiscoveryItemServiceException.
            throw new AwsDiscoveryItemServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
}
