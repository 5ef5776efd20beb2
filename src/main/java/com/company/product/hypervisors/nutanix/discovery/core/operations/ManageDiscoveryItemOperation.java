/*
 * Creates, edits and rolls back Nutanix discovery items, each in its own read-write transaction
 * that rolls back on any Throwable. create builds a fresh item and saves it with its StateInfo.
 * update and rollback reattach the item, hold an exclusive lock while changing it, and release
 * that lock in finally. update leaves critical edits unapplied and marks them CHANGE_PENDING
 * unless creation is still pending. rollback reverts pending edits and resets the state to OK.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.CreateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.UpdateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.services.NutanixDiscoveryItemService;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("NutanixManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractNutanixDiscoveryOperation{

	/**
	 * This field hides the inherited hostService of the same name, and each is injected on its
	 * own.
	 */
	@Autowired
	protected HostService hostService;

	@Autowired
	protected NutanixDiscoveryItemService nutanixDiscoveryItemService;
	
	@Transactional(readOnly=false, rollbackFor=Throwable.class)
	public NutanixDiscoveryItem create(CreateNutanixDiscoveryItemRequest req){
		// The password is copied as given, even when null. Only update treats a null password as a
		// request to keep the current one.
		NutanixDiscoveryItem di;
		// A new item starts in the after-creation state, unconfirmed and not locked against
		// modification. Added and updated are taken at creation.
		di = new NutanixDiscoveryItem()
			.setName(req.getName())
			.setHost(req.getHost())
			.setUsername(req.getUsername())
			.setPassword(req.getPassword())
			.setPort(req.getPort())
			.setStateInfo(StateInfo.createAfterInitialCreationState())

			.setAdded(DatetimeUtils.getCurrentDatetime())
			.setPreventModification(false)
			.setConfirmToProceed(false)
			.setConfirmed(false)
			.setUpdated(DatetimeUtils.getCurrentDatetime())
			.setHasNoTransporterAlarmShowed(false)
			;

		// Edits are applied at once, so a fresh item has no pending changes to roll back.
		di.applyEditChanges();
		
		// The saved instance is used afterwards, and its state info is saved separately.
		di = gr.save(di);
		gr.save(di.getStateInfo());
		return di;
	}
	
	@Transactional(readOnly=false, rollbackFor=Throwable.class)
	public NutanixDiscoveryItem update(UpdateNutanixDiscoveryItemRequest req) throws LockServiceException{
		// Stays null if reattach or locking fails. The finally block passes it to unlock in every
		// case.
		LockResult lock = null;
		try{
			// Reattached before locking, so the lock is taken on the reattached instance.
			NutanixDiscoveryItem di = gr.reattach(req.getDiscoveryItem());
			
			// Holds an exclusive EDIT lock for the rest of the update.
			lock = this.lockExclusively(di, LockOwner.create(Lang.get("nutanix.services.discovery.item.lock.update")), LockingConstants.LOCK_REASON.EDIT);
			//Update retrieved objects
			di.setName(req.getName())
				.setHost(req.getHost())
				.setUsername(req.getUsername())
				.setPort(req.getPort())
				.setUpdated(DatetimeUtils.getCurrentDatetime())
				.getStateInfo().setAlert(null)
				;
			
			if(req.getPassword() != null){ //only change it if it is provided, otherwise keep the current one
				di.setPassword(req.getPassword());
			}
			// The confirmed flag is copied from the request even when the other edits are left
			// pending.
			di.setConfirmed(req.getConfirmed());

			// While creation is pending, edits are applied immediately.
			if(di.getStateInfo().getChangeStatus().createIsPending()){
				di.applyEditChanges();
			}else{
				if(di.areCriticalChanges()){ //we had critical changes already - we save them but we also hold the CHANGE_PENDING status
					di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
				}else{ //no critical changes - apply changes and update the top level host name
					di.applyEditChanges();
				}
			}
			
			// The instance returned by save is used from here on. Its StateInfo is saved next,
			// with the alert cleared and the change status possibly altered.
			di = gr.save(di);
			gr.save(di.getStateInfo());
			return di;
		}finally{
			lockService.unlock(lock);
		}
	}
	
	/**
	 * Rolls back any changes currently made to a discovery item
	 * @param di
	 * @throws NutanixDiscoveryServiceException
	 */
	@Transactional(readOnly=false, rollbackFor=Throwable.class)
	public void rollback(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException{
		LockResult lock = null;
		try{
			// Reattached first, so the pending-change check reads the current state before any
			// lock is taken.
			di = gr.reattach(di);
			// With no pending changes, it returns without taking a lock.
			if(!di.getStateInfo().getChangeStatus().hasChanges()){
				// This early return still passes through finally, which calls unlock with a null
				// lock.
				return;
			}
			
			lock = this.lockExclusively(di, LockOwner.create(Lang.get("nutanix.services.discovery.item.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK);
			// Reattached again after the lock is held, so the rollback works on the current state.
			di = gr.reattach(di);
			di.rollbackEditChanges();
			gr.saveAndFlush(di);
			// After the rolled-back values are flushed, the item's state is set to OK.
			nutanixDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
		}catch(Throwable t){
			// Any failure is wrapped. The lock, if taken, is released in finally.
			throw new NutanixDiscoveryServiceException(t);
		}finally{
			lockService.unlock(lock);
		}
	}
}
