/*
 * Runs RefreshDiscoveryItemOperation synchronously for many discovery items in turn. run takes
 * every item sorted by name, skips items with pending state changes and assigned items, and passes
 * on the request's error target, silence and lock behaviour. refreshOrphanedDiscoveryItems picks
 * items by the state change reason and fixes those settings itself. In both paths a throwable from
 * one item goes to alerter.error and the loop goes on, so only a failure outside the loop reaches
 * the caller.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.services.NutanixDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes discovery items one at a time and synchronously. A failure on one item is reported and
 * does not stop the others.
 */
@Component("NutanixRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractNutanixDiscoveryOperation {

	@Autowired
	private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

	@Autowired
	private NutanixDiscoveryItemService nutanixDiscoveryItemService;

	/**
	 * Refresh all discovery items.
	 * 
	 * @throws NutanixDiscoveryServiceException if the refresh fails
	 */
	public void run(RefreshAllDiscoveryItemsRequest request) throws NutanixDiscoveryServiceException {
		// doRefreshAll does the work; this wrapper only turns any throwable into
		// NutanixDiscoveryServiceException.
		try {
			doRefreshAll(request);
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * Refresh orphaned discovery items.
	 * @param reason import if orphaned items need to be refreshed on import.
	 * 
	 * @throws NutanixDiscoveryServiceException if the refresh fails
	 */
	public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws NutanixDiscoveryServiceException {
		try {
			Collection<NutanixDiscoveryItem> items;

			// Only IMPORT refreshes every item. Any other reason, null included, refreshes only
			// items in intermediate statuses.
			if (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)) {
				// on import all discovery items are refreshed
				items = gr.getAll(NutanixDiscoveryItem.class);
			} else {
				// otherwise deal with discovery items in intermediate statuses
				items = nutanixDiscoveryItemService.getInIntermediateStatuses();
			}

			// Items are visited in the order the collection gives them; unlike doRefreshAll, no
			// sorting by name is asked for here.
			for(NutanixDiscoveryItem di : items) {
				RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
				// These runs always report errors to alarms, are not silent, and skip an item
				// whose lock cannot be taken.
				discoveryRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM).setSilent(false).setSkipOnLockFail(true);
				try {
					refreshDiscoveryItemOperation.run(discoveryRequest);
				} catch (Throwable t) {
					// Errors are caught per item so the loop continues.
					alerter.error(t);
				}
			}

		} catch (Throwable t) {
			// Reached only when selecting the items fails, since failures on single items are
			// caught inside the loop.
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * Each item gets a fresh request, so the settings for one item never carry over to the next.
	 */
	private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) {
		// get all discovery instances - sorted by name
		Collection<NutanixDiscoveryItem> diList = gr.getAllSortedByName(NutanixDiscoveryItem.class);
		for(NutanixDiscoveryItem di : diList) {

			// Items with pending state changes or assigned items are skipped. The rest take error
			// target, silence and lock behaviour from the request.
			if (!di.getStateInfo().getChangeStatus().hasChanges() && !MultiTenantUtils.isAssignedDiscoveryItem(di)) {
				RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
				discoveryRequest.setAsync(false).setPreferredErrorTarget(request.getPreferredErrorTarget()).setSilent(request.isSilent()).setSkipOnLockFail(request.isSkipOnLockFail());
				try {
					refreshDiscoveryItemOperation.run(discoveryRequest);
				} catch (Throwable t) {
					// The failure is reported and the remaining items still refresh; run therefore
					// throws only when listing the items fails.
					alerter.error(t);
				}
			}

		}
	}
}
