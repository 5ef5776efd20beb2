/*
 * Refreshes Proxmox discovery items one at a time. For each item it builds a synchronous
 * RefreshDiscoveryItemRequest and passes it to RefreshDiscoveryItemOperation. A failure on one
 * item is sent to the alerter and the loop moves on, so one broken item does not stop the rest.
 * Only failures outside the per-item calls, such as loading the item list, leave as
 * ProxmoxDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ProxmoxRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractProxmoxDiscoveryOperation {

	@Autowired
	private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

	@Autowired
	private ProxmoxDiscoveryItemService proxmoxDiscoveryItemService;

	/**
	 * Refresh all discovery items.
	 * 
	 * @throws ProxmoxDiscoveryServiceException if the refresh fails
	 */
	public void run(RefreshAllDiscoveryItemsRequest request) throws ProxmoxDiscoveryServiceException {
		try {
			// Per-item errors are already caught inside doRefreshAll, so this wrap mostly covers
			// failures while reading the item list.
			doRefreshAll(request);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Refresh orphaned discovery items.
	 * @param reason import if orphaned items need to be refreshed on import.
	 * 
	 * @throws ProxmoxDiscoveryServiceException if the refresh fails
	 */
	public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws ProxmoxDiscoveryServiceException {
		try {
			Collection<ProxmoxDiscoveryItem> items;

			// IMPORT refreshes every discovery item. Any other reason, null included, refreshes
			// only the items the service reports as being in intermediate statuses.
			if (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)) {
				// on import all discovery items are refreshed
				items = gr.getAll(ProxmoxDiscoveryItem.class);
			} else {
				// otherwise deal with discovery items in intermediate statuses
				items = proxmoxDiscoveryItemService.getInIntermediateStatuses();
			}

			for(ProxmoxDiscoveryItem di : items) {
				RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
				// Orphaned items always use fixed options: errors go to ALARM, output is not
				// silent, and an item whose lock cannot be taken is skipped rather than waited on.
				// The caller's preferences are not used here.
				discoveryRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM).setSilent(false).setSkipOnLockFail(true);
				try {
					refreshDiscoveryItemOperation.run(discoveryRequest);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) {
		// get all discovery instances - sorted by name
		Collection<ProxmoxDiscoveryItem> diList = gr.getAllSortedByName(ProxmoxDiscoveryItem.class);
		for(ProxmoxDiscoveryItem di : diList) {

			// Items with pending state changes, or assigned per MultiTenantUtils, are skipped. For
			// the rest, the caller's error target, silent flag and skip-on-lock-fail flag are
			// copied into each per-item request.
			if (!di.getStateInfo().getChangeStatus().hasChanges() && !MultiTenantUtils.isAssignedDiscoveryItem(di)) {
				RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
				discoveryRequest.setAsync(false).setPreferredErrorTarget(request.getPreferredErrorTarget()).setSilent(request.isSilent()).setSkipOnLockFail(request.isSkipOnLockFail());
				try {
					refreshDiscoveryItemOperation.run(discoveryRequest);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}

		}
	}
}
