/*
 * Creates, edits and rolls back physical discovery items, each in a write transaction that rolls
 * back on any Throwable. create builds a new item from the request with initial state and cleared
 * flags, applies its edits, then saves the item and afterwards its state info. update and rollback
 * reattach the item, take an exclusive lock, change and save it, and release the lock in a finally
 * block so a failure still unlocks. update picks one of three paths from the change status:
 * pending create, critical changes held as pending, or direct apply.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.UpdatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryItemServiceException;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(value = "PhysicalManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractPhysicalDiscoveryOperation {

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public PhysicalDiscoveryItem create(CreatePhysicalDiscoveryItemRequest request) {
        // The three confirmation flags and the error flag start false; added and updated each come
        // from their own call to the current time, so they can differ slightly.
        PhysicalDiscoveryItem di = new PhysicalDiscoveryItem()
            .setName(request.getName())
            .setType(request.getType())
            .setHost(request.getHost())
            .setSshPort(request.getSshPort())
            .setCredentialVid(request.getCredentialVid())
            .setUsername(request.getUsername())
            .setPassword(request.getPassword())
            .setStateInfo(StateInfo.createAfterInitialCreationState())
            .setAdded(DatetimeUtils.getCurrentDatetime())
            .setPreventModification(false)
            .setConfirmToProceed(false)
            .setConfirmed(false)
            .setUpdated(DatetimeUtils.getCurrentDatetime())
            .setError326Shown(false)
            .setUseExistingAgent(request.getUseExistingAgent())
            .setProxyTransporterVid(request.getProxyTransporterVid());
        // Run before the first save, the same step the direct-apply branch of update takes after
        // setting fields.
        di.applyEditChanges();
        // Keep the instance returned by save; the state info is then saved on its own.
        di = gr.save(di);
        //sync statuses
        gr.save(di.getStateInfo());
        return di;
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public PhysicalDiscoveryItem update(UpdatePhysicalDiscoveryItemRequest request) throws LockServiceException {
        // Stays null if reattach or locking throws, and the finally block still passes it to
        // unlock.
        LockResult lock = null;
        try {
            // All changes go to the reattached instance, not to the copy carried by the request.
            PhysicalDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            lock = lockExclusively(di, LockOwner.create(Lang.get("physical.services.discovery.item.lock.update")), LockingConstants.LOCK_REASON.EDIT);
            // Type and password are not set here; the alert on the state info is cleared on every
            // update.
            di.setName(request.getName())
                .setHost(request.getHost())
                .setSshPort(request.getSshPort())
                .setCredentialVid(request.getCredentialVid())
                .setUsername(request.getUsername())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setUseExistingAgent(request.getUseExistingAgent()).getStateInfo().setAlert(null);

            di.setProxyTransporterVid(request.getProxyTransporterVid());
            // A null password keeps the stored one, so an edit sent without a password does not
            // wipe it.
            if (request.getPassword() != null) {
                di.setPassword(request.getPassword());
            }
            // Type and the confirmed flag are taken from the request only while the create is
            // still pending.
            if(di.getStateInfo().getChangeStatus().createIsPending()) {
                di.setType(request.getType());
                di.applyEditChanges();
                di.setConfirmed(request.getConfirmed());
            } else if (di.areCriticalChanges()) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                // Non-critical edits are applied at once and the physical machine name is brought
                // in line.
                di.applyEditChanges();
                updatePhysicalMachineName(di);
            }

            di = gr.save(di);
            //sync statuses
            gr.save(di.getStateInfo());
            return di;
        } finally {
            lockService.unlock(lock);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(PhysicalDiscoveryItem di) throws PhysicalDiscoveryItemServiceException {
        LockResult lock = null;
        try {
            di = gr.reattach(di);
            // Returns without locking when nothing is pending; the finally block then unlocks a
            // null lock.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            lock = this.lockExclusively(di, LockOwner.create(Lang.get("physical.services.discovery.item.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK);
            di = gr.reattach(di); //obj can be changed, reattach once again
            di.rollbackEditChanges();
            // Flushed before setState, which reattaches the item in its own step.
            gr.saveAndFlush(di);
            // Passing true keeps alarms; setState with an OK state also applies edits and resets
            // the change status to NONE.
            physicalDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
            updatePhysicalMachineName(di);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
}
