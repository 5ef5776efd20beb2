/*
 * Creates, edits and rolls back NAS discovery items inside read-write transactions that roll back
 * on any Throwable. Creation builds a fresh item bound to a transporter host and applies its
 * entered values at once. Update locks the item, copies the request fields, then either applies
 * the edits or marks them pending. Rollback locks the item, restores its earlier values and resets
 * its state to OK. After a change the item and its StateInfo are saved one after the other, and
 * update and rollback release their lock in finally.
 */
package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.hypervisors.nas.discovery.core.call.CreateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.UpdateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryItemServiceException;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("NasManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractNasDiscoveryOperation {
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public NasDiscoveryItem create(CreateNasDiscoveryItemRequest request) {
		// A null transporter id yields null here, so the assertion below rejects it the same way
		// as an id with no stored host.
		TransporterHost th =
				request.getTransporterId() == null ? null : gr.get(TransporterHost.class, request.getTransporterId());
		ValidationUtils.assertNotNull(th, "common.no.item");

		NasDiscoveryItem di = new NasDiscoveryItem()
				.setName(request.getName())
				.setConnectionType(request.getConnectionType())
				.setPath(request.getPath())
				.setUsername(request.getUsername())
				.setPassword(request.getPassword())
				.setTransporterHost(th)
				.setAdvancedMountOptions(request.getAdvancedMountOptions())
				.setStateInfo(StateInfo.createAfterInitialCreationState())
				.setAdded(DatetimeUtils.getCurrentDatetime())
				.setPreventModification(false)
				.setConfirmToProceed(false)
				.setConfirmed(false)
				.setUpdated(DatetimeUtils.getCurrentDatetime());
		// A new item's state is create-pending, so the entered values are applied straight away.
		// The item and then its StateInfo are saved as separate entities.
		di.applyEditChanges();
		di = gr.save(di);
		gr.save(di.getStateInfo());
		return di;
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public NasDiscoveryItem update(UpdateNasDiscoveryItemRequest request) throws LockServiceException {
		LockResult lock = null;

		try {
			// Reattaches before locking, so the lock and all edits target the persisted instance
			// rather than the caller's copy.
			NasDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
			// The lock is taken before the transporter is validated, so a failed assertion still
			// leaves through finally and releases it.
			lock = lockExclusively(di,
					LockOwner.create(Lang.get("nas.services.discovery.item.lock.update")),
					LockingConstants.LOCK_REASON.EDIT);

			// Updating data
			TransporterHost th =
					request.getTransporterId() == null ? null : gr.get(TransporterHost.class, request.getTransporterId());
			ValidationUtils.assertNotNull(th, "common.no.item");

			// Editing clears any alert left on the item's state by an earlier failure.
			di
					.setName(request.getName())
					.setUsername(request.getUsername())
					.setUpdated(DatetimeUtils.getCurrentDatetime())
					.getStateInfo().setAlert(null);
			// A null password keeps the stored one, so clients can omit it when it is unchanged.
			if (request.getPassword() != null) {
				di.setPassword(request.getPassword());
			}
			di.setConnectionType(request.getConnectionType());
			di.setTransporterHost(th);
			di.setPath(request.getPath());
			di.setConfirmed(request.getConfirmed());
			di.setAdvancedMountOptions(request.getAdvancedMountOptions());

			// Setting edit status
			if (di.getStateInfo().getChangeStatus().createIsPending()) {
				// If DI is not yet saved in gr, it means it's stil being created, so apply edit changes directly
				// without confirmation, as previous values are empty anyway
				di.applyEditChanges();
			} else {
				// For an item that already exists, critical changes are only marked CHANGE_PENDING
				// and not applied. Other changes are applied, and the file share's name is updated
				// to match.
				if (di.areCriticalChanges()) {
					di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
				} else {
					di.applyEditChanges();
					updateNasFileShareName(di);
				}
			}

			di = gr.save(di);
			gr.save(di.getStateInfo()); //also save stateInfo to be up to date
			return di;
		} finally {
			lockService.unlock(lock);
		}
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void rollback(NasDiscoveryItem di) throws NasDiscoveryItemServiceException {
		LockResult lock = null;

		try {
			di = gr.reattach(di);

			// With no pending change there is nothing to undo, so it returns without taking a
			// lock.
			if (!di.getStateInfo().getChangeStatus().hasChanges()) {
				return;
			}

			lock = lockExclusively(di,
					LockOwner.create(Lang.get("nas.services.discovery.item.lock.rollback")),
					LockingConstants.LOCK_REASON.ROLLBACK);

			// Reattaches once more after the lock is held, so the rollback acts on the item as
			// persisted at that point.
			di = gr.reattach(di);
			di.rollbackEditChanges();
			// Flushes the restored values before the state is set to OK and the file share name is
			// synced.
			gr.saveAndFlush(di);
			nasDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
			updateNasFileShareName(di);
		} catch (final Throwable t) {
			// Every failure, including a lock failure, is wrapped in
			// NasDiscoveryItemServiceException. The transaction still rolls back because
			// rollbackFor covers Throwable.
			throw new NasDiscoveryItemServiceException(t);
		} finally {
			lockService.unlock(lock);
		}
	}

}
