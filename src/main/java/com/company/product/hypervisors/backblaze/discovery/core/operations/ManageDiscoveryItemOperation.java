package com.company.product.hypervisors.backblaze.discovery.core.operations;

import com.company.product.hypervisors.backblaze.discovery.core.call.BackblazeDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryItemServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeStateInfo;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeDiscoveryItemService;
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
 * <p> Operation for discovery item </p>
 *
 * @see BackblazeDiscoveryItem
 */
@Component("BackblazeManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractBackblazeDiscoveryOperation {

    @Autowired
	private BackblazeDiscoveryItemService backblazeDiscoveryItemService;
	
	/**
	 * <p> Creates new prepared discovery item </p>
	 * 
	 * @return created DI
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public BackblazeDiscoveryItem create(BackblazeDiscoveryItemRequest request) {
		// A new item starts in the after-creation state, so refresh treats it as create-pending
		// and removes its contents if the first discovery fails.
		BackblazeDiscoveryItem di = new BackblazeDiscoveryItem()
			.setName(request.getName())
            .setRegion(request.getRegion())
			.setAccessKey(request.getAccessKey())
			.setSecretAccessKey(request.getSecretAccessKey())
			.setStateInfo(BackblazeStateInfo.createAfterInitialCreationState())
			.setRegion(request.getRegion())
			.setPinnedKey(request.getPinnedKey())
			.setIsAutoAcceptNewCert(request.getIsAutoAcceptNewCert())
			.setAdded(DatetimeUtils.getCurrentDatetime())
			.setPreventModification(false)
			.setUpdated(DatetimeUtils.getCurrentDatetime());
		// Changes are applied at once because there is no earlier state to roll back to.
		di.applyEditChanges();
		di = gr.save(di); // also saves the StateInfo container but we must save the created object first and only then the StateInfo to avoid foreign key constraints
		gr.save(di.getStateInfo()); // save changes of StateInfo and up to refer to changeInfo which is saved now
		
		return di;
	}
	
	/**
	 * <p> Updates discovery item </p>
	 * 
	 * @return updated DI
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public BackblazeDiscoveryItem update(BackblazeDiscoveryItemRequest request) throws LockServiceException {
		LockResult lock = null;
		
		try {
			// The lock stays null if reattach or locking throws, so the finally block can run
			// before any lock is held.
			BackblazeDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
			// a lighter construction of "serializing updates" - the LOCK will prevent concurrent update operations
			lock = lockExclusively(
				di,
			    LockOwner.create(Lang.get("backblaze.services.discovery.item.lock.update")),
					LockingConstants.LOCK_REASON.EDIT
			);
			
			// The alert is cleared on every update, so an alert from an earlier failure does not
			// outlive the edit.
			di.setName(request.getName())
				.setUpdated(DatetimeUtils.getCurrentDatetime())
				.setAccessKey(request.getAccessKey())
				.setSecretAccessKey(request.getSecretAccessKey())
				.setRegion(request.getRegion())
				.setPinnedKey(request.getPinnedKey())
				.setIsAutoAcceptNewCert(request.getIsAutoAcceptNewCert())
				.getStateInfo()
					.setAlert(null);
			
			// A create-pending item is applied directly. Otherwise critical changes are held as
			// CHANGE_PENDING, not applied, while other edits are applied at once.
			if (di.getStateInfo().getChangeStatus().createIsPending())
				di.applyEditChanges();
			else
			if (di.areCriticalChanges()) // mark WAITING if credentials or identification has changed
				di.getStateInfo().setChangeStatus(BackblazeStateInfo.CHANGE_STATUS.CHANGE_PENDING);
			else
				di.applyEditChanges();
			
			 // also saves the StateInfo container but we must save the created object first and only then the StateInfo to avoid foreign key constraints
			di = gr.save(di);
			gr.save(di.getStateInfo()); // save changes of StateInfo and up to refer to changeInfo which is saved now
			
			return di;
		}
		finally {
		    lockService.unlock(lock);
		}
	}
	
	/**
	 * <p> Rolls back DI modifications </p>
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(BackblazeDiscoveryItem di) throws BackblazeDiscoveryItemServiceException {
	    LockResult lock = null;
	    
        try {
            // The item is checked once without the lock, so an item with no pending changes
            // returns without locking.
            di = gr.reattach(di);
            // nothing to rollback - discard quietly
            if (!di.getStateInfo().getChangeStatus().hasChanges())
                return;
            
            lock = lockExclusively(
                di,
                LockOwner.create(Lang.get("backblaze.services.discovery.item.lock.rollback")),
                LockingConstants.LOCK_REASON.ROLLBACK
            );
            
            di = gr.reattach(di); // don't "just flush" but really reattach because of the change recovery - the cached item would remain intact otherwise
            di.rollbackEditChanges(); // recover original DiscoveryItem data
            gr.saveAndFlush(di);
            // State is set to OK only after the recovered data has been flushed.
            backblazeDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
        }
        catch (Throwable t) {
            // Every failure, including lock failures, reaches callers as this one exception type.
            throw new BackblazeDiscoveryItemServiceException(t);
        }
        finally {
            lockService.unlock(lock);
        }
	}
	
}
