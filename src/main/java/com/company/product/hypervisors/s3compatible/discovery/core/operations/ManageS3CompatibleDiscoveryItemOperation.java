/*
 * Spring component that builds and edits S3 compatible discovery items within read-write
 * transactions that roll back on any Throwable. create assembles a new item and saves it with its
 * state info. update and rollback first reattach the given item, hold an exclusive lock while they
 * change it, and release the lock in a finally block. The item's change status and
 * areCriticalChanges decide whether an edit is applied now or left pending.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.hypervisors.s3compatible.discovery.core.call.CreateDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryItemServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleDiscoveryItemService;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleUtils;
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
 * Creates, edits and rolls back S3 compatible discovery items.
 *
 * @see S3CompatibleDiscoveryItem
 */
@Component("S3CompatibleManageDiscoveryItemOperation")
public class ManageS3CompatibleDiscoveryItemOperation extends AbstractS3CompatibleDiscoveryOperation {

    /**
     * Used only by rollback, to set the item's state to OK once its settings are restored.
     */
    @Autowired
    private S3CompatibleDiscoveryItemService s3CompatibleDiscoveryItemService;

    /**
     * A new item waits, CREATE_PENDING, for its first refresh; a failed first refresh removes its
     * contents.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public S3CompatibleDiscoveryItem create(CreateDiscoveryItemRequest request) {
        // Added and updated each read the clock separately, so the two timestamps can differ
        // slightly.
        S3CompatibleDiscoveryItem di = new S3CompatibleDiscoveryItem()
                .setName(request.getName())
                .setEndpoint(request.getEndpoint())
                .setRegions(request.getRegions() == null ? new ArrayList<>() : new ArrayList<>(request.getRegions()))
                .setAccessKey(request.getAccessKey())
                .setSecretAccessKey(request.getSecretAccessKey())
                .setIsAcceptNewCertificateAutomatically(request.getIsAcceptNewCertificateAutomatically())
                .setStateInfo(S3CompatibleStateInfo.createAfterInitialCreationState())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false);
        // Must run after setEndpoint, because the public address stored with the key is looked up
        // from the item's endpoint.
        setPinnedKey(di, request.getPinnedKey());
        // Applied before saving, so the first saved row already holds the requested settings
        // rather than pending ones.
        di.applyEditChanges();
        // The result of save replaces di, and its state info is saved next in the same
        // transaction, so a failure in either rolls both back.
        di = gr.save(di);
        gr.save(di.getStateInfo());
        return di;
    }

    /**
     * Changes of the endpoint, keys, regions or pinned certificate of an item already discovered
     * wait as CHANGE_PENDING until the next refresh succeeds; a rename is applied at once.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public S3CompatibleDiscoveryItem update(CreateDiscoveryItemRequest request) throws LockServiceException {
        // Stays null until the lock is granted, so if reattach or lockExclusively fails, the
        // finally block passes null to unlock.
        LockResult lock = null;
        try {
            S3CompatibleDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            // Taken before any field changes, so every edit below is made while the item is
            // exclusively locked with reason EDIT.
            lock = lockExclusively(di, LockOwner.create(Lang.get("s3compatible.services.discovery.item.lock.update")),
                    LockingConstants.LOCK_REASON.EDIT);

            // The chain moves to the state info at getStateInfo, so setAlert clears the alert
            // there and the chain's result is dropped; regions get the same null-safe copy as in
            // create.
            di.setName(request.getName())
                    .setEndpoint(request.getEndpoint())
                    .setRegions(request.getRegions() == null ? new ArrayList<>() : new ArrayList<>(request.getRegions()))
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey())
                    .setIsAcceptNewCertificateAutomatically(request.getIsAcceptNewCertificateAutomatically())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .getStateInfo()
                    .setAlert(null);
            setPinnedKey(di, request.getPinnedKey());

            // A creation still pending always applies its edits, critical or not; for example, a
            // new endpoint on a CREATE_PENDING item takes effect here, while the same change on a
            // discovered item only sets CHANGE_PENDING when areCriticalChanges reports it.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                di.applyEditChanges();
            } else if (di.areCriticalChanges()) {
                // applyEditChanges is not called on this path, so the edits stay unapplied until a
                // later step applies or rolls them back.
                di.getStateInfo().setChangeStatus(S3CompatibleStateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                di.applyEditChanges();
            }

            // Both are saved because the change status and the cleared alert live on the state
            // info, not on the item.
            di = gr.save(di);
            gr.save(di.getStateInfo());
            return di;
        } finally {
            // Runs on success and on failure; since the transaction commits only after the method
            // returns, the lock is released before that commit.
            lockService.unlock(lock);
        }
    }

    /**
     * Restores the last applied settings of an item whose edit is pending.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryItemServiceException {
        LockResult lock = null;
        try {
            di = gr.reattach(di);
            // An item with nothing pending returns here, before any lock is taken, so the finally
            // block unlocks a null result.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            lock = lockExclusively(di, LockOwner.create(Lang.get("s3compatible.services.discovery.item.lock.rollback")),
                    LockingConstants.LOCK_REASON.ROLLBACK);
            // Reattached again after the lock is granted, so the rollback works on the item as
            // loaded under the lock, not on the copy read before it.
            di = gr.reattach(di);
            di.rollbackEditChanges();
            // The restored settings are flushed to the database before the state is changed.
            gr.saveAndFlush(di);
            s3CompatibleDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
        } catch (Throwable t) {
            // Every failure, a locking failure included, leaves as this service exception, and
            // since rollbackFor covers Throwable, the transaction is rolled back too.
            throw new S3CompatibleDiscoveryItemServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * The pinned certificate key, with the endpoint's public address where the endpoint needs it;
     * none clears it.
     */
    private static void setPinnedKey(S3CompatibleDiscoveryItem di, String pinnedKey) {
        if (pinnedKey == null) {
            // The cast selects the single-argument String overload of setPinnedKey, which a bare
            // null could not pick.
            di.setPinnedKey((String) null);
        } else {
            // The endpoint must already be set on the item, since its public address is looked up
            // from it here.
            di.setPinnedKey(pinnedKey, S3CompatibleUtils.getPublicIp(di.getEndpoint()));
        }
    }
}
