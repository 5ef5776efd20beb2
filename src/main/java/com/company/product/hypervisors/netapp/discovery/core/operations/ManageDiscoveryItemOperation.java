/*
 * Creates, edits and rolls back NetApp discovery items, each in a transaction that rolls back on
 * any Throwable. create builds a new item with zero counts and an initial state. update and
 * rollback first reattach the item they are given, then work on it under an exclusive lock that a
 * finally block releases. create and update save the item and then its state info in two calls,
 * while rollback flushes the item and leaves the state change to NetAppDiscoveryItemService.
 */
package com.company.product.hypervisors.netapp.discovery.core.operations;

import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.netapp.discovery.core.call.CreateNetAppDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.UpdateNetAppDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryItemServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppStateInfo;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppDiscoveryItemService;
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

@Component
public class ManageDiscoveryItemOperation extends AbstractNetAppDiscoveryOperation {

    @Autowired
    private NetAppDiscoveryItemService netAppDiscoveryItemService;

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public NetAppDiscoveryItem create(CreateNetAppDiscoveryItemRequest request) {
        // The password is taken from the request as given, both counters start at zero, and added
        // and updated each read the current time separately.
        NetAppDiscoveryItem di = new NetAppDiscoveryItem()
                .setName(request.getName())
                .setHost(request.getHost())
                .setPort(request.getPort())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setProtocolType(request.getProtocolType())
                .setVolumeCount(0)
                .setSnapshotCount(0)
                .setStateInfo(NetAppStateInfo.createAfterInitialCreationState())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        
        // Applied straight away, so a new item starts with its settings accepted instead of
        // waiting as pending edits.
        di.applyEditChanges();

        // The instance returned by save replaces di, and the state info is then saved in its own
        // call.
        di = gr.save(di);
        gr.save(di.getStateInfo());
        return di;
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public NetAppDiscoveryItem update(UpdateNetAppDiscoveryItemRequest request) throws LockServiceException {
        // Stays null if reattach or locking throws, yet the finally block still passes it to
        // unlock.
        LockResult lock = null;
        try {
            // The request carries the item as the caller holds it; reattaching gives the managed
            // instance that is then locked and changed.
            NetAppDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            lock = lockExclusively(di, LockOwner.create(Lang.get("netapp.services.discovery.item.lock.update")), LockingConstants.LOCK_REASON.EDIT);

            // Copies the editable fields and clears any alert on the state info in one chain; the
            // volume and snapshot counts are not touched.
            di.setName(request.getName())
                    .setHost(request.getHost())
                    .setUsername(request.getUsername())
                    .setProtocolType(request.getProtocolType())
                    .setPort(request.getPort())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .getStateInfo()
                    .setAlert(null);

            // A null password in the request keeps the stored password.
            if (request.getPassword() != null) {
                di.setPassword(request.getPassword());
            }

            // For example, an item still pending creation applies even critical edits at once,
            // while an already created item with critical edits only gets CHANGE_PENDING and keeps
            // its edits unapplied.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                // creation is still pending, just apply the current changes
                di.applyEditChanges();
            } else if (di.areCriticalChanges()) {
                // changes are critical, enter pending state
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                // changes aren't critical, just apply them
                di.applyEditChanges();
            }

            di = gr.save(di);
            gr.save(di.getStateInfo());
            return di;
        } finally {
            // Runs on success and on failure, so the lock taken above is always passed back to
            // unlock.
            lockService.unlock(lock);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(NetAppDiscoveryItem di) throws NetAppDiscoveryItemServiceException {
        // Null until locking succeeds; the early return below leaves it null when the finally
        // block calls unlock.
        LockResult lock = null;
        try {
            // Reattached first so the change status can be checked before any lock is taken.
            di = gr.reattach(di);

            // if there are no user changes, there is nothing to rollback
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }

            // The lock is only requested when there are changes to revert.
            lock = lockExclusively(di, LockOwner.create(Lang.get("netapp.services.discovery.item.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK);

            // Reattached again once the lock is held, and the revert works on this instance.
            di = gr.reattach(di);

            // revert to the previous settings
            di.rollbackEditChanges();

            // Flushed before setState, so the reverted settings are written out before the state
            // is set to OK.
            gr.saveAndFlush(di);

            netAppDiscoveryItemService.setState(di, Stateful.STATE.OK);

        } catch (Throwable t) {
            // Every failure, including a LockServiceException from locking, comes out wrapped in
            // NetAppDiscoveryItemServiceException.
            throw new NetAppDiscoveryItemServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

}
