/*
 * Creates, updates and rolls back Azure discovery items, each in its own transaction, through the
 * inherited resolver gr. create builds a new item with its initial state info, then saves the item
 * first and its state info second. update and rollback first reattach the given item and take an
 * exclusive lock on it. They always release that lock in a finally block. Whether an edit takes
 * effect at once or waits depends on the item's change status and on areCriticalChanges. Once
 * rollback has undone the edit, it hands the final state change to
 * AzureDiscoveryItemService.setState.
 */
package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.call.CreateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.call.UpdateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;
import com.company.product.hypervisors.azure.discovery.core.services.AzureDiscoveryItemService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, edits and rolls back Azure discovery items.
 *
 * @see AzureDiscoveryItem
 */
@Component("AzureManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractAzureDiscoveryOperation {

    /**
     * Used only by rollback, to set the item back to OK once its edit is undone.
     */
    @Autowired
    private AzureDiscoveryItemService azureDiscoveryItemService;

    /**
     * A new item waits, CREATE_PENDING, for its first refresh; a failed first refresh removes its
     * contents.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public AzureDiscoveryItem create(CreateAzureDiscoveryItemRequest request) {
        // Every setting comes from the request. The added and updated times come from two separate
        // calls to getCurrentDatetime, so they can differ slightly.
        AzureDiscoveryItem di = new AzureDiscoveryItem()
                .setName(request.getName())
                .setStorageAccount(request.getStorageAccount())
                .setTenantId(request.getTenantId())
                .setClientId(request.getClientId())
                .setClientSecret(request.getClientSecret())
                .setStateInfo(StateInfo.createAfterInitialCreationState())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false);
        // A new item has no earlier applied settings, so its entered settings become the applied
        // ones straight away.
        di.applyEditChanges();
        // The saved instance replaces di, so the state info saved next and the returned item both
        // come from it.
        di = gr.save(di);
        gr.save(di.getStateInfo());
        return di;
    }

    /**
     * Changes of the account or the credentials of an item already discovered wait as
     * CHANGE_PENDING until the next refresh succeeds; a rename is applied at once.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public AzureDiscoveryItem update(UpdateAzureDiscoveryItemRequest request) throws LockServiceException {
        // Stays null when reattach or locking throws. In that case the finally block passes null
        // to unlock.
        LockResult lock = null;
        try {
            AzureDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            // The lock is taken on the reattached instance, with a localized owner label and the
            // EDIT reason.
            lock = lockExclusively(di, LockOwner.create(Lang.get("azure.services.discovery.item.lock.update")),
                    LockingConstants.LOCK_REASON.EDIT);

            // The chain ends on the state info, so the last call clears the item's alert, not a
            // field of the item.
            di.setName(request.getName())
                    .setStorageAccount(request.getStorageAccount())
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setClientSecret(request.getClientSecret())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .getStateInfo()
                    .setAlert(null);

            // While creation is still pending, the item has nothing applied that must be kept, so
            // even a critical edit applies at once. On an item already discovered, a critical edit
            // such as a new client secret only marks CHANGE_PENDING. It is then applied by
            // setState with OK after the next successful refresh. A plain rename takes the last
            // branch and applies at once.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                di.applyEditChanges();
            } else if (di.areCriticalChanges()) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                di.applyEditChanges();
            }

            // As in create, the item is saved first and then its state info.
            di = gr.save(di);
            gr.save(di.getStateInfo());
            return di;
        } finally {
            // Runs on success and on failure, so a failed save never leaves the item locked.
            lockService.unlock(lock);
        }
    }

    /**
     * Restores the last applied settings of an item whose edit is pending.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(AzureDiscoveryItem di) throws AzureDiscoveryServiceException {
        // Stays null on the early return and on failures before locking. The finally block then
        // passes null to unlock.
        LockResult lock = null;
        try {
            di = gr.reattach(di);
            // With no pending edit there is nothing to restore, so the method returns without
            // locking.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            // The lock uses the ROLLBACK reason, so a holder sees why the item is busy.
            lock = lockExclusively(di, LockOwner.create(Lang.get("azure.services.discovery.item.lock.rollback")),
                    LockingConstants.LOCK_REASON.ROLLBACK);
            // The item is reattached again once the lock is held, so the rollback works on the
            // instance obtained under the lock.
            di = gr.reattach(di);
            di.rollbackEditChanges();
            // The restored values are flushed before setState reattaches the item. setState with
            // OK then applies them and sets the change status to NONE. Passing true keeps the
            // item's alarms.
            gr.saveAndFlush(di);
            azureDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
        } catch (Throwable t) {
            // Every failure, including a failed lock, reaches the caller as an
            // AzureDiscoveryServiceException.
            throw new AzureDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
}
