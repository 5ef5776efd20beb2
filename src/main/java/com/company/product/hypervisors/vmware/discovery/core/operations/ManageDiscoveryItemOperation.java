/*
 * Stores new VMware discovery items, edits existing ones under an exclusive lock, and undoes edits
 * that are held as pending. create and update each run in one read-write transaction that rolls
 * back on any Throwable, and both save the item first and its state info second. update and
 * rollback lock the reattached item before changing it and unlock in a finally block, so the
 * unlock runs on every path. When locking never succeeded, the lock variable is still null at that
 * point.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.UpdateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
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

/**
 * Creates, edits and rolls back VMware discovery items.
 */
@Component("VmwareManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractVmwareDiscoveryOperation {

	@Autowired
	protected VmwareDiscoveryItemService vmwareDiscoveryItemService;

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public VmwareDiscoveryItem create(CreateVmwareDiscoveryItemRequest req) {
		// A new item starts in the after-creation state, unconfirmed and not locked against
		// modification. Its license editions are read by the first refresh.
		VmwareDiscoveryItem di = new VmwareDiscoveryItem()
				.setName(req.getName())
				.setHost(req.getHost())
				.setPort(req.getPort())
				.setUsername(req.getUsername())
				.setPassword(req.getPassword())
				.setStateInfo(StateInfo.createAfterInitialCreationState())
				.setLicenseEditions(Collections.emptyList())
				.setAdded(DatetimeUtils.getCurrentDatetime())
				.setUpdated(DatetimeUtils.getCurrentDatetime())
				.setPreventModification(false)
				.setConfirmToProceed(false)
				.setConfirmed(false)
				.setEsx5plusIsManagedByVcAlarmShown(false)
				.setProxyTransporterVid(req.getProxyTransporterVid());

		// Edits are applied at once, so a fresh item has no pending changes to roll back.
		di.applyEditChanges();

		// save returns the saved instance, which replaces di, so the state info saved next and the
		// item returned both come from it.
		di = gr.save(di);
		gr.save(di.getStateInfo());
		return di;
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public VmwareDiscoveryItem update(UpdateVmwareDiscoveryItemRequest req) throws LockServiceException {
		LockResult lock = null;
		try {
			// The request carries a detached item; reattaching it gives the instance that this
			// transaction changes and saves.
			VmwareDiscoveryItem di = gr.reattach(req.getDiscoveryItem());

			// The lock is taken before any field changes; if locking fails, lock stays null and
			// the finally block still runs.
			lock = this.lockExclusively(di, LockOwner.create(Lang.get("vmware.services.discovery.item.lock.update")), LockingConstants.LOCK_REASON.EDIT);
			di.setName(req.getName())
					.setHost(req.getHost())
					.setUsername(req.getUsername())
					.setPort(req.getPort())
					.setUpdated(DatetimeUtils.getCurrentDatetime())
					.getStateInfo().setAlert(null);

			// The password is changed only when one is given; otherwise the current one is kept.
			if (req.getPassword() != null) {
				di.setPassword(req.getPassword());
			}
			if (req.getConfirmed() != null) {
				di.setConfirmed(req.getConfirmed());
			}

			//Set transporter to empty if cleared or to new one if set
			di.setProxyTransporterVid(req.getProxyTransporterVid());

			// An item whose creation is still pending takes the edits at once, skips the
			// critical-change check and is not renamed at top level.
			if (di.getStateInfo().getChangeStatus().createIsPending()) {
				di.applyEditChanges();
			} else if (di.areCriticalChanges()) {
				// Critical changes are saved but held as CHANGE_PENDING until a refresh with them
				// succeeds; a failed one rolls them back.
				di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
			} else {
				// No critical changes: they are applied, and the top-level item takes the new name.
				di.applyEditChanges();
				renameTopLevelItem(di);
			}

			di = gr.save(di);
			gr.save(di.getStateInfo());
			return di;
		} finally {
			lockService.unlock(lock);
		}
	}

	/**
	 * The vCenter of the item, or the standalone host, is shown under the item's name. A failure
	 * here is logged and does not abort the update.
	 */
	private void renameTopLevelItem(VmwareDiscoveryItem di) {
		// Catching Throwable keeps a rename failure from reaching update, whose transaction would
		// roll back on it.
		try {
			VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);
			// A vCenter takes precedence; the hosts are read only when the item has no vCenter.
			if (vc != null) {
				vc.setName(di.getName());
				gr.save(vc);
			} else {
				List<EsxHost> hosts = esxHostService.getByDi(di);
				if (!hosts.isEmpty()) {
					// Only the first host is renamed; an empty list renames nothing.
					hosts.get(0).setName(di.getName());
					gr.save(hosts.get(0));
				}
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Rolls back any changes currently made to a discovery item.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void rollback(VmwareDiscoveryItem di) throws VmwareDiscoveryServiceException {
		LockResult lock = null;
		try {
			di = gr.reattach(di);
			// An item with no held changes returns before any lock is taken, so lock is still null
			// in the finally block.
			if (!di.getStateInfo().getChangeStatus().hasChanges()) {
				return;
			}

			lock = this.lockExclusively(di, LockOwner.create(Lang.get("vmware.services.discovery.item.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK);
			// The item is reattached again once the lock is held, and the rollback applies to that
			// instance.
			di = gr.reattach(di);
			di.rollbackEditChanges();
			// Flushing writes the rolled-back item before setState runs in the same transaction.
			gr.saveAndFlush(di);
			vmwareDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
		} catch (Throwable t) {
			// Every failure, a lock failure included, reaches the caller as
			// VmwareDiscoveryServiceException.
			throw new VmwareDiscoveryServiceException(t);
		} finally {
			lockService.unlock(lock);
		}
	}
}
