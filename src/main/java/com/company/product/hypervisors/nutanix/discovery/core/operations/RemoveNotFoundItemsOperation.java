package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixPool;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixStorage;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageService;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveNotFoundItemsOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NutanixRemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation{
	@Autowired
	private NutanixTransporterHostService nutanixTransporterHostService;

	@Autowired
	private TransporterService transporterService;
	
	@Autowired
	private StorageService storageService;

	@Override
	public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws NutanixDiscoveryServiceException {
		try{
			
			Set<Long> idList;

			//VM
			idList = plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_VM);
			if (idList != null && !idList.isEmpty()){
				this.alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.about.to.remove", idList.toString());
				try{
					//remove Transporter
					for (Long id : idList){
						// Each VM's transporter is removed before the VM rows. One failing VM
						// stops this loop and skips deleting the whole VM batch.
						VirtualMachine target = gr.get(VirtualMachine.class, id);
						String vid = InventoryTypeService.toVid(target);
						TransporterHost th = transporterService.getByVmVid(vid);
						if (th != null){
							RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
							// The call is synchronous, so the transporter is gone before the VMs
							// are deleted. setDestroy(false) is passed on each removal.
							removeTransporterRequest.setAsync(false);
							transporterService.remove(removeTransporterRequest);
						}
					}
					//remove VM
					gr.remove(VirtualMachine.class, idList);
				}catch(Throwable t){
					this.alerter.error(t);
				}
			}

			//STORAGE
			idList = plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_STORAGE);
			if (idList != null && !idList.isEmpty()){
				this.alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.about.to.remove", idList.toString());
				try{
					gr.remove(NutanixStorage.class, idList);
				}catch(Throwable t){
					this.alerter.error(t);
				}
			}

			//POOL
			idList = plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_POOL);
			if (idList != null && !idList.isEmpty()){
				this.alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.about.to.remove", idList.toString());
				try{
					gr.remove(NutanixPool.class, idList);
				}catch(Throwable t){
					this.alerter.error(t);
				}
			}

			//NETWORK
			idList = plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_NETWORK);
			if (idList != null && !idList.isEmpty()){
				this.alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.about.to.remove", idList.toString());
				try{
					gr.remove(Network.class, idList);
				}catch(Throwable t){
					this.alerter.error(t);
				}
			}
			
			//HOST
			idList = plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_HOST);
			if (idList != null && !idList.isEmpty()){
				this.alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.about.to.remove", idList.toString());

				// Lookup, transporter discovery and the canRemove check run outside the per-host
				// try. A failure there ends the method wrapped and skips the remaining hosts.
				for (Long hostId : idList){
					NutanixHost host = gr.get(NutanixHost.class, hostId);

					TransporterHost th = nutanixTransporterHostService.getTransporterOnNutanixHost(host);
					boolean shouldKeepTransporter = false;
					boolean shouldRemoveTransporter = false;
					if (th != null){
						// The host's own vid is skipped, so the host being removed does not block
						// the check. If removal is still refused, the transporter is kept and only
						// detached from this host.
						OperationCheckResponse canRemoveResponse = transporterService.canRemove(
								new CanRemoveTransporterRequest().setTransporterHost(th).setSkippedVidList(CollectionUtils.arl(InventoryTypeService.toVid(host)))
						);
						if (canRemoveResponse.isCanProceed()){
							shouldRemoveTransporter = true;
						}
						else{
							shouldKeepTransporter = true;
						}
					}

					try{
						if (shouldRemoveTransporter){
							this.alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.host.transporter.remove", host.getName());
							RemoveTransporterRequest request = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
							request.setAsync(false);
							transporterService.remove(request);
						}
						else if (shouldKeepTransporter){
							this.alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.host.transporter.keep", host.getName());
							nutanixTransporterHostService.removeNutanixHostsFromDeploymentInfo(th, CollectionUtils.arl(host));
						}
						this.alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.host.remove", host.getName());
					
						List<NutanixStorage> storages = storageService.getByHost(host);	//get the storages related to the host
						
						// Each storage is updated in its own write. removeIf returns true only
						// when the host was listed, so unchanged storages are not saved.
						if(storages != null && !storages.isEmpty()) {	//remove host from storage(s)
							for(NutanixStorage storage : storages) {
								gr.write(() -> {
									NutanixStorage storageToRemoveHost = gr.reattach(storage);
									//remove from Storage.hosts the current host to remove
									if(storageToRemoveHost.getHosts().size() > 0 && storageToRemoveHost.getHosts().removeIf(h -> h.getId().equals(host.getId()))){
										this.alerter.l7info(Options.prefixedBy(di), "nutanix.services.storage.related.remove.inaccessible.host", host.getUuid(), storageToRemoveHost.getName());
										gr.save(storageToRemoveHost);
									}
								});
							}
						}
						// The host is removed only after the storages stop referencing it.
						gr.remove(host);
					}catch(Throwable t){
						this.alerter.error(t);
					}
				}
			}
		}catch(Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}
}
