/*
 * Adjusts a planned-removal map during filtered inventory cleanup so that filtered items and the
 * ancestors above them survive. The map groups entity ids by type and is changed in place.
 * removeFromList climbs the hierarchy from a given vid and deletes each visited id from the set
 * for its type. When a spared item is a virtual NIC, its network id is also taken out of the
 * NUTANIX_NETWORK set. removeAdditionalItems adds nothing.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component("NutanixFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

	@Override
	protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
		//Everything is already covered - no need to do anything additional
	}
	
	/**
	 * Walks from the filtered item up through its parents, taking each one out of the planned set
	 * for its type.
	 */
	@Override
	protected void removeFromList(String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
		//The argument vid is the vid of an item that will not be removed due to the filter.
		//What we want is to spare the same object as well as any parent objects that are planned for removal.
		//For a vNIC, its network is spared as well.
		String currentVid = vid;
		// Suppose the NIC set holds id 5 and the VM set holds id 9, and NIC 5 sits on VM 9. NIC 5
		// leaves its set and its network is spared. Next VM 9 leaves its set. The climb then goes
		// on until it reaches a type with no planned set, an item that cannot be fetched, or a
		// null parent.
		while(true){
			//Fetch the type of the entity
			TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
			//Fetch the entities elligible for removal
			Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
			// Stops at the first level whose type has no planned removals. Ancestors above it are
			// not visited.
			if(candidates == null){
				break;
			}
			
			Identifiable item = (Identifiable)InventoryUtils.get(gr, currentVid);
			// Stops when the item cannot be fetched or has no hierarchy to climb.
			if(item != null && item instanceof Hierarchical){
				// Set.remove reports whether the id was present, so logging and network sparing
				// happen only for items that were actually planned.
				if(candidates.remove(item.getId())){
					// Message key sparing1 is used for the starting item and sparing4 for the
					// ancestors spared because of it.
					alerter.l7info(Options.prefixedBy(item), (currentVid.equals(vid)) ? "nutanix.services.discovery.ict.sparing1" : "nutanix.services.discovery.ict.sparing4", reason);
					
					// Only a NIC that was really removed from its planned set reaches this call.
					// The network of an unplanned NIC is left as it is.
					if(item instanceof VirtualNic){
						this.spareParentNetwork((VirtualNic)item, plannedForRemoval);
					}
				}else{
					//The item is not planned for removal; continue with its parent
					assert (true == true);
				}
				
				// Moves to the parent whether or not this item was planned, so a planned
				// grandparent is still spared.
				item = (Identifiable)((Hierarchical)item).getParent();
				// The parent is converted back to a vid so that the next pass can look up its type
				// and planned set.
				currentVid = (item != null) ? InventoryTypeService.toVid(item) : null;
				if(item == null){
					break;
				}
			}else{
				//The item could not be fetched so break
				break;
			}
		}
	}
	
	/**
	 * Spares the network of the provided vNIC if it was previously planned for removal.<br>
	 * Idea is that even if a vNIC is not considered, others may exist. If one is found, the network must not be removed.
	 */
	private void spareParentNetwork(VirtualNic nic, Map<HasTypeId, Set<Long>> plannedForRemoval){
		Network network = nic.getNetwork();
		if(network != null){
			// Network ids are kept under the NUTANIX_NETWORK type key. If none are planned,
			// nothing changes.
			Set<Long> networks = plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_NETWORK);
			// contains is checked first, so the log line is written only when an id is really
			// removed.
			if(networks != null && networks.contains(network.getId())){
				networks.remove(network.getId());
				alerter.l7info(Options.prefixedBy(network), "nutanix.services.discovery.ict.sparing3", nic.getName());
			}
		}
	}
}
