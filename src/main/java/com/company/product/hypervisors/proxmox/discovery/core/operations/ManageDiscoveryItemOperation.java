/*
 * Creates, edits and rolls back Proxmox discovery items, each in its own transaction that rolls
 * back on any Throwable. create fills a new item from the request in its initial state and saves
 * it together with its StateInfo. update and rollback take an exclusive lock on the item first and
 * release it in a finally block. update calls applyEditChanges only while creation is pending or
 * when the changes are not critical. Critical edits are saved but leave the item in
 * CHANGE_PENDING.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.UpdateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.StateInfo;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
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

@Component("ProxmoxManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractProxmoxDiscoveryOperation{

	@Autowired
	protected HostService hostService;

	@Autowired
	protected ProxmoxDiscoveryItemService proxmoxDiscoveryItemService;
	
	@Transactional(readOnly=false, rollbackFor=Throwable.class)
	public ProxmoxDiscoveryItem create(CreateProxmoxDiscoveryItemRequest req){
		ProxmoxDiscoveryItem di;
		di = new ProxmoxDiscoveryItem()
			.setName(req.getName())
			.setType(req.getType())
			.setHost(req.getHost())
			.setUsername(req.getUsername())
			.setPassword(req.getPassword())
			.setPort(req.getPort())
			.setSshPort(req.getSshPort())
			.setTemporaryFileLocation(req.getTemporaryFileLocation())
			
			.setStateInfo(StateInfo.createAfterInitialCreationState())

			.setAdded(DatetimeUtils.getCurrentDatetime())
			.setPreventModification(false)
			.setConfirmToProceed(false)
			.setConfirmed(false)
			.setUpdated(DatetimeUtils.getCurrentDatetime())
			.setHostBelongsToClusterAlarmShowed(false)
			.setProxyTransporterVid(req.getProxyTransporterVid())
			;

		// This is called before the first save, matching how update treats an item whose creation
		// is still pending.
		di.applyEditChanges();
		
		di = gr.save(di);
		// StateInfo is saved with its own call after the item; update repeats this same pair of
		// saves.
		gr.save(di.getStateInfo());
		return di;
	}
	
	@Transactional(readOnly=false, rollbackFor=Throwable.class)
	public ProxmoxDiscoveryItem update(UpdateProxmoxDiscoveryItemRequest req) throws LockServiceException{
		// If reattaching or locking throws before a lock is obtained, lock stays null and the
		// finally block passes null to unlock.
		LockResult lock = null;
		try{
			ProxmoxDiscoveryItem di = gr.reattach(req.getDiscoveryItem());
			
			lock = this.lockExclusively(di, LockOwner.create(Lang.get("proxmox.services.discovery.item.lock.update")), LockingConstants.LOCK_REASON.EDIT);
			//Update retrieved objects
			di.setName(req.getName())
				.setHost(req.getHost())
				.setUsername(req.getUsername())
				.setPort(req.getPort())
				.setSshPort(req.getSshPort())
				.setTemporaryFileLocation(req.getTemporaryFileLocation())
				.setUpdated(DatetimeUtils.getCurrentDatetime())
				.getStateInfo().setAlert(null)
				;
			
			if(req.getPassword() != null){ //only change it if it is provided, otherwise keep the current one
				di.setPassword(req.getPassword());
			}
			// Confirmed comes from the request, but the two capability flags are copied from the
			// request's discovery item object, not from separate request fields.
			di.setConfirmed(req.getConfirmed())
				.setAllowRepositoryManagementCapability(req.getDiscoveryItem().getAllowRepositoryManagementCapability())
				.setAllowVmwarevsphereCapability(req.getDiscoveryItem().getAllowVmwarevsphereCapability());
			
			if(di.getStateInfo().getChangeStatus().createIsPending()){
				di.setType(req.getType()); //the type can only be changed while the creation is still pending
				di.applyEditChanges();
			}else{
				if(di.areCriticalChanges()){ //we had critical changes already - we save them but we also hold the CHANGE_PENDING status
					di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
				}else{ //no critical changes - apply changes and update the top level host name
					di.applyEditChanges();
					// Renaming is best effort: only the first host returned is renamed, an empty
					// list changes nothing, and any failure is logged while the item is still
					// saved.
					try{
						List<ProxmoxHost> hosts = hostService.getByDiscoveryItemDirectly(di);
						if(!hosts.isEmpty()){
							hosts.get(0).setName(di.getName());
						}
					}catch(Throwable t){
						alerter.error(t);
					}
				}
			}
			
			//Set transporter to empty if cleared or to new one if set
			di.setProxyTransporterVid(req.getProxyTransporterVid());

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
	 * @throws ProxmoxDiscoveryServiceException
	 */
	@Transactional(readOnly=false, rollbackFor=Throwable.class)
	public void rollback(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException{
		LockResult lock = null;
		try{
			di = gr.reattach(di);
			// An item without changes returns before any lock is taken, and the finally block then
			// unlocks with a null lock.
			if(!di.getStateInfo().getChangeStatus().hasChanges()){
				return;
			}
			
			lock = this.lockExclusively(di, LockOwner.create(Lang.get("proxmox.services.discovery.item.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK);
			// The item is reattached again once the lock is held, so the rollback works on the
			// object obtained under the lock, not the one read before it.
			di = gr.reattach(di);
			di.rollbackEditChanges();
			// saveAndFlush writes the rolled-back item to the database before its state is set
			// back to OK.
			gr.saveAndFlush(di);
			proxmoxDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
		}catch(Throwable t){
			// Unlike create and update, rollback wraps every failure. The rethrow still rolls the
			// transaction back because rollbackFor covers Throwable.
			throw new ProxmoxDiscoveryServiceException(t);
		}finally{
			lockService.unlock(lock);
		}
	}
}
