/*
 * Deletes VMs, networks and hosts that a discovery pass planned for removal, given as id sets
 * keyed by inventory type. Types missing from the map, or with empty sets, are skipped. The types
 * are handled in a fixed order (VMs, then networks, then hosts), and each logs the ids it is about
 * to remove. A VM's transporter is always removed synchronously. A host's transporter is removed
 * only if the transporter service allows it, and is otherwise detached from that host. Failures
 * inside a VM batch, the network batch or one host's removal are logged and processing moves on;
 * anything thrown outside those inner blocks ends the call as HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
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

@Component("HypervRemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation{
	@Autowired
	private HypervTransporterHostService hypervTransporterHostService;

	@Autowired
	private TransporterService transporterService;
	

	@Override
	public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws HypervDiscoveryServiceException {
		try{
			
			// Reused for each type in turn; it holds only the current type's ids.
			Set<Long> idList;

			//VM
			idList = plannedForRemoval.get(HypervConstants.TYPE.HYPERV_VM);
			// A null set and an empty set are treated alike: nothing is planned for that type.
			if (idList != null && !idList.isEmpty()){
				this.alerter.l7warn(Options.prefixedBy(di), "hyperv.services.discovery.ict.about.to.remove", idList.toString());
				try{
					//remove Transporter
					for (Long id : idList){
						// Each VM's transporter is removed before the VM rows. One failing VM
						// stops this loop and skips deleting the whole VM batch.
						VirtualMachine target = gr.get(VirtualMachine.class, id);
						String vid = InventoryTypeService.toVid(target);
						// th is null when the VM has no transporter; the VM is then removed
						// without any transporter call.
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
					gr.remove(gr.get(VirtualMachine.class, idList));
				}catch(Throwable t){
					// Logged and swallowed, so the network and host sections still run even when
					// the VM batch failed.
					this.alerter.error(t);
				}
			}

			//NETWORK
			idList = plannedForRemoval.get(HypervConstants.TYPE.HYPERV_NETWORK);
			if (idList != null && !idList.isEmpty()){
				this.alerter.l7warn(Options.prefixedBy(di), "hyperv.services.discovery.ict.about.to.remove", idList.toString());
				try{
					// The networks are fetched and removed as one batch, so a single failure
					// leaves all of them in place.
					gr.remove(gr.get(Network.class, idList));
				}catch(Throwable t){
					this.alerter.error(t);
				}
			}
			
			//HOST
			idList = plannedForRemoval.get(HypervConstants.TYPE.HYPERV_HOST);
			if (idList != null && !idList.isEmpty()){
				this.alerter.l7warn(Options.prefixedBy(di), "hyperv.services.discovery.ict.about.to.remove", idList.toString());

				// Lookup, transporter discovery and the canRemove check run outside the per-host
				// try. A failure there ends the method wrapped and skips the remaining hosts.
				for (Long hostId : idList){
					// Each host is looked up by its planned id; the transporter steps below need
					// the loaded host.
					HypervHost host = gr.get(HypervHost.class, hostId);

					TransporterHost th = hypervTransporterHostService.getTransporterOnHypervHost(host);
					// The two flags exclude each other. With no transporter both stay false, and
					// only the host is removed.
					boolean shouldKeepTransporter = false;
					boolean shouldRemoveTransporter = false;
					if (th != null){
						// The host's own vid is skipped, so the host being removed does not block
						// the check. If removal is still refused, the transporter is kept and only
						// detached from this host.
						OperationCheckResponse canRemoveResponse = transporterService.canRemove(
								new CanRemoveTransporterRequest().setTransporterHost(th).setSkippedVidList(CollectionUtils.arl(InventoryTypeService.toVid(host)))
						);
						// Only isCanProceed decides here; the rest of the check response is not
						// used.
						if (canRemoveResponse.isCanProceed()){
							shouldRemoveTransporter = true;
						}
						else{
							shouldKeepTransporter = true;
						}
					}

					try{
						if (shouldRemoveTransporter){
							this.alerter.l7warn(Options.prefixedBy(di), "hyperv.services.discovery.ict.host.transporter.remove", host.getName());
							RemoveTransporterRequest request = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
							request.setAsync(false);
							transporterService.remove(request);
						}
						else if (shouldKeepTransporter){
							this.alerter.l7warn(Options.prefixedBy(di), "hyperv.services.discovery.ict.host.transporter.keep", host.getName());
							// Only this host is passed, so the transporter's deployment info keeps
							// any other hosts it lists.
							hypervTransporterHostService.removeHypervHostsFromDeploymentInfo(th, CollectionUtils.arl(host));
						}
						this.alerter.l7warn(Options.prefixedBy(di), "hyperv.services.discovery.ict.host.remove", host.getName());
					
						// The host is removed whether its transporter was removed, kept or absent.
						// If a transporter step throws, this host stays and the loop moves on to
						// the next one.
						gr.remove(host);
					}catch(Throwable t){
						this.alerter.error(t);
					}
				}
			}
		}catch(Throwable t) {
			// Also catches what escapes the per-host lookups and checks, ending the whole call.
			throw new HypervDiscoveryServiceException(t);
		}
	}
}
