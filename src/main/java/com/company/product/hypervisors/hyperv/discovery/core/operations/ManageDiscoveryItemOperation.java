/*
 * Creates, edits and rolls back HypervDiscoveryItem entities. Each method runs in a writable
 * transaction that rolls back on any Throwable, and each one saves the item's StateInfo separately
 * after saving the item. update and rollback hold an exclusive lock on the item while they change
 * it, and release it in finally. update applies edits at once when the item is still pending
 * creation or when the changes are not critical. Critical changes are only marked CHANGE_PENDING,
 * waiting for confirmation, and rollback later reverts pending edits and resets the item to state
 * OK.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.CreateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.UpdateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.services.HypervDiscoveryItemService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("HypervManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractHypervDiscoveryOperation {

    @Autowired
    protected HostService hostService;
    @Autowired
    protected HypervDiscoveryItemService hypervDiscoveryItemService;

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public HypervDiscoveryItem create(CreateHypervDiscoveryItemRequest request) {
        // Every flag starts as false and license editions start as an empty list. added and
        // updated each call getCurrentDatetime separately, so the two timestamps can differ
        // slightly.
        HypervDiscoveryItem di = new HypervDiscoveryItem()
                .setName(request.getName())
                .setType(request.getType())
                .setHost(request.getHost())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setPort(request.getPort())
                .setSkipHttpsListenerConfig(request.getSkipHttpsListenerConfig())
                .setStateInfo(StateInfo.createAfterInitialCreationState())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(false)
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setLicenseEditions(Collections.emptyList())
                .setHostBelongsToClusterAlarmShowed(false)
                .setProxyTransporterVid(request.getProxyTransporterVid());
        // Edits on a new item are applied straight away, the same path update takes for an item
        // whose creation is still pending.
        di.applyEditChanges();

        // The StateInfo is saved after the item, using the instance returned by save.
        di = gr.save(di);
        gr.save(di.getStateInfo());

        return di;
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public HypervDiscoveryItem update(UpdateHypervDiscoveryItemRequest request) throws LockServiceException {
        // lock stays null if reattach or lockExclusively fails, and the finally block still passes
        // it to lockService.unlock.
        LockResult lock = null;
        try {
            // The item is reattached before the lock is taken, because lockExclusively is given
            // the reattached instance.
            HypervDiscoveryItem di = gr.reattach(request.getDiscoveryItem());

            lock = lockExclusively(di,
                    LockOwner.create(Lang.get("hyperv.services.discovery.item.lock.update")),
                    LockingConstants.LOCK_REASON.EDIT);

            // Set changes
            di.setName(request.getName())
                    .setHost(request.getHost())
                    .setUsername(request.getUsername())
                    .setPort(request.getPort())
                    .setSkipHttpsListenerConfig(request.getSkipHttpsListenerConfig())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .getStateInfo()
                    .setAlert(null);
            // Set password
            if (request.getPassword() != null) {
                // A null password in the request keeps the stored password, so an edit that leaves
                // the password field empty does not erase it.
                di.setPassword(request.getPassword());
            }

            // Set confirmed flag and capabilities
            di.setConfirmed(request.getConfirmed())
                    .setAllowRepositoryManagementCapability(request.getDiscoveryItem().getAllowRepositoryManagementCapability())
                    .setAllowVmwarevsphereCapability(request.getDiscoveryItem().getAllowVmwarevsphereCapability());

            // Check if element is initial
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                // Set type and apply changes without confirmation
                di.setType(request.getType());
                // The type can be changed only while creation is still pending. After that, a type
                // in the request is ignored.
                di.applyEditChanges();
            } else {
                // Check if critical changes are set to wait for confirmation before applying
                if (di.areCriticalChanges()) {
                    // Critical changes are left unapplied and only flagged. They are applied
                    // later, or reverted by rollback, which returns early unless the change status
                    // reports changes.
                    di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    // Otherwise apply them immediately
                    di.applyEditChanges();
                    // And set host name same as discovery item name
                    try {
                        // Only the first host returned is renamed. Any failure here is reported
                        // but does not stop the update.
                        List<HypervHost> hosts = hostService.getByDiscoveryItemDirectly(di);
                        if (!hosts.isEmpty()) {
                            hosts.get(0).setName(di.getName());
                        }
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }

            // setting proxy transporter id
            di.setProxyTransporterVid(request.getProxyTransporterVid());

            // Save object changes
            di = gr.save(di);
            // The StateInfo is saved separately from the item. It carries the alert cleared above
            // and any CHANGE_PENDING status.
            gr.save(di.getStateInfo());

            return di;
        } finally {
            // The lock is released on both success and failure.
            lockService.unlock(lock);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        LockResult lock = null;
        try {
            di = gr.reattach(di);
            // When there is nothing to roll back, the method returns before taking a lock, and
            // finally then calls unlock with null.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }

            lock = lockExclusively(di,
                    LockOwner.create(Lang.get("hyperv.services.discovery.item.lock.rollback")),
                    LockingConstants.LOCK_REASON.ROLLBACK);
            // The item is reattached again once the lock is held, so the rollback works on the
            // item as it is after locking.
            di = gr.reattach(di);

            // Rollback changes
            di.rollbackEditChanges();

            // Save object changes
            gr.saveAndFlush(di);
            // Set state
            hypervDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
        } catch (Throwable t) {
            // setState passes isPreserveAlarm as true, so the item's alarms are kept. It also
            // applies edits and resets the change status to NONE.
            throw new HypervDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

}
